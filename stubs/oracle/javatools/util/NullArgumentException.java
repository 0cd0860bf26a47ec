/*
 * Small replacement for a class of an outside library (oracle.javatools.util) that cannot be
 * had. Written from this project's callers only; it offers just what they use.
 */
package oracle.javatools.util;

/**
 * Thrown when a required argument is null. Unchecked: it signals a programming error.
 */
public class NullArgumentException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public NullArgumentException() {
        super("null argument");
    }

    public NullArgumentException(String message) {
        super(message);
    }
}
