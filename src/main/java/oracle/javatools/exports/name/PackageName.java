package oracle.javatools.exports.name;

import java.io.IOException;
import java.io.Writer;

/**
 * A package name stored in source form with '.' separators; binary and directory forms map each
 * '.' as they go. Equality, hashing and order use only this text.
 */
public final class PackageName extends ElementName {

    /**
     * The empty name marks the default package; isDefault and the source, binary and directory
     * prefix methods test for it.
     */
    public static final PackageName DEFAULT_PACKAGE = new PackageName("");
    public static final PackageName JAVA_LANG       = new PackageName("java.lang");
    public static final PackageName JAVA_IO         = new PackageName("java.io");

    public static final PackageName ORACLE_JDBC_DRIVER = new PackageName("oracle.jdbc.driver");

    public static final PackageName WEBLOGIC_WTC_JATMI = new PackageName("weblogic.wtc.jatmi");

    static final PackageName[] INITIAL_PACKAGES = {
        DEFAULT_PACKAGE,
        JAVA_LANG,
        JAVA_IO,
        ORACLE_JDBC_DRIVER,
        WEBLOGIC_WTC_JATMI,
    };

    public static final PackageName[] EMPTY_ARRAY = {};


    /** The dot-separated sequence of names in this package. */
    private final String name;

    /** The hash value, or 0. */
    private int hash;


    /**
     * Creates a PackageName instance with a given fully-qualified package name.
     * @param name a fully-qualified package name with "." as a separator; not {@code null}
     */
    PackageName(String name) {
        this.name = name;
    }

    /** Indicates whether this is the default (unnamed) package. */
    public boolean isDefault() {return name.isEmpty();}

    @Override
    public ElementKind getKind() {return ElementKind.PACKAGE;}


    /** Gets the level of this name. The level is 0 for a package name, 1 for a type name, and 2 for a member name. */
    @Override
    public int getLevel() {
        return 0;
    }

    /**
     * Gets the {@code ElementName} that qualifies this {@code PackageName}.
     *
     * @return the parent {@code ElementName}; always {@code null}
     */
    @Override
    public ElementName getParent() {
        return null;
    }

    /** Returns this package name, which is its own package. */
    @Override
    public PackageName getPackage() {
        return this;
    }

    /**
     * Gets the simple name of this package name, without any parent qualifiers.
     */
    @Override
    public String getSimpleName() {
        // Without a '.', lastIndexOf gives -1 and the whole name is returned. "java.lang" gives
        // "lang", and the default package gives "".
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** Gets the source name of this package name. */
    @Override
    public String getSourceName() {
            return name;
    }

    /** Writes the simple name of this element name to a Writer “as it appears in source code”. */

    @Override
    public void writeSourceName(Writer writer) throws IOException {
        writer.write(name);
    }

    /**
     * Gets the total length of the text representation of this package name.
     */
    public int getQualifiedNameLength() {
        return name.length();
    }

    /**
     * Gets the length of the text representation of this package name when used as a qualified name prefix.  This
     * returns 0 for the default package, and {@link #getQualifiedNameLength()} + 1 otherwise.
     */
    public int getQualifiedNamePrefixLength() {
        // Counts the trailing '.', so "java.lang" gives 10 for "java.lang."; the default package
        // has no prefix at all.
        int length = name.length();
        return length == 0 ? 0 : length + 1;
    }

    /** Gets the qualified source name of this package name.  This is the same as {@link #getSourceName()}, and is provided for symmetry. */
    @Override
    public String getQualifiedSourceName() {
        return name;
    }

    /**
     * Appends the qualified source name of this package name to a StringBuilder.
     *
     * @param builder the StringBuilder to append the name to; not {@code null}
     * @return  the updated StringBuilder instance; the same instance is returned
     * @see #getQualifiedSourceName()
     */
    @Override
    public StringBuilder appendQualifiedSourceName(StringBuilder builder) {
        return builder.append(name);
    }

    /** Appends to a StringBuilder this package name as the prefix of a qualified source name. */
    StringBuilder appendQualifiedSourceNamePrefix(StringBuilder builder) {
        return name.isEmpty() ? builder : builder.append(name).append('.');
    }

    /** Writes the qualified source name of this element name to a Writer.  This is the same as {@link #writeSourceName(Writer)}, and is provided for symmetry. */
    @Override
    public void writeQualifiedSourceName(Writer writer) throws IOException {
        writeSourceName(writer);
    }

    /** Writes to a Writer this package name as the prefix of a qualified source name. */
    protected void writeQualifiedSourceNamePrefix(Writer writer) throws IOException {
        if (name.isEmpty())
            return;
        writeSourceName(writer);
        writer.write('.');
    }

    /** Gets the binary name of this package name. */
    @Override
    public String getBinaryName() {
            return name.replace('.', '/');
    }

    /** Writes the simple name of this element name to a Writer “as it appears in binary class files”. */
    @Override
    public void writeBinaryName(Writer writer) throws IOException {
        for (int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);
            writer.write(c == '.' ? '/' : c);
        }
    }

