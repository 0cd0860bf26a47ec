package oracle.javatools.exports.name;

/**
 * The kinds of {@link ElementName Elements}: {@linkplain #PACKAGE packages}, {@linkplain #TYPE types},
 * {@linkplain #CONSTRUCTOR constructors}, {@linkplain #METHOD methods}, and {@linkplain #FIELD fields}.
 */
public enum ElementKind {

  /**
   * The kind of {@linkplain PackageName package elements}.
   */
  PACKAGE("package", false),

  /**
   * The kind of {@linkplain TypeName type elements}.
   */
  TYPE("type", false),

  /**
   * The kind of {@linkplain ConstructorName constructor elements}.
   */
  CONSTRUCTOR("constructor", true),

  /**
   * The kind of {@linkplain MethodName method elements}.
   */
  METHOD("method", true),

  /**
   * The kind of {@linkplain FieldName field elements}.
   */
  FIELD("field", true);

  /**
   * Only CONSTRUCTOR, METHOD and FIELD are built with member set to true.
   */
  ElementKind (final String lowerCase, final boolean member) {
    this.lowerCase = lowerCase;
    this.member    = member;
  }

  public static ElementKind valueOfIgnoreCase (final String string) {
    // Any case is accepted, so "Method" gives METHOD. An unknown name throws
    // IllegalArgumentException.
    return valueOf(string.toUpperCase());
  }

  public boolean isType ()
  {
    return this == TYPE;
  }

  public boolean isMember ()
  {
    return this.member;
  }

  public boolean isPackage ()
  {
    return this == PACKAGE;
  }

  public boolean isConstructor ()
  {
    return this == CONSTRUCTOR;
  }

  public boolean isMethod ()
  {
    return this == METHOD;
  }

  public boolean isField ()
  {
    return this == FIELD;
  }

  public String toLowerCase () {
    return this.lowerCase;
  }

  public String toUpperCase () {
    // Because toString is overridden to give the lower-case label, super.toString() is used to get
    // the constant's name, for example "METHOD".
    return super.toString();
  }

  @Override
  public String toString () {
    return this.lowerCase;
  }

  private final String lowerCase;

  private final boolean member;

}
