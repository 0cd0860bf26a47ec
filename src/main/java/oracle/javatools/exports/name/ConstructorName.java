/*
 * Names a constructor as a member whose own simple name is empty. The source forms write the
 * parent type's simple name or the qualified type name, and then the parameter list through the
 * inherited appendParameters and writeParameters helpers. The binary and hybrid forms use the
 * parameter list alone, or the type's qualified prefix followed by that list. Equality and hashing
 * compare the parent and the parameter types only, and the hash is cached after its first
 * computation.
 */
package oracle.javatools.exports.name;

import java.io.IOException;
import java.io.Writer;

import oracle.javatools.exports.common.Arrays;

public final class ConstructorName extends MemberName {

  /**
   * This constructor is package-private. The asserts require that no parameter is null and that a
   * varargs constructor has a last parameter of array type. An empty array is replaced by the
   * shared TypeName.EMPTY_ARRAY. A non-empty array is kept as passed, not copied.
   */
  ConstructorName (final TypeName parent, final TypeName[] parameters, final boolean varargs) {
    super(parent);
    assert !Arrays.contains(parameters, null) : parent.getQualifiedHybridName() + Arrays.toString(parameters);
    assert !varargs || parameters.length > 0 && parameters[parameters.length - 1].isArray() : parent.getQualifiedHybridName() + Arrays.toString(parameters);
    this.parameters =   parameters.length > 0 ? parameters : TypeName.EMPTY_ARRAY;
    this.varargs    =   varargs;
  }

  @Override
  public ElementKind getKind () {
    return ElementKind.CONSTRUCTOR;
  }

  @Override
  public int getArity () {
    return this.parameters.length;
  }

  @Override
  public boolean isVariableArity () {
    return this.varargs;
  }

  @Override
  public boolean isFixedArity () {
    return ! this.varargs;
  }

  @Override
  public TypeName[] getParameters () {
    return this.parameters;
  }

  /**
   * A constructor has no simple name of its own. Source forms use the parent type's simple name in
   * its place.
   */
  @Override
  public String getSimpleName () {
    return "";
  }

  @Override
  public String getSourceName () {
    final String simpleName = getParent().getSimpleName();
    // The builder's capacity is the parent's simple-name length plus getParametersLength for these
    // parameters and the varargs flag.
    final StringBuilder builder = new StringBuilder(simpleName.length() + getParametersLength(this.parameters, this.varargs));
    builder.append(simpleName);
    return appendParameters(builder, NameFormat.SOURCE, this.parameters, this.varargs).toString();
  }

  @Override
  public StringBuilder appendSourceName (final StringBuilder builder) {
    builder.append(getParent().getSimpleName());
    return appendParameters(builder, NameFormat.SOURCE, this.parameters, this.varargs);
  }

  @Override
  public void writeSourceName (final Writer writer) throws IOException {
    writer.write(getParent().getSimpleName());
    writeParameters(writer, NameFormat.SOURCE, this.parameters, this.varargs);
  }

  @Override
  public String getQualifiedSourceName () {
    // The qualified source form is the type's full qualified source name, followed directly by the
    // parameter list.
    final StringBuilder builder = new StringBuilder(getType().getQualifiedNameLength() + getParametersLength(this.parameters, this.varargs));
    getType().appendQualifiedSourceName(builder);
    appendParameters(builder, NameFormat.SOURCE, this.parameters, this.varargs);
    return builder.toString();
  }

  @Override
  public StringBuilder appendQualifiedSourceName (final StringBuilder builder) {
    getType().appendQualifiedSourceName(builder);
    return appendParameters(builder, NameFormat.SOURCE, this.parameters, this.varargs);
  }

  @Override
  public void writeQualifiedSourceName (final Writer writer) throws IOException {
    getParent().writeQualifiedSourceName(writer);
    writeParameters(writer, NameFormat.SOURCE, this.parameters, this.varargs);
  }

