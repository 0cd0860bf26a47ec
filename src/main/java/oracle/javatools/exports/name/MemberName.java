package oracle.javatools.exports.name;

import java.io.IOException;
import java.io.Writer;
import java.util.Comparator;

/**
 * Base for names one level below a type, such as methods. Every instance is qualified by a
 * TypeName fixed at construction, and the package-private constructor keeps subclasses inside this
 * package. Ordering places a member after its package and its declaring type, and keeps members of
 * one type together.
 */
public abstract class MemberName extends TypeOrMemberName {

    /**
     * Comparator for MemberName instances based on {@link MemberName#compareTo(MemberName)}.
     */
    public static final Comparator<MemberName> COMPARATOR = Comparator.naturalOrder();

    /**
     * Comparator for unqualified MemberName instances based on {@link MemberName#compareToUnqualified(MemberName)}.
     */
    public static final Comparator<MemberName> UNQUALIFIED_COMPARATOR = MemberName::compareToUnqualified;

    /** The parent TypeName of this MemberName instance. */
    private final TypeName parent;


    /**
     * Creates a MemberName instance.
     * @param parent the parent TypeName of the (unprefixed) member name
     */
    MemberName(TypeName parent) {
        // The parent must not be null: getPackage, getType and every qualified-name method use it
        // without a check.
        this.parent = parent;
    }

    /** Gets the level of this name. The level is 0 for a package name, 1 for a type name, and 2 for a member name. */
    @Override
    public final int getLevel() {
        return 2;
    }

    /**
     * Gets the {@code ElementName} that qualifies this {@code MemberName}.
     *
     * @return the parent {@code ElementName}; never {@code null}
     */
    @Override
    public final ElementName getParent() {
        return parent;
    }

    /**
     * Gets the package containing this type.
     *
     * @return the package containing this type; not {@code null}
     */
    @Override
    public final PackageName getPackage() {
        return parent.getPackage();
    }

    /** Returns the type name of this member name. */
    @Override
    public TypeName getType() {
        return parent;
    }

    /** Indicates this name does not denote a {@link TypeName}. */
    @Override
    public boolean isType() {
        return false;
    }

    /** Indicates this name denotes a {@link MemberName}. */
    @Override
    public boolean isMember() {
        return true;
    }

    public abstract int getArity();

    public abstract boolean isVariableArity();

    public abstract boolean isFixedArity();

    /**
     * Gets the parameters of this member name. The resulting {@code TypeName}s are returned in declared order from left to right.
     * Note these only comprise declared parameters, and do not include any <em>implicit</em> parameters from the qualifying {@link TypeName}.
     *
     * @return the array of parameters
     * @see #getArity()
     */
    public abstract TypeName[] getParameters();

    /**
     * Gets the total length of the text representation of the parameters for this member name.
     *
     * @param parameters the parameter types to get the length of; not {@code null}, and not containing
     * {@code null} elements
     * @param varargs indicates whether the last entry in the parameters array is the type of a variable arity parameter
     *
     * @return the total length of the text representation of the parameters
     */
    public int getParametersLength(TypeName[] parameters, boolean varargs) {
        // The result counts the characters of the parenthesised list. For example, two parameters
        // whose qualified names are 16 and 5 characters long, the last one variable arity, give 2
        // + 1 + 21 + 1 = 25.
        if (parameters.length == 0)
            return 2; // size of "()"
        // Add length of ","s
        int length = 2 + parameters.length - 1;
        for (TypeName parameter : parameters)
            length += parameter.getQualifiedNameLength();
        // Include "..." for a variable arity method
        if (varargs)
            ++length;
        return length;
    }

    /**
     * Appends the source name of this member name to a StringBuilder.
     *
     * @param builder the StringBuilder to append the name to; not {@code null}
     * @return  the updated StringBuilder instance; the same instance is returned
     * @see #getSourceName()
     */
    public abstract StringBuilder appendSourceName(StringBuilder builder);

