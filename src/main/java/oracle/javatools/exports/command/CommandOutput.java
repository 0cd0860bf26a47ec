package oracle.javatools.exports.command;

import java.io.PrintStream;

/**
 * Interface that specifies message handling.
 *
 */
public interface CommandOutput {

	/**
	 * Logs an error.
	 * 
	 * @param message {@code message}
	 * @param arguments {@code arguments}
	 */
	default void error(String message, Object... arguments) {
		// Locking on the interface class serializes output from every implementation using these
		// defaults, so lines from concurrent threads do not interleave.
		synchronized (CommandOutput.class) {
			System.err.println("error:   " + String.format(message, arguments));
		}
	}

	/**
	 * Logs a warning.
	 * 
	 * @param message {@code message}
	 * @param arguments {@code arguments}
	 */
	default void warning(String message, Object... arguments) {
		synchronized (CommandOutput.class) {
			System.out.println("warning: " + String.format(message, arguments));
		}
	}

	/**
	 * Logs a note.
	 * 
	 * @param message {@code message}
	 * @param arguments {@code arguments}
	 */
	default void note(String message, Object... arguments) {
		synchronized (CommandOutput.class) {
			System.out.println("note:    " + String.format(message, arguments));
		}
	}

	/**
	 * Logs a coarse message.
	 * 
	 * @param message {@code message}
	 * @param arguments {@code arguments}
	 */
	default void coarse(String message, Object... arguments) {
		synchronized (CommandOutput.class) {
			System.out.println("coarse:  " + String.format(message, arguments));
		}
	}

	/**
	 * Logs a fine message.
	 * 
	 * @param message {@code message}
	 * @param arguments {@code arguments}
	 */
	default void fine(String message, Object... arguments) {
		synchronized (CommandOutput.class) {
			System.out.println("fine:    " + String.format(message, arguments));
		}
	}

	/**
	 * Logs a message with the given severity, errors go to the error stream.
	 * 
	 * @param severity {@code severity}
	 * @param message {@code message}
	 * @param arguments {@code arguments}
	 */
	default void log(String severity, String message, Object... arguments) {
		synchronized (CommandOutput.class) {
			// Pads to the width of "warning", so "note" gets three spaces and lines up with
			// note(). Severities of seven or more characters get no padding.
			String space = "       ".substring(0, Math.max(0, 7 - severity.length()));
			// Any severity starting with "error" goes to System.err, and all others go to
			// System.out.
			PrintStream stream = severity.startsWith("error") ? System.err : System.out;
			stream.println(severity + ": " + space + String.format(message, arguments));
		}
	}

	default String propertyDescription(String name) {
		return name + " property";
	}

	default String propertyDescription(CommandInput.OutputType type) {
		return "\"" + type.getTypeName().toLowerCase() + "\" in output property";
	}

	default String libraryOrExtensionDescription(String name) {
		// The name is not used, so the text is the same for every name.
		return "SourceType.EXTENSION or SourceType.LIBRARY";
	}

}
