package oracle.javatools.exports.name;

import java.io.IOException;
import java.io.Writer;

import oracle.javatools.exports.common.Arrays;

/**
 * Apart from the cached hash, all fields are set once in the constructor. Equality and hashing use
 * the parent, the simple name and the parameter types.
 */
public final class MethodName extends MemberName {

    /**
     * The method name.
     *
     * @see ElementName#getSimpleName()
     */
    private final String methodName;

    /** The parameter names. */
    private final TypeName[] parameters;

    /**
     * Indicates whether the last parameter is variable length. If {@code true}, the last parameter type MUST be an
     * array type.
     *
     * @see MemberName#isVariableArity()
     */
    private final boolean varargs;

    /** The hash value of this MethodName, or 0. */
    private int hash;


    /**
     * Creates a {@code MethodName}
     * @param parent the parent type name of the method
     * @param methodName the simple name of the method; not {@code null}
     * @param parameters the method parameters; not {@code null}, and not containing {@code null} elements
     * @param varargs indicates whether the last parameter is a variable arity parameter
     */
    MethodName(TypeName parent, String methodName, TypeName[] parameters, boolean varargs) {
        super(parent);
        // These checks run only with assertions enabled. Without them, a null parameter surfaces
        // later as a NullPointerException in equals, hashCode or name formatting.
        assert !Arrays.contains(parameters, null) :
               parent.getQualifiedHybridName() + Arrays.toString(parameters);
        // A varargs method needs at least one parameter, and its last one must be an array,
        // because it is printed as its component type followed by "...".
        assert !varargs || parameters.length > 0 && parameters[parameters.length-1].isArray() :
               parent.getQualifiedHybridName() + Arrays.toString(parameters);
        this.methodName = methodName;
        // Simplify equals
        this.parameters = parameters.length > 0 ? parameters : TypeName.EMPTY_ARRAY;
        this.varargs = varargs;
    }


    /** Gets the kind of this name. */
    @Override
    public ElementKind getKind() {return ElementKind.METHOD;}


    /**
     * Gets the number of declared parameters of this method name.
     *
     * @return the number of parameters
     * @see #getParameters()
     */
    @Override
    public int getArity() {
        return parameters.length;
    }

    /**
     * Indicates whether this is a variable arity method. If {@code true}, the last parameter type is an array type.
     *
     * @return {@code true} if the this is a variable arity method, {@code false} if not
     */
    @Override
    public boolean isVariableArity() {return varargs;}

    /**
     * Indicates whether this is a fixed arity method.
     *
     * @return {@code true} if the this is a fixed arity method, {@code false} if not
     */
    @Override
    public boolean isFixedArity() {return !varargs;}

    /**
     * Gets the parameters of this method name. The resulting {@code TypeName}s are returned in declared order from left
     * to right. Note these only comprise declared parameters, and do NOT include any <em>implicit</em> parameters from
     * the qualifying {@link TypeName}.
     *
     * @return the array of parameters
     */
    @Override
    public TypeName[] getParameters() {
        return parameters;
    }

    /**
     * Gets the simple name of this method.
     *
     * @return the simple name of this method
     */
    @Override
    public String getSimpleName() {return methodName;}

   /** Gets the source name of this method name: the method name followed by its parameter list in source format. */
   @Override
   public String getSourceName() {
      // The computed length is only an initial capacity; a wrong value costs a resize, not a wrong
      // result.
      StringBuilder builder = new StringBuilder(methodName.length() + getParametersLength(parameters, varargs));
      return appendSourceName(builder).toString();
   }

   /** Appends the source name of this member name to a StringBuilder. */
   @Override
   public StringBuilder appendSourceName(StringBuilder builder) {
      builder.append(methodName);
      return appendParameters(builder, NameFormat.SOURCE, parameters, varargs);
   }

   /** Writes the source name of this member name to a Writer. */
   @Override
   public void writeSourceName(Writer writer) throws IOException {
      writer.write(methodName);
      writeParameters(writer, NameFormat.SOURCE, parameters, varargs);
   }

   /** Gets the fully-qualified source name of this member name. */
   @Override
   public String getQualifiedSourceName() {
      // Capacity is the type's prefix plus the simple name plus the parameter list; the binary and
      // hybrid variants size their builders the same way.
      StringBuilder builder =
         new StringBuilder(getType().getQualifiedNamePrefixLength() + methodName.length() + getParametersLength(parameters, varargs));
      getType().appendQualifiedSourceNamePrefix(builder);
      return appendSourceName(builder).toString();
   }

   /** Gets the binary name of this method name: the method name followed by its parameter list in binary format. */
   @Override
   public String getBinaryName() {
      return appendBinaryName(new StringBuilder(methodName.length() + getParametersLength(parameters, varargs))).toString();
   }

