package oracle.javatools.exports.classpath;

import oracle.javatools.exports.CompatibilityAccess;

/**
 * A {@code TypeOrMember} instance corresponds to a Java class, interface, record, annotation, or method.
 * These elements may be controlled or uncontrolled. For controlled elements,
 * that is, methods and types that are accessible outside of the (fully)
 * qualified name of the element, instances may be concealed if the
 * containing method, the containing type of a method, or the package of a type
 * is concealed.
 *
 */
abstract class TypeOrMember extends Element {

	/**
	 * The argument order differs from Element's constructor, which takes exportable before
	 * deprecated.
	 */
	public TypeOrMember(boolean deprecated, boolean exportable, CompatibilityAccess access, String accessComment) {
		super(exportable, deprecated, access, accessComment);
	}

	public TypeOrMember(char flags) {
		super(flags);
	}

	/**
	 * Determines if the {@code Element} is controlled in the Compatibility API
	 * sense: do type references to this type or type usages of this method
	 * have to be controlled to ensure compatibility with other versions? For methods
	 * or types of concealed types, that is, for types that are inaccessible outside
	 * their (fully) qualified name, there will be no type references or method usages,
	 * respectively, of this {@code TypeOrMember}. Therefore concealed elements are not
	 * controlled elements.
	 * 
	 * @return {@code true} if the {@code Element} is controlled, {@code false} otherwise
	 */
	public final boolean isControlled() {
		// A null reference access marks the element as uncontrolled. Since this method is final,
		// subclasses decide this through getReferenceAccess.
		return getReferenceAccess() != null;
	}

	public abstract boolean isJDK();

}