    /**
     * Appends the fully-qualified source name of this member name to a StringBuilder.
     *
     * @param builder the StringBuilder to append the name to; not {@code null}
     * @return  the updated StringBuilder instance; the same instance is returned
     * @see #getQualifiedSourceName()
     */
    @Override
    public StringBuilder appendQualifiedSourceName(StringBuilder builder) {
        // Unlike the Writer variant, no separator is added here, so it has to come at the end of
        // the parent's prefix.
        parent.appendQualifiedSourceNamePrefix(builder);
        return appendSourceName(builder);
    }

    /**
     * Writes the fully-qualified source name of this member name with a Writer.
     *
     * @param writer the Writer to write the name to; not {@code null}
     * @throws IOException if an I/O error occurs
     * @see #getQualifiedSourceName()
     */
    @Override
    public void writeQualifiedSourceName(Writer writer) throws IOException {
        // Writes the whole parent name and then the separator itself. The source form uses '.'
        // here, while the binary and hybrid forms use '/'.
        parent.writeQualifiedSourceName(writer);
        writer.write('.');
        writeSourceName(writer);
    }

    /**
     * Appends the binary name of this member name to a StringBuilder.
     *
     * @param builder the StringBuilder to append the name to; not {@code null}
     * @return  the updated StringBuilder instance; the same instance is returned
     * @see #getBinaryName()
     */
    public abstract StringBuilder appendBinaryName(StringBuilder builder);

    /**
     * Appends the fully-qualified binary name of this member name to a StringBuilder.
     *
     * @param builder the StringBuilder to append the name to; not {@code null}
     * @return  the updated StringBuilder instance; the same instance is returned
     * @see #getQualifiedBinaryName()
     */
    @Override
    public StringBuilder appendQualifiedBinaryName(StringBuilder builder) {
        parent.appendQualifiedBinaryNamePrefix(builder);
        return appendBinaryName(builder);
    }

    /**
     * Writes the fully-qualified binary name of this member name to a Writer.
     *
     * @param writer the Writer to write the name to; not {@code null}
     * @throws IOException if an I/O error occurs
     * @see #getQualifiedBinaryName()
     */
    @Override
    public void writeQualifiedBinaryName(Writer writer) throws IOException {
        parent.writeQualifiedBinaryName(writer);
        writer.write('/');
        writeBinaryName(writer);
    }

    /**
     * Appends the hybrid name of this member name to a StringBuilder.
     *
     * @param builder the StringBuilder to append the name to; not {@code null}
     * @return  the updated StringBuilder instance; the same instance is returned
     * @see #getHybridName()
     */
    public abstract StringBuilder appendHybridName(StringBuilder builder);

    /**
     * Gets the total length of the hybrid text representation of the parameters for this member name.
     *
     * @param parameters the parameter types to get the length of; not {@code null}, and not containing
     * {@code null} elements
     * @param varargs indicates whether the last entry in the parameters array is the type of a variable arity parameter
     *
     * @return the total length of the text representation of the parameters
     */
    public int getHybridParametersLength(TypeName[] parameters, boolean varargs) {
        // Same count as getParametersLength but built from hybrid name lengths, so the two must
        // change together.
        if (parameters.length == 0)
            return 2; // size of "()"
        // Add length of ","s
        int length = 2 + parameters.length - 1;
        for (TypeName parameter : parameters)
            length += parameter.getQualifiedHybridNameLength();
        // Include "..." for a variable arity method
        if (varargs)
            ++length;
        return length;
    }

    /**
     * Appends the fully-qualified hybrid name of this member name to a StringBuilder.
     *
     * @param builder the StringBuilder to append the name to; not {@code null}
     * @return  the updated StringBuilder instance; the same instance is returned
     * @see #getQualifiedHybridName()
     */
    @Override
    public StringBuilder appendQualifiedHybridName(StringBuilder builder) {
        parent.appendQualifiedHybridNamePrefix(builder);
        return appendHybridName(builder);
    }