   /** Appends the binary name of this member name to a StringBuilder. */
   @Override
   public StringBuilder appendBinaryName(StringBuilder builder) {
      builder.append(methodName);
      return appendParameters(builder, NameFormat.BINARY, parameters, varargs);
   }

   /** Writes the binary name of this member name to a Writer. */
   @Override
   public void writeBinaryName(Writer writer) throws IOException {
      writer.write(methodName);
      writeParameters(writer, NameFormat.BINARY, parameters, varargs);
   }

   /** Gets the fully-qualified binary name of this member name. */
   @Override
   public String getQualifiedBinaryName() {
      StringBuilder builder = new StringBuilder(getType().getQualifiedNamePrefixLength() + methodName.length() + getParametersLength(parameters, varargs));
      getType().appendQualifiedBinaryNamePrefix(builder);
      return appendBinaryName(builder).toString();
   }

   /**
    * Gets the hybrid name of this method name: the method name followed by its parameter list in hybrid format.
    */
   @Override
   public String getHybridName() {
      return appendHybridName(new StringBuilder(methodName.length() + getHybridParametersLength(parameters, varargs))).toString();
   }

   /** Appends the hybrid name of this member name to a StringBuilder. */
   @Override
   public StringBuilder appendHybridName(StringBuilder builder) {
      builder.append(methodName);
      return appendParameters(builder,NameFormat.HYBRID, parameters, varargs);
   }

   /** Gets the fully-qualified hybrid name of this member name. */
   @Override
   public String getQualifiedHybridName() {
      StringBuilder builder =
         new StringBuilder(getType().getQualifiedHybridNamePrefixLength() + methodName.length() + getHybridParametersLength(parameters, varargs));
      getType().appendQualifiedHybridNamePrefix(builder);
      return appendHybridName(builder).toString();
   }

   /** Writes the hybrid name of this member name to a Writer. */
   @Override
   public void writeHybridName(Writer writer) throws IOException {
      writer.write(methodName);
      writeParameters(writer, NameFormat.HYBRID, parameters, varargs);
   }

   /**
    * Compares this {@code MethodName} with another {@code MemberName} irrespective of the qualifying type. Constructors are less than methods; a method and a field are ordered by simple name, the method following on a tie.  Methods are ordered based on {@link #getSimpleName()} and {@link #getParameters()}.
    */
   @Override
   public final int compareToUnqualified(MemberName that) {
      switch (that.getKind()) {
      case CONSTRUCTOR:
         // Constructors always sort before methods, whatever their names.
         return 1;
      case METHOD: {
         // Kind METHOD is taken to mean a MethodName, and the cast to read the other varargs flag
         // relies on it.
         int comparison = methodName.compareTo(that.getSimpleName());
         if (comparison != 0)
            return comparison;
         // Compare parameters, ensuring the set with fewer parameters appears smaller
         return compareParameters(getParameters(), that.getParameters(), varargs, ((MethodName)that).varargs);
      }
      case FIELD: {
         int comparison = methodName.compareTo(that.getSimpleName());
         // A field and a method with the same name order the method second.
         return comparison != 0 ? comparison : 1;
      }
      default:
         throw new IllegalStateException("unexpected kind " + that.getKind());
      }
   }

   /**
    * Indicates whether some other object is "equal to" this {@code MethodName}. Note that variability of the last parameter is irrelevant to equality, so "f(Object[])" and "f(Object...)" are equal.
    *
    * @param object the object with which to compare; can be {@code null}
    *
    * @return {@code true} if {@code this} is the same as the object argument; {@code false} otherwise or if
    * {@code object} is {@code null}
    */
   @Override
   public boolean equals(Object object) {
      if (!(object instanceof MethodName))
         return false;
      MethodName that = (MethodName)object;
      // Cheap checks come first: arity and simple name are compared before the parent and the
      // parameter types. The varargs flag is never compared.
      if (this.parameters.length != that.parameters.length)
         return false;
      if (!this.methodName.equals(that.methodName))
         return false;
      if (!this.getParent().equals(that.getParent()))
         return false;
      for (int i = 0; i < this.parameters.length; ++i)
         if (!this.parameters[i].equals(that.parameters[i]))
            return false;
      return true;
   }

   /**
    * Returns a hash code value for this {@code MethodName}, combining the hash codes of the parent, the
    * {@linkplain #getSimpleName() method name} and each {@linkplain #getParameters() parameter}. The value is cached.
    *
    * @return a hash code value for this {@code MethodName}
    */
   @Override
   public int hashCode() {
      // 0 means not yet computed, so a result that happens to be 0 is recomputed on each call.
      if (hash != 0)
         return hash;
      // Uses the same fields as equals, so equal names get equal hashes; varargs is left out of
      // both.
      int h = getParent().hashCode() * 31 + methodName.hashCode();
      for (TypeName parameter : parameters)
         h = h * 31 + parameter.hashCode();
      hash = h;
      return h;
   }

}
