package unnamed;

/**
 * A DEX file has more methods than its limit allows.
 */
public class DexLimitException extends Exception {

    private static final long serialVersionUID = 1L;

    public DexLimitException(String message) {
        super(message);
    }

    public DexLimitException(String message, Throwable cause) {
        super(message, cause);
    }
}
