/*
 * Checked exception for a failed outside tool, taking a message and optionally its cause.
 */
package unnamed;

/**
 * An outside tool failed.
 */
public class ToolException extends Exception {

    private static final long serialVersionUID = 1L;

    public ToolException(String message) {
        super(message);
    }

    public ToolException(String message, Throwable cause) {
        super(message, cause);
    }
}
