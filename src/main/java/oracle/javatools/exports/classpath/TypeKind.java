package oracle.javatools.exports.classpath;

/**
 * Used to identify the kind of a type, for classes the value is {@code TypeKind.CLASS},
 * for interfaces {@code TypeKind.INTERFACE}.
 * 
 *
 */
public enum TypeKind {
	/**
	 * a class 
	 */
	CLASS("class"),

	/**
	 * an interface 
	 */
	INTERFACE("interface");

	/**
	 * Accepts any case, such as "Interface". Other names throw IllegalArgumentException.
	 */
	public static TypeKind valueOfIgnoreCase(String string) {
		return valueOf(string.toUpperCase());
	}

	private final String lowerCase;

	TypeKind(String lowerCase) {
		this.lowerCase = lowerCase;
	}

	public boolean isClass() {
		return this == CLASS;
	}

	public boolean isInterface() {
		return this == INTERFACE;
	}

	public String toLowerCase() {
		return lowerCase;
	}

	/**
	 * Returns the constant name, "CLASS" or "INTERFACE".
	 */
	public String toUpperCase() {
		return toString();
	}
}