    /**
     * Gets the qualified binary name of this package name.  This is the same as {@link #getBinaryName()}, and is
     * provided for symmetry with other {@code ElementName}s.
     */
    @Override
    public String getQualifiedBinaryName() {
        return name.replace('.', '/');
    }

    /**
     * Appends the qualified binary name of this package name to a StringBuilder.
     *
     * @param builder the StringBuilder to append the name to; not {@code null}
     * @return  the updated StringBuilder instance; the same instance is returned
     * @see #getQualifiedBinaryName()
     */
    @Override
    public StringBuilder appendQualifiedBinaryName(StringBuilder builder) {
        int length = name.length();
        for (int i = 0; i < length; ++i) {
            char c = name.charAt(i);
            builder.append(c == '.' ? '/' : c);
        }
        return builder;
    }

    /** Appends to a StringBuilder this package name as the prefix of a qualified binary name. */
    StringBuilder appendQualifiedBinaryNamePrefix(StringBuilder builder) {
        // A named package gets its '/' form plus a trailing '/', e.g. "java/lang/"; the default
        // package adds nothing.
        return name.isEmpty() ? builder : appendQualifiedBinaryName(builder).append('/');
    }

    /**
     * Writes the qualified binary name of this package name to a Writer.  This is the same as {@link #getBinaryName()}, and is
     * provided for symmetry with other {@code ElementName}s.
     */
    @Override
    public void writeQualifiedBinaryName(Writer writer) throws IOException {
        writeBinaryName(writer);
    }

    /** Writes to a Writer this package name as the prefix of a qualified binary name. */
    protected void writeQualifiedBinaryNamePrefix(Writer writer) throws IOException {
        if (name.isEmpty())
            return;
        writeQualifiedBinaryName(writer);
        writer.write('/');
    }

    /**
     * Gets the hybrid name of this package name.  Note that hybrid names occur in exception messages.
     */

    @Override
    public String getHybridName() {
        return name;
    }

    /** Writes the simple name of this element name to a Writer “as it appears in hybrid class files”. */
    @Override
    public void writeHybridName(Writer writer) throws IOException {
        writer.write(name);
    }

    /**
     * Gets the qualified hybrid name of this package name.  This is the same as {@link #getHybridName()}, and is
     * provided for symmetry. Note that hybrid names occur in exception messages.
     */
    @Override
    public String getQualifiedHybridName() {
        return name;
    }

    /**
     * Gets the length of the text representation of this package name when used as a qualified name prefix in hybrid
     * format, which is {@link #getQualifiedNameLength()} + 1. Note that hybrid names occur in exception messages.
     *
     * @return the length of the qualified hybrid prefix of this package name
     * @see #getQualifiedHybridName()
     * @see #appendQualifiedHybridNamePrefix(StringBuilder)
     */
    int getQualifiedHybridNamePrefixLength() {
        // Unlike the source and binary prefixes, the hybrid prefix always ends with '/', even for
        // the default package, so this is at least 1. It must match
        // appendQualifiedHybridNamePrefix.
        return name.length() + 1;
    }

    /**
     * Appends the qualified hybrid name of this package name to a StringBuilder. Note that hybrid names occur in
     * exception messages.
     *
     * @param builder the StringBuilder to append the name to; not {@code null}
     * @return  the updated StringBuilder instance; the same instance is returned
     * @see #getQualifiedHybridName()
     */
    @Override
    public StringBuilder appendQualifiedHybridName(StringBuilder builder) {
        return builder.append(name);
    }

    /**
     * Appends to a StringBuilder this package name as the prefix of a qualified hybrid name. Note that hybrid names
     * occur in exception messages.
     *
     * @see #getQualifiedHybridName()
     */
    StringBuilder appendQualifiedHybridNamePrefix(StringBuilder builder) {
        // No empty check: HYBRID separates the default package, giving a lone '/'.
        return builder.append(name).append('/');
    }

