/*
 * Keeps a format pattern and its parameters, and applies String.format only when getMessage is
 * called.
 */
package oracle.javatools.exports.command;

public class CommandException extends Exception {
	public CommandException(String message) {
		super(message);
	}

	public CommandException(String message, Object... parameters) {
		super(message);
		this.parameters = parameters;
	}

	public CommandException(Throwable cause, String message, Object... parameters) {
		super(message, cause);
		this.parameters = parameters;
	}

	@Override
	public String getMessage() {
		try {
			return String.format(super.getMessage(), parameters);
		} catch (Exception e) {
			// If formatting fails, the raw pattern and its parameters are joined instead: the
			// pattern "bad %d" with the parameter "x" gives "bad %d :: x".
			StringBuilder builder = new StringBuilder(super.getMessage()).append(" :: ");
			for (int i = 0; parameters != null && i < parameters.length; ++i) {
				if (i > 0) {
					builder.append(" # ");
				}
				builder.append(parameters[i]);
			}
			return builder.toString();
		}
	}

	private Object[] parameters;
}