    /**
     * Writes the fully-qualified hybrid name of this member name to a Writer.
     *
     * @param writer the Writer to write the name to; not {@code null}
     * @throws IOException if an I/O error occurs
     * @see #getQualifiedHybridName()
     */
    @Override
    public void writeQualifiedHybridName(Writer writer) throws IOException {
        parent.writeQualifiedHybridName(writer);
        writer.write('/');
        writeHybridName(writer);
    }

    /**
     * Appends a list of parameters, enclosed in parentheses.
     *
     * @param builder the StringBuilder to append to; not {@code null}
     * @param format the format for the parameter names; not {@code null}
     * @param parameters the parameter names; not {@code null}
     * @param varargs indicates whether the last parameter is a variable arity parameter
     */
    protected final StringBuilder appendParameters(StringBuilder builder, NameFormat format, TypeName[] parameters, boolean varargs) {
        builder.append('(');
        // An empty list gives last = -1 and skips the loop, producing "()". With varargs the last
        // parameter must be an array type, since its component type is what gets printed.
        final int last = parameters.length - 1;
        for (int i = 0; i <= last; ++i) {
            if (i > 0)
                builder.append(',');
            // If this is a variable arity parameter, write it as "x..." instead of "x[]"
            if (varargs && i == last)
                parameters[i].getComponentType().appendQualifiedName(builder, format).append("...");
            else
                parameters[i].appendQualifiedName(builder, format);
        }
        builder.append(')');
        return builder;
    }

    /**
     * Writes a list of parameters to a Writer, enclosed in parentheses.
     *
     * @param writer the Writer to write to; not {@code null}
     * @param format the format for the parameter names; not {@code null}
     * @param parameters the parameter names; not {@code null}
     * @param varargs indicates whether the last parameter is a variable arity parameter
     * @throws IOException if an I/O error occurs
     */
    protected final void writeParameters(Writer writer, NameFormat format, TypeName[] parameters, boolean varargs) throws IOException {
        writer.write('(');
        final int last = parameters.length - 1;
        for (int i = 0; i <= last; ++i) {
            if (i > 0)
                writer.write(',');
            // Mirrors appendParameters character for character; change both together.
            TypeName parameterTypeName = parameters[i];
            // If this is a variable arity parameter, write it as "x..." instead of "x[]"
            if (varargs && i == last) {
                parameterTypeName.getComponentType().writeQualifiedName(writer, format);
                writer.write("...");
            }
            else
                parameterTypeName.writeQualifiedName(writer, format);
        }
        writer.write(')');
    }

    /**
     * Compares this {@code MemberName} with the specified {@code ElementName}.
     *
     * @return a negative integer, zero, or a positive integer as this {@code ElementName} is less than, equal to, or
     * greater than the specified {@code ElementName}
     */
    @Override
    public final int compareTo(ElementName that) {
        // Levels are 0 for a package, 1 for a type and 2 for a member. A tie with a package or
        // type returns 1, so the member sorts after it; PackageName.compareTo returns -1 in the
        // opposite direction, keeping the order antisymmetric.
        switch (that.getLevel()) {
        case 0: { // that is a PackageName
            int comparison = getPackage().compareTo(that.getPackage());
            return comparison != 0 ? comparison : 1;
        }
        case 1: { // that is a TypeName
            int comparison = parent.compareTo(that);
            return comparison != 0 ? comparison : 1;
        }
        case 2: { // that is a MemberName
            // Level 2 is taken to mean a MemberName; the cast throws ClassCastException otherwise.
            int comparison = parent.compareTo(((MemberName) that).parent);
            return comparison != 0 ? comparison : compareToUnqualified((MemberName) that);
        }
        default:
            // A level outside 0 to 2 cannot be ordered, and the message carries the offending
            // name.
            throw new IllegalStateException("illegal level " + that.getLevel() + " in " + that);
        }
    }