  @Override
  public String getBinaryName () {
    final StringBuilder builder = new StringBuilder(getParametersLength(this.parameters, this.varargs));
    return appendParameters(builder, NameFormat.BINARY, this.parameters, this.varargs).toString();
  }

  @Override
  public void writeBinaryName (final Writer writer) throws IOException {
    writeParameters(writer, NameFormat.BINARY, this.parameters, this.varargs);
  }

  @Override
  public String getQualifiedBinaryName () {
    // The binary qualified form starts from the type's qualified binary prefix rather than its
    // full name, and then appends only the parameters.
    final StringBuilder builder = new StringBuilder(getType().getQualifiedNamePrefixLength() + getParametersLength(this.parameters, this.varargs));
    getType().appendQualifiedBinaryNamePrefix(builder);
    return appendBinaryName(builder).toString();
  }

  @Override
  public StringBuilder appendBinaryName (final StringBuilder builder) {
    return appendParameters(builder, NameFormat.BINARY, this.parameters, this.varargs);
  }

  @Override
  public String getHybridName () {
    final StringBuilder builder = new StringBuilder(getHybridParametersLength(this.parameters, this.varargs));
    appendParameters(builder, NameFormat.HYBRID, this.parameters, this.varargs);
    return builder.toString();
  }

  @Override
  public String getQualifiedHybridName () {
    // The hybrid form is sized with the hybrid-specific prefix and parameter lengths, because its
    // text differs from the source and binary forms.
    final StringBuilder builder = new StringBuilder(getType().getQualifiedHybridNamePrefixLength() + getHybridParametersLength(this.parameters, this.varargs));
    getType().appendQualifiedHybridNamePrefix(builder);
    return appendHybridName(builder).toString();
  }

  @Override
  public StringBuilder appendHybridName (final StringBuilder builder) {
    return appendParameters(builder, NameFormat.HYBRID, this.parameters, this.varargs);
  }

  @Override
  public void writeHybridName (final Writer writer) throws IOException {
    writeParameters(writer, NameFormat.HYBRID, this.parameters, this.varargs);
  }

  /**
   * Within one type, constructors sort before methods and fields. Two constructors are ordered by
   * compareParameters over their parameter lists and varargs flags. Any other kind throws
   * IllegalStateException.
   */
  @Override
  final public int compareToUnqualified (final MemberName that) {
    switch (that.getKind()) {
      case CONSTRUCTOR:
        return compareParameters(this.getParameters(), that.getParameters(), this.varargs, ((ConstructorName) that).varargs);
      case METHOD:
      case FIELD:
        return -1;
    }
    throw new IllegalStateException("unexpected kind " + that.getKind());
  }

  @Override
  public boolean equals (final Object object) {
    if (! (object instanceof ConstructorName)) {
      return false;
    }
    final ConstructorName that = (ConstructorName) object;
    // Matching lengths are required first so that the loop below can index both arrays at the same
    // positions.
    if (this.parameters.length != that.parameters.length) {
      return false;
    }
    if (! this.getParent().equals(that.getParent())) {
      return false;
    }
    for (int i = 0; i < this.parameters.length; i++) {
      if (! this.parameters[i].equals(that.parameters[i])) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode () {
    // Zero means "not yet computed". A name whose real hash is zero is therefore recomputed on
    // every call, with the same result each time.
    if (this.hashCode != 0) {
      return this.hashCode;
    }
    int hash = getParent().hashCode();
    TypeName parameter;
    for (int i = 0; i < this.parameters.length; i++) {
      parameter = this.parameters[i];
      // The hash is a fold with multiplier 31. For parent hash h and parameter hashes a and b, the
      // result is (h*31 + a)*31 + b.
      hash = hash * 31 + parameter.hashCode();
    }
    this.hashCode = hash;
    return hash;
  }

  /**
   * This field caches the hash and holds 0 until hashCode first runs.
   */
  private int hashCode;

  private final TypeName[] parameters;

  private final boolean varargs;

}