    /**
     * Writes the qualified hybrid name of this package name to a Writer. Note that hybrid names occur in exception
     * messages.
     *
     * @see #getQualifiedHybridName()
     */
    @Override
    public void writeQualifiedHybridName(Writer writer) throws IOException {
        writeSourceName(writer);
    }

    /** Writes to a Writer this package name as the prefix of a qualified hybrid name. */
    void writeQualifiedHybridNamePrefix(Writer writer) throws IOException {
        // Always writes the '/', as appendQualifiedHybridNamePrefix does.
        writeSourceName(writer);
        writer.write('/');
    }

    /**
     * Indicates whether this package name starts the text representation of the given qualified binary name.  The
     * package name uses '.' as the separator, which matches '/' in the qualified name.
     *
     * @return {@code true} if this package name is a prefix of the qualified name; {@code false}
     * otherwise.
     */
    boolean startsQualifiedName(String qualifiedBinaryName) {
        // Each '.' in this name matches either '.' or '/' in the argument, and other characters
        // must match exactly. The default package, with length 0, starts every name.
        int length = name.length();
        if (qualifiedBinaryName.length() < length)
            return false;
        for (int i = 0; i < length; ++i) {
            char k = name.charAt(i);
            char s = qualifiedBinaryName.charAt(i);
            if (k != s && (k != '.' || s != '/') )
                return false;
        }
        return true;
    }

    /**
     * Appends to a StringBuilder the directory representation of this element.
     *
     * @param builder the StringBuilder to append to; not {@code null}
     * @param separator either '/' or '\'
     * @return the given builder
     */
    public StringBuilder appendDirectory(StringBuilder builder, char separator) {
        int length = name.length();
        // The default package maps to no directory, so nothing is added, not even a separator.
        // "java.lang" with '/' gives "java/lang/".
        if (length == 0)
            return builder;
        for (int i = 0; i < length; ++i) {
            char c = name.charAt(i);
            builder.append(c == '.' ? separator : c);
        }
        // Terminate the directory with the separator
        return builder.append(separator);
    }

    /**
     * Writes to a Writer the directory representation of this element.
     *
     * @param writer the Writer to write to; not {@code null}
     * @param separator either '/' or '\'
     * @throws IOException if an I/O error occurs
     */
    public void writeDirectory(Writer writer, char separator) throws IOException {
        // Produces the same text as appendDirectory.
        int length = name.length();
        if (length == 0)
            return;
        for (int i = 0; i < length; ++i) {
            char c = name.charAt(i);
            writer.write(c == '.' ? separator : c);
        }
        // Terminate the directory with the separator
        writer.write(separator);
    }

    /**
     * Compares this package name to another element name.
     */

    @Override
    public int compareTo(ElementName that) {
        if (this == that)
            return 0;
        // Compares against the other name's package, so anything in a different package orders by
        // package text alone. The empty default package sorts before any named package.
        int comparison = name.compareTo(that.getPackage().name);
        // In the same package, the package itself comes first: 0 against an equal package, -1
        // against a type (level 1) or member (level 2).
        return comparison != 0 ? comparison : Integer.compare(0, that.getLevel());
    }

    /**
     * Indicates whether some other object is "equal to" this {@code PackageName}. This implies (within a given Java
     * runtime) that the classes of the objects are the same.
     *
     * @param that the object with which to compare; can be {@code null}
     *
     * @return {@code true} if {@code this} is the same as the object argument; {@code false} otherwise or if
     * {@code that} is {@code null}
     */
    @Override
    public boolean equals(Object that) {
        // Compares only the text, the same characters hashCode is derived from.
        return (that instanceof PackageName) && name.equals(((PackageName)that).name);
    }

    /**
     * Returns a hash code value for this {@code PackageName}. The returned hash code is computed over the package
     * name with '$' in place of the '.' separators. The value is cached.
     *
     * @return a hash code value for this {@code PackageName}
     */
    @Override
    public int hashCode() {
        // 0 doubles as "not computed", so the default package, whose hash is 0, is recomputed on
        // each call at no cost, since the loop is empty.
        int h = hash;
        if (h != 0)
            return h;
        int length = name.length();
        for (int i = 0; i < length; ++i) {
            char c = name.charAt(i);
            // Hash '.' as '$'
            if (c == '.')
                c = '$';
            // The mapping is per character, so names differing only by '.' against '$' share a
            // hash; equals still tells them apart.
            h = 31 * h + c;
        }
        hash = h;
        return h;
    }
}
