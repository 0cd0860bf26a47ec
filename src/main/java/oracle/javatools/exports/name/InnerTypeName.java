/*
 * Names a type nested in another type. The package comes from the outer type and the format is
 * passed separately. isInner is the only kind test that reports true, and getOuterType returns the
 * enclosing type.
 */
package oracle.javatools.exports.name;

public final class InnerTypeName extends TypeName {

  public InnerTypeName (final TypeName outerType, final NameFormat format, final String name) {
    super(outerType.getPackage(), format, name);
    this.outerType = outerType;
  }

  @Override
  public TypeName getOuterType () {
    return this.outerType;
  }

  @Override
  public boolean isArray () {
    return false;
  }

  @Override
  public boolean isInner () {
    return true;
  }

  @Override
  public boolean isPrimitive () {
    return false;
  }

  @Override
  public boolean isPrimitiveOrString () {
    return false;
  }

  private final TypeName outerType;

}
