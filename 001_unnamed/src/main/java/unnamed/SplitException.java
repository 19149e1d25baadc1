package unnamed;

/**
 * The DEX files of an APK cannot be split or instrumented as they are.
 */
public class SplitException extends Exception {

    private static final long serialVersionUID = 1L;

    public SplitException(String message) {
        super(message);
    }

    public SplitException(String message, Throwable cause) {
        super(message, cause);
    }
}