    /**
     * Compares this {@code MemberName} with another {@code MemberName}, first by qualifying type and then
     * irrespective of it.
     *
     * @return a negative integer, zero, or a positive integer as this {@code MemberName} is less than, equal to, or
     * greater than the specified {@code MemberName}
     */
    public final int compareTo(MemberName that) {
        // Gives the same order as the level 2 branch of compareTo(ElementName) as long as
        // getType() returns the parent, as it does here.
        int comparison = getType().compareTo(that.getType());
        return comparison != 0 ? comparison : compareToUnqualified(that);
    }

    /**
     * Compares this {@code MemberName} with another {@code MemberName} irrespective of the qualifying type.
     *
     * @return a negative integer, zero, or a positive integer as this {@code MemberName} is less than, equal to, or
     * greater than the specified {@code MemberName}
     */
    public abstract int compareToUnqualified(MemberName that);

    /**
     * Compares two sets of parameters.
     *
     * @param thisParameters the parameters of <em>this</em> {@code ConstructorName} or {@code MethodName}; not
     * {@code null}
     * @param thatParameters the parameters of <em>that</em> (the {@code ConstructorName} or {@code MethodName} complementary to <em>this</em>); not
     * {@code null}
     * @param thisVarargs whether <em>this</em> is a variable arity constructor or method
     * @param thatVarargs whether <em>that</em> is a variable arity constructor or method
     * @return a negative integer, zero, or a positive integer as <em>this</em> {@code ConstructorName} is less than,
     * equal to, or greater than <em>that</em> {@code ConstructorName}
     */
    protected final int compareParameters(TypeName[] thisParameters, TypeName[] thatParameters, boolean thisVarargs, boolean thatVarargs) {
        // Both parameter lists are empty
        if (thisParameters.length + thatParameters.length == 0)
            return 0;
        // Parameters are compared pairwise up to the length of the shorter list; the first
        // difference decides.
        for (int i = 0; i < Math.min(thisParameters.length, thatParameters.length); ++i) {
            int comparison = compareParameter(thisParameters[i], thatParameters[i]);
            if (comparison != 0)
                return comparison;
        }
        // Common parameters are equal, so the shorter list ends with ')' where the longer one has ','
        int comparison = thisParameters.length - thatParameters.length;

        if (comparison != 0) {
            // Character.compare(')', ',') is negative (')' is 41, ',' is 44), so the shorter list
            // sorts first, as the text "f(A)" would before "f(A,B)".
            if (comparison < 0)
                comparison = Character.compare(')', ',');
            else
                comparison = Character.compare(',', ')');
        }
        return comparison;
    }

    /**
     * Types in named packages use TypeName.compareTo. A type in the default package has no package
     * text, so its binary name is compared with the other type's package name instead.
     */
    private int compareParameter(TypeName left, TypeName right) {
        if (left == right)
            return 0;
        PackageName leftPackage = left.getPackage();
        PackageName rightPackage = right.getPackage();
        if (leftPackage.isDefault()) {
            if (rightPackage.isDefault()) // in the default package
                return left.getBinaryName().compareTo(right.getBinaryName());
            else {
                // compare the default-package type name against the other type's package name
                int comparison = left.getBinaryName().compareTo(rightPackage.getBinaryName());
                // On a tie, such as type "Foo" against any type in package "Foo", the
                // default-package type sorts first. The branch below is the mirror case and
                // returns the opposite sign.
                return comparison != 0 ? comparison : -1;
            }
        }
        else {
            if (rightPackage.isDefault()) {
                int comparison = leftPackage.getBinaryName().compareTo(right.getBinaryName());
                return comparison != 0 ? comparison : 1;
            }
            return left.compareTo(right);
        }
    }

}
