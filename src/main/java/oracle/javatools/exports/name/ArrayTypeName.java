/*
 * Names an array type by taking the package and name format from its component type; isArray is
 * the only kind test that reports true, and getComponentType returns the stored element type.
 */
package oracle.javatools.exports.name;

public final class ArrayTypeName extends TypeName {

  public ArrayTypeName (final TypeName componentType, final String name) {
    super(componentType.getPackage(), componentType.getFormat(), name);
    this.componentType = componentType;
  }

  @Override
  public boolean isArray () {
    return true;
  }

  @Override
  public boolean isInner () {
    return false;
  }

  @Override
  public boolean isPrimitive () {
    return false;
  }

  @Override
  public boolean isPrimitiveOrString () {
    return false;
  }

  @Override
  public TypeName getComponentType () {
    return this.componentType;
  }

  private final TypeName componentType;

}
