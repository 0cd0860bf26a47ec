/*
 * Small replacement for a class of an outside library (oracle.javatools.util) that cannot be
 * had. Written from this project's callers only; it offers just what they use.
 */
package oracle.javatools.util;

import java.util.Map;

/**
 * A command line error that a user can read: a message key plus arguments. {@link #getMessage}
 * answers the finished text: the key's format from a small table (an unknown key is used as
 * the format itself), formatted with {@link String#format} and the arguments.
 * <p>
 * Not related to {@code oracle.javatools.exports.command.CommandException}; callers catch both.
 */
public class CommandException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Message formats by key. */
    private static final Map<String, String> FORMATS = Map.of(
        "option-unknown", "unknown option %s",
        "option-value-missing", "%s requires a value",
        "option-value-conversion-failed", "%1$s: \"%3$s\" is not a valid %2$s (%4$s)",
        "parameter-unexpected", "unexpected argument \"%s\"",
        "requirement-missing", "%s required",
        "requirement-present-missing", "%s requires %s",
        "argument-file-unreadable", "argument file %s not read: %s");

    private final String messageKey;
    private final Object[] arguments;

    public CommandException(String messageKey, Object... arguments) {
        this(null, messageKey, arguments);
    }

    /**
     * @param cause the underlying exception, or null
     * @param messageKey a key of the message table, or a {@link String#format} format
     * @param arguments the format arguments
     */
    public CommandException(Throwable cause, String messageKey, Object... arguments) {
        super(messageKey, cause);
        this.messageKey = messageKey;
        this.arguments = arguments == null ? new Object[0] : arguments.clone();
    }

    /**
     * The formatted message. A {@code %} in the result is doubled, because the only caller
     * prints the message with {@code printf} and no arguments; use {@link #getText} for the
     * plain text.
     */
    @Override
    public String getMessage() {
        return getText().replace("%", "%%");
    }

    /** The formatted message as plain text. */
    public String getText() {
        String format = FORMATS.getOrDefault(messageKey, messageKey);
        try {
            return String.format(format, arguments);
        } catch (RuntimeException e) {
            return messageKey + " " + java.util.Arrays.toString(arguments);
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + getText();
    }
}
