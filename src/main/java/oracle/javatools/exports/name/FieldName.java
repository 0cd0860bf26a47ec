/*
 * Names a field of a type. The stored field name serves unchanged as the simple, source, binary
 * and hybrid name. Qualified forms append it to the declaring type's qualified prefix in the
 * matching format. A field has no parameters, so it reports zero arity, fixed arity and the shared
 * empty parameter array. Equality and hashing combine the field name with the parent type.
 */
package oracle.javatools.exports.name;

import java.io.IOException;
import java.io.Writer;

public final class FieldName extends MemberName {

  /**
   * This constructor is package-private, and it stores the name exactly as given.
   */
  FieldName (final TypeName parent, final String fieldName) {
    super(parent);
    this.fieldName = fieldName;
  }

  @Override
  public ElementKind getKind () {
    return ElementKind.FIELD;
  }

  @Override
  public int getArity () {
    return 0;
  }

  @Override
  public boolean isVariableArity () {
    return false;
  }

  @Override
  public boolean isFixedArity () {
    return true;
  }

  @Override
  public TypeName[] getParameters () {
    return TypeName.EMPTY_ARRAY;
  }

  @Override
  public String getSimpleName () {
    return this.fieldName;
  }

  @Override
  public String getSourceName () {
    return this.fieldName;
  }

  @Override
  public StringBuilder appendSourceName (final StringBuilder builder) {
    return builder.append(this.fieldName);
  }

  @Override
  public String getQualifiedSourceName () {
    // The builder's capacity is the type's qualified prefix length plus the field name's length.
    // The prefix is appended first, then the bare field name.
    final StringBuilder builder = new StringBuilder(getType().getQualifiedNamePrefixLength() + this.fieldName.length());
    return getType().appendQualifiedSourceNamePrefix(builder).append(this.fieldName).toString();
  }

  @Override
  public void writeSourceName (final Writer writer) throws IOException {
    writer.write(this.fieldName);
  }

  @Override
  public String getBinaryName () {
    return this.fieldName;
  }

  @Override
  public StringBuilder appendBinaryName (final StringBuilder builder) {
    return builder.append(this.fieldName);
  }

  @Override
  public void writeBinaryName (final Writer writer) throws IOException {
    writer.write(this.fieldName);
  }

  @Override
  public String getQualifiedBinaryName () {
    // The binary form uses the same prefix length as the source form. The hybrid form below uses
    // its own prefix length.
    final StringBuilder builder = new StringBuilder(getType().getQualifiedNamePrefixLength() + this.fieldName.length());
    return getType().appendQualifiedBinaryNamePrefix(builder).append(this.fieldName).toString();
  }

  @Override
  public String getHybridName () {
    return this.fieldName;
  }

  @Override
  public StringBuilder appendHybridName (final StringBuilder builder) {
    return builder.append(this.fieldName);
  }

  @Override
  public String getQualifiedHybridName () {
    final StringBuilder builder = new StringBuilder(getType().getQualifiedHybridNamePrefixLength() + this.fieldName.length());
    return getType().appendQualifiedHybridNamePrefix(builder).append(this.fieldName).toString();
  }

  @Override
  public void writeHybridName (final Writer writer) throws IOException {
    writer.write(this.fieldName);
  }

  /**
   * Fields sort after constructors. Against a method, the names are compared and a tie places the
   * field first. For example, field x precedes method x, while field y follows method x. Two
   * fields compare by name alone.
   */
  @Override
  public int compareToUnqualified (final MemberName that) {
    int comparison;
    switch (that.getKind()) {
      case CONSTRUCTOR:
        return +1;
      case METHOD:
        comparison = this.fieldName.compareTo(that.getSimpleName());
        return comparison != 0 ? comparison : -1;
      case FIELD:
        return this.fieldName.compareTo(((FieldName) that).fieldName);
    }
    throw new IllegalStateException("unexpected kind " + that.getKind());
  }

  @Override
  public boolean equals (final Object object) {
    if (! (object instanceof FieldName)) {
      return false;
    }
    final FieldName that = (FieldName) object;
    // The parent type is part of equality, so same-named fields of different types are not equal.
    return  this.fieldName.equals(that.fieldName) && this.getParent().equals(that.getParent());
  }

  @Override
  public int hashCode () {
    // For parent hash h and field-name hash f, the result is h*31 + f. Unlike the constructor
    // hash, it is recomputed on every call.
    return this.getParent().hashCode() * 31 + this.fieldName.hashCode();
  }

  private final String fieldName;

}
