/*
 * Small replacement for a class of an outside library (oracle.javatools.util) that cannot be
 * had. Written from this project's callers only; it offers just what they use.
 */
package oracle.javatools.util;

/**
 * Wraps an exception that should never happen where a checked exception cannot be thrown.
 */
public class UnexpectedExceptionError extends Error {
    private static final long serialVersionUID = 1L;

    public UnexpectedExceptionError(Throwable cause) {
        super(cause);
    }

    public UnexpectedExceptionError(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause the unexpected exception
     * @param format a {@link String#format} format for the message
     * @param arguments the format arguments
     */
    public UnexpectedExceptionError(Throwable cause, String format, Object... arguments) {
        super(String.format(format, arguments), cause);
    }
}
