package oracle.javatools.exports.name;

import static oracle.javatools.exports.name.ElementKind.TYPE;
import static oracle.javatools.exports.name.NameFormat.BINARY;
import static oracle.javatools.exports.name.NameFormat.HYBRID;
import static oracle.javatools.exports.name.NameFormat.SOURCE;

import java.io.IOException;
import java.io.Writer;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import oracle.javatools.exports.common.Arrays;
import oracle.javatools.util.NullArgumentException;

/**
 * A type name.
 */
public class TypeName extends TypeOrMemberName
{
    /* Convenience constants */

    /** Type java.lang.Cloneable. */
    public static final TypeName JAVA_LANG_CLONEABLE =
        new TypeName(PackageName.JAVA_LANG, HYBRID, "Cloneable");

    /** Type java.lang.Object. */
    public static final TypeName JAVA_LANG_OBJECT =
        new TypeName(PackageName.JAVA_LANG, HYBRID, "Object");

    /** Type java.lang.String. */
    public static final TypeName JAVA_LANG_STRING =
        new TypeName(PackageName.JAVA_LANG, HYBRID, "String");

    /** Type java.io.Serializable. */
    public static final TypeName JAVA_IO_SERIALIZABLE =
        new TypeName(PackageName.JAVA_IO, HYBRID, "Serializable");

    /** Type java.lang.Object[]. */
    public static final TypeName JAVA_LANG_OBJECT_ARRAY =
        new ArrayTypeName(JAVA_LANG_OBJECT, "Object[]");

    /** Type java.lang.String[]. */
    public static final TypeName JAVA_LANG_STRING_ARRAY =
        new ArrayTypeName(JAVA_LANG_STRING, "String[]");

    /** Type boolean. */
    public static final TypeName BOOLEAN =
        new TypeName(PackageName.DEFAULT_PACKAGE, HYBRID, "boolean");

    /** Type byte. */
    public static final TypeName BYTE =
        new TypeName(PackageName.DEFAULT_PACKAGE, HYBRID, "byte");

    /** Type char. */
    public static final TypeName CHAR =
        new TypeName(PackageName.DEFAULT_PACKAGE, HYBRID, "char");

    /** Type double. */
    public static final TypeName DOUBLE =
        new TypeName(PackageName.DEFAULT_PACKAGE, HYBRID, "double");

    /** Type float. */
    public static final TypeName FLOAT =
        new TypeName(PackageName.DEFAULT_PACKAGE, HYBRID, "float");

    /** Type int. */
    public static final TypeName INT =
        new TypeName(PackageName.DEFAULT_PACKAGE, HYBRID, "int");

    /** Type long. */
    public static final TypeName LONG =
        new TypeName(PackageName.DEFAULT_PACKAGE, HYBRID, "long");

    /** Type short. */
    public static final TypeName SHORT =
        new TypeName(PackageName.DEFAULT_PACKAGE, HYBRID, "short");

    /** All primitive types. */
    public static final Set<TypeName> PRIMITIVES =
        new HashSet<TypeName>(
            Arrays.asList(
                new TypeName[] { BOOLEAN, BYTE, CHAR, DOUBLE, FLOAT, INT, LONG, SHORT }
                )
            );

    /** An empty array of type names. */
    public static final TypeName[] EMPTY_ARRAY = new TypeName[0];

    /** Comparator ordering types by package first, then by type name. */
    public static final Comparator<TypeName> COMPARATOR = Comparator.naturalOrder();

    /** Comparator ordering types by type name, ignoring their package. */
    public static final Comparator<TypeName> UNQUALIFIED_COMPARATOR = (tn1, tn2) -> tn1.compareToUnqualified(tn2);

    /** Type void. */
    public static final TypeName VOID =
        new TypeName(PackageName.DEFAULT_PACKAGE, HYBRID, "void");

    /** All initial types. */
    static final TypeName[] INITIAL_TYPES =
    {
        BOOLEAN, BYTE, CHAR, DOUBLE, FLOAT, INT, LONG, SHORT, VOID,

        JAVA_LANG_OBJECT, JAVA_LANG_OBJECT_ARRAY,
        JAVA_LANG_CLONEABLE,
        JAVA_LANG_STRING, JAVA_LANG_STRING_ARRAY,
        JAVA_IO_SERIALIZABLE
    };

    /** The type's package. */
    private final PackageName packageName;

    /** The type's name. */
    private final String name;

    /** The type's name format. */
    private final NameFormat format;

    /** The hash code. */
    private int hash;

    //****************************
    //* Constructors and Factories
    //****************************

    /**
     * Creates a new type name.
     * @param packageName The package of the type.
     * @param format The format of the type name.
     * @param name The name of the type.
     */
    TypeName(PackageName packageName, NameFormat format, String name)
    {
        // Runs before the null check at 140. The message dereferences packageName only if the
        // assertion fails.
        assert name.indexOf('/') < 0 : packageName.getHybridName() + '/' + name;
        // isArray() is dispatched to a subclass before that subclass's constructor body runs, so
        // an override must not depend on subclass fields.
        assert name.indexOf('[') < 0 || isArray() : packageName.getQualifiedHybridName() + '/' + name;

        if(packageName == null) throw new NullArgumentException();

        this.packageName = packageName;
        this.format = format;
        this.name = name;
    }

    //********************
    //* Basic Information
    //********************

    @Override
    public ElementKind getKind()
    {
        return TYPE;
    }

    @Override
    public int getLevel()
    {
        // Packages are level 0, types level 1 and members level 2, as compareTo(ElementName)
        // expects.
        return 1;
    }

    @Override
    public ElementName getParent()
    {
        return packageName;
    }

    @Override
    public PackageName getPackage()
    {
        return packageName;
    }

    //******
    //* Name
    //******

    @Override
    public String getSimpleName()
    {
        // Only '.' is treated as a nesting separator. With no dot, lastIndexOf gives -1 and the
        // whole name is returned.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    @Override
    public String getSourceName()
    {
        return getName(SOURCE.getTypeSeparator());
    }

    @Override
    public String getQualifiedSourceName()
    {
        // Primitives and void live in the default package and are returned bare, without a
        // qualifier.
        if(isPrimitiveOrVoid()) return name;

        return appendQualifiedSourceName(
            new StringBuilder(getQualifiedNameLength())
            )
            .toString()
            ;
    }

    @Override
    public StringBuilder appendQualifiedSourceName(StringBuilder builder)
    {
        packageName.appendQualifiedSourceNamePrefix(builder);

        return appendName(builder, SOURCE.getTypeSeparator());
    }

    StringBuilder appendQualifiedSourceNamePrefix(StringBuilder builder)
    {
        // As a source prefix the type is followed by the type separator. The binary and hybrid
        // prefixes use the level separator instead.
        return appendQualifiedSourceName(builder).append(SOURCE.getTypeSeparator());
    }

    @Override
    public void writeSourceName(Writer writer)
        throws IOException
    {
        writeName(writer, SOURCE.getTypeSeparator());
    }

    @Override
    public void writeQualifiedSourceName(Writer writer)
        throws IOException
    {
        packageName.writeQualifiedSourceNamePrefix(writer);

        writeSourceName(writer);
    }

    @Override
    public String getBinaryName()
    {
        return getName(BINARY.getTypeSeparator());
    }

    @Override
    public void writeBinaryName(Writer writer)
        throws IOException
    {
        writeName(writer, BINARY.getTypeSeparator());
    }

    @Override
    public String getQualifiedBinaryName()
    {
        if(isPrimitiveOrVoid()) return name;

        return appendQualifiedBinaryName(
            new StringBuilder(getQualifiedNameLength())
            )
            .toString()
            ;
    }

    @Override
    public StringBuilder appendQualifiedBinaryName(StringBuilder builder)
    {
        packageName.appendQualifiedBinaryNamePrefix(builder);

        return appendName(builder, BINARY.getTypeSeparator());
    }

    StringBuilder appendQualifiedBinaryNamePrefix(StringBuilder builder)
    {
        return appendQualifiedBinaryName(builder).append(BINARY.getLevelSeparator());
    }

    @Override
    public void writeQualifiedBinaryName(Writer writer)
        throws IOException
    {
        packageName.writeQualifiedBinaryNamePrefix(writer);

        writeBinaryName(writer);
    }

    @Override
    public String getHybridName()
    {
        return getName(HYBRID.getTypeSeparator());
    }

    @Override
    public void writeHybridName(Writer writer)
        throws IOException
    {
        writeName(writer, HYBRID.getTypeSeparator());
    }

    @Override
    public String getQualifiedHybridName()
    {
        if(isPrimitiveOrVoid()) return name;

        return appendQualifiedHybridName(
            new StringBuilder(getQualifiedHybridNameLength())
            )
            .toString()
            ;
    }

    /**
     * Retrieves the length of the name represented by {@link
     * #getQualifiedHybridName()}.
     * @return The name's length.
     */
    public int getQualifiedHybridNameLength()
    {
        // Primitives and void have no prefix, so only the bare name counts.
        return isPrimitiveOrVoid() ?
            getNameLength() : packageName.getQualifiedHybridNamePrefixLength() + getNameLength();
    }

    /**
     * Retrieves the length of the qualified hybrid name prefix, including the
     * trailing separator.
     * @return The prefix's length.
     */
    public int getQualifiedHybridNamePrefixLength()
    {
        // Adds 1 for the single level separator that appendQualifiedHybridNamePrefix appends.
        return getQualifiedHybridNameLength() + 1;
    }

    @Override
    public StringBuilder appendQualifiedHybridName(StringBuilder builder)
    {
        // Only the hybrid form checks for primitives here. The source and binary append methods
        // always write the package prefix.
        if(!isPrimitiveOrVoid()) packageName.appendQualifiedHybridNamePrefix(builder);

        return appendName(builder, HYBRID.getTypeSeparator());
    }

    StringBuilder appendQualifiedHybridNamePrefix(StringBuilder builder)
    {
        return appendQualifiedHybridName(builder).append(HYBRID.getLevelSeparator());
    }

    @Override
    public void writeQualifiedHybridName(Writer writer)
        throws IOException
    {
        if(!isPrimitiveOrVoid()) packageName.writeQualifiedHybridNamePrefix(writer);

        writeHybridName(writer);
    }

    //******
    //* Type
    //******

    public TypeName getType()
    {
        return this;
    }

    //*************
    //* Conversions
    //*************

    public boolean isType()
    {
        return true;
    }

    public boolean isMember()
    {
        return false;
    }

    //******************
    //* Format Specifics
    //******************

    public NameFormat getFormat()
    {
        return format;
    }

    public boolean isArray()
    {
        return false;
    }

    public boolean isInner()
    {
        return false;
    }

    public boolean isPrimitive()
    {
        // Relies on equals and hashCode, so a primitive in any format matches if its package is
        // the default one.
        return PRIMITIVES.contains(this);
    }

    public boolean isPrimitiveOrString()
    {
        return this.equals(JAVA_LANG_STRING) || PRIMITIVES.contains(this);
    }

    public boolean isPrimitiveOrVoid()
    {
        return this.equals(VOID) || PRIMITIVES.contains(this);
    }

    public TypeName getComponentType()
    {
        return null;
    }

    public TypeName getOuterType()
    {
        return null;
    }

    public int getNameLength()
    {
        return name.length();
    }

    String getName(char separator)
    {
        char formatSeparator = format.getTypeSeparator();

        // Replaces only when the separators differ, which avoids a copy in the common case.
        return separator == formatSeparator ? name : name.replace(formatSeparator, separator);
    }

    StringBuilder appendName(StringBuilder builder, char separator)
    {
        char formatSeparator = format.getTypeSeparator();

        // When the separators match, no per-character copy is needed.
        if(separator == formatSeparator) return builder.append(name);

        int last = name.length() - 1;

        // The name must be non-empty, because charAt(0) throws on an empty name.
        builder.append(name.charAt(0));

        // Only interior characters are mapped. A separator at the first or last position is copied
        // unchanged, e.g. "Outer.Inner" with '$' gives "Outer$Inner".
        for(int i = 1 ; i < last ; i++)
        {
            char c = name.charAt(i);

            builder.append(c == formatSeparator ? separator : c);
        }

        // For a one-character name, last is 0 and the loop is skipped, so the character is not
        // written twice.
        if(last > 0) builder.append(name.charAt(last));

        return builder;
    }

    void writeName(Writer writer, char separator)
        throws IOException
    {
        char formatSeparator = format.getTypeSeparator();

        if(separator == formatSeparator)
        {
            writer.write(name);
            return;
        }

        int last = name.length() - 1;

        // Same rules as appendName: the name must be non-empty, and its first and last characters
        // are never mapped.
        writer.write(name.charAt(0));

        for(int i = 1 ; i < last ; i++)
        {
            char c = name.charAt(i);

            writer.write(c == formatSeparator ? separator : c);
        }

        if(last > 0) writer.write(name.charAt(last));
    }

    /**
     * Retrieves the length of the qualified name.  The length is the same,
     * independently of the type separator.
     * @return The name's length.
     */
    public int getQualifiedNameLength()
    {
        return packageName.getQualifiedNamePrefixLength() + getNameLength();
    }

    /**
     * Retrieves the length of the qualified name prefix, including the
     * trailing separator.  The length is the same, independently of the
     * separator.
     * @return The prefix's length.
     */
    public int getQualifiedNamePrefixLength()
    {
        // Adds 1 for the separator that follows the type when it is used as a prefix.
        return getQualifiedNameLength() + 1;
    }

    public String getClassName()
    {
        // The extra 6 is the length of ".class".
        StringBuilder builder = new StringBuilder(name.length() + 6);

        // Nested types are always joined with '$' in class file names, e.g. "Map.Entry" gives
        // "Map$Entry.class".
        return appendName(builder, '$').append(".class").toString();
    }

    public String getQualifiedClassName(char separator)
    {
        // The capacity is the package prefix plus the name plus 6 for ".class".
        StringBuilder builder = new StringBuilder(
            packageName.getQualifiedNamePrefixLength() +
            name.length() +
            6
            );

        packageName.appendDirectory(builder, separator);

        return appendName(builder, '$').append(".class").toString();
    }

    public void writeQualifiedClassName(Writer writer, char separator)
        throws IOException
    {
        packageName.writeDirectory(writer, separator);

        writeName(writer, '$');

        writer.write(".class");
    }

    /**
     * Retrieves the name that is common to all the localizations of this type,
     * i.e. the name without its locale suffix.
     * @return The name of the common localized type; <b>null</b> if this type
     * name has no recognized locale suffix.
     */
    public String getFamilyName()
    {
        int end = name.length();

        // At least one character must precede "_xx", e.g. "Messages_fr" gives "Messages".
        if(end < 4 || name.charAt(end - 3) != '_') return null;

        switch(name.substring(end - 2))
        {
            case "ar":
            case "ca":
            case "cs":
            case "da":
            case "de":
            case "el":
            case "en":
            case "es":
            case "et":
            case "fi":
            case "fr":
            case "he":
            case "hr":
            case "hu":
            case "it":
            case "iw":
            case "ja":
            case "ko":
            case "lt":
            case "lv":
            case "nl":
            case "no":
            case "pl":
            case "pt":
            case "ro":
            case "ru":
            case "sk":
            case "sv":
            case "th":
            case "tr":
                return name.substring(0, name.length() - 3);

            case "AU":
            case "BR":
            case "CA":
            case "CN":
            case "ES":
            case "GB":
            case "IE":
            case "IN":
            case "NZ":
            case "TW":
            case "US":
            case "ZA":
                // A country code needs a language before it and a base name before that. For
                // example, "Res_en_US" gives "Res", while "Res_US" gives null.
                if(end < 7 || name.charAt(end - 6) != '_') return null;

                switch(name.substring(end - 5))
                {
                    case "en_AU":
                    case "en_CA":
                    case "en_GB":
                    case "en_IE":
                    case "en_IN":
                    case "en_NZ":
                    case "en_ZA":
                    case "en_US":
                    case "es_ES":
                    case "fr_CA":
                    case "pt_BR":
                    case "zh_CN":
                    case "zh_TW":
                        return name.substring(0, name.length() - 6);

                    default:
                        return null;
                }

            default:
                return null;
        }
    }

    //*********
    //* Queries
    //*********

    public boolean matchesQualifiedBinaryName(String qualifiedBinaryName)
    {
        // head covers the package prefix and its trailing separator, and is 0 for a package
        // without a prefix.
        int head = packageName.getQualifiedNamePrefixLength();
        if(qualifiedBinaryName.length() != head + name.length()) return false;

        if(head > 0)
        {
            // The qualified binary form expects '/' between the package and the type.
            if(qualifiedBinaryName.charAt(head - 1) != '/') return false;
            if(!packageName.startsQualifiedName(qualifiedBinaryName)) return false;
        }

        for(int i = 0, tail = name.length(); i < tail; i++)
        {
            char k = name.charAt(i);
            char s = qualifiedBinaryName.charAt(head + i);

            // A '.' in this name matches a '$' in the binary string, so "java/util/Map$Entry"
            // matches "Map.Entry" in java.util.
            if(k != s && (k != '.' || s != '$')) return false;
        }

        return true;
    }

    //*********
    //* Compare
    //*********

    @Override
    public int compareTo(ElementName that)
    {
        // Ordering across kinds: a package sorts before its types, and a type sorts before its
        // members.
        if(this == that) return 0;

        int comparison = getPackage().compareTo(that.getPackage());

        if(comparison != 0) return comparison;

        switch(that.getLevel())
        {
            // Level 0 is a package that compared equal to ours, so it sorts first.
            case 0 : return 1;
            // Level 1 is always a type name, so the cast holds.
            case 1 : return compareTo((TypeName)that);
            case 2 :
                comparison = compareTo(((MemberName)that).getType());
                if(comparison != 0) return comparison;

                // The member belongs to this type, so the type sorts first.
                return -1;
            default :
                // Only levels 0 to 2 exist, and any other level fails loudly.
                throw new IllegalStateException("illegal level " + that.getLevel() + " in " + that);
        }
    }

    /**
     * Compares two types for ordering.  Types are sorted by package first,
     * then by type name.
     * @param that The type to compare.
     * @return 0 if the types are equal; an <b>int</b> value < 0 if <i>this</i>
     * type is less; an <b>int</b> value > 0 if <i>this</i> type is greater.
     * @see Comparable#compareTo
     */
    public int compareTo(TypeName that)
    {
        if(this == that) return 0;

        NameFormat thisFormat = format;
        NameFormat thatFormat = that.format;

        if(thisFormat == thatFormat)
        {
            int comparison = getPackage().compareTo(that.getPackage());

            return comparison != 0 ? comparison : name.compareTo(that.name);
        }

        // Mixed formats involving SOURCE take the split-aware path. Negating the swapped call
        // keeps the sign relative to this.
        if(thisFormat == SOURCE) return compareSource(this, that);
        if(thatFormat == SOURCE) return -compareSource(that, this);

        // Other mixed formats share a split, so packages compare directly and names compare up to
        // their separators.
        int comparison = getPackage().compareTo(that.getPackage());

        return comparison != 0 ? comparison : compareToUnqualified(that);
    }

    /**
     * The ordering counterpart of equalsSource. Package regions, the shifted separator and the
     * name remainders are compared in the same order.
     */
    private int compareSource(TypeName source, TypeName other)
    {
        String s1 = source.getPackage().getSourceName();
        String x1 = other.getPackage().getSourceName();
        String s2 = source.name;
        String x2 = other.name;

        int s1size = s1.length();
        int x1size = x1.length();

        char sf = '.';
        char xf = other.format.getTypeSeparator();

        // As in equalsSource, a shifted split is handled only when the source package is longer.
        if(x1size >= s1size)
        {
            int comparison = s1.compareTo(x1);

            return comparison != 0 ? comparison : compare(s2, sf, x2, xf);
        }

        // The packages split at different dots: the whole dotted names are compared, where a '.' of
        // the source matches the other's own separator.
        return compare(s1 + '.' + s2, sf, x1 + '.' + x2, xf);
    }

    /**
     * Compares two types for ordering.  Type names are sorted by name, ignoring
     * their package.
     * @param that The type to compare.
     * @return 0 if the types are equal; an <b>int</b> value < 0 if <i>this</i>
     * type is less; an <b>int</b> value > 0 if <i>this</i> type is greater.
     */
    public int compareToUnqualified(TypeName that)
    {
        // NB: Avoid the creation of qualified names when not needed.

        String s1 = name;
        String s2 = that.name;

        // Identical formats use the same separator, so a plain string comparison suffices.
        if(format == that.format) return s1.compareTo(s2);

        return compare(s1, format.getTypeSeparator(), s2, that.format.getTypeSeparator());
    }

    /**
     * Compares two strings for ordering, character by character.  A position
     * where the first string has its separator and the second string has its
     * separator counts as equal.  If one string is a prefix of the other, the
     * shorter string is less.
     * @param s1 The first string to compare.
     * @param f1 The first string's separator.
     * @param s2 The second string to compare.
     * @param f2 The second string's separator.
     * @return 0 if the strings are equal; an <b>int</b> value < 0 if the first
     * string is less; an <b>int</b> value > 0 if the first string is greater.
     * @see Comparable#compareTo
     */
    protected int compare(String s1, char f1, String s2, char f2)
    {
        int n1 = s1.length();
        int n2 = s2.length();

        int min = Math.min(n1, n2);

        for(int i = 0 ; i < min ; i++)
        {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(i);

            int comparison = c1 - c2;

            // A difference is ignored only when both characters are their own string's separator.
            // For example, '.' against '$' with f1 '.' and f2 '$' counts as equal.
            if(comparison != 0 && (c1 != f1 || c2 != f2)) return comparison;
        }

        // With equal common prefixes, the shorter string sorts first.
        return n1 - n2;
    }

    //*************************************
    //* Overrides of java.lang.Object methods
    //*************************************

    @Override
    public boolean equals(Object object)
    {
        if(this == object) return true;
        if(!(object instanceof TypeName)) return false;

        TypeName that = (TypeName)object;

        NameFormat thisFormat = format;
        NameFormat thatFormat = that.format;

        if(thisFormat == thatFormat)
        {
            return
                getPackage().equals(that.getPackage()) &&
                name.equals(that.name);
        }

        // SOURCE is always passed first, so equals stays symmetric whichever side is SOURCE.
        if(thisFormat == SOURCE) return equalsSource(this, that);
        if(thatFormat == SOURCE) return equalsSource(that, this);

        // Packages must be equal, and names may differ only where both sides hold their own
        // separator.
        return
            getPackage().equals(that.getPackage()) &&
            matches(
                name, thisFormat.getTypeSeparator(),
                that.name, thatFormat.getTypeSeparator()
                );
    }

    /**
     * Decides equality when one side is in SOURCE form, whose package and type name may be split
     * at a different dot than the other side's. For example, package "a.b.C" with type "D" equals
     * package "a.b" with type "C.D": the extra package tail must match the head of the other name.
     */
    private static boolean equalsSource(TypeName source, TypeName other)
    {
        String s1 = source.getPackage().getSourceName();
        String x1 = other.getPackage().getSourceName();
        String s2 = source.name;
        String x2 = other.name;

        int s1size = s1.length();
        int s2size = s2.length();
        int x1size = x1.length();
        int x2size = x2.length();

        char sf = '.';
        char xf = other.format.getTypeSeparator();

        // When the other package is at least as long, no split shift is handled, and the package
        // text must match exactly.
        if(x1size >= s1size) return x1.equals(s1) && matches(s2, sf, x2, xf);

        // A shifted split keeps the total length, since the dot that ends the package takes the
        // place of a nested separator. In the example, 5 + 1 = 3 + 3.
        if(x1size + x2size != s1size + s2size) return false;

        // check tail separator

        if(s1.charAt(x1size) != '.') return false;

        // The index in the other name where the shifted dot should sit. In the example, 5 - 3 - 1
        // = 1.
        int x2mark = s1size - x1size - 1;

        char c = x2.charAt(x2mark);

        // At that index either a dot or the other format's own separator is accepted.
        if(c != '.' && c != xf) return false;

        // check packages

        if(!s1.regionMatches(0, x1, 0, x1size)) return false;
        if(!regionMatches(s1, x1size + 1, sf, x2, 0, xf, x2mark)) return false;

        // check remainders

        if(!regionMatches(s2, 0, sf, x2, x2mark + 1, xf, s2size)) return false;

        return true;
    }

    private static boolean matches(String s1, char f1, String s2, char f2)
    {
        int length = s1.length();

        if(length != s2.length()) return false;

        for(int i = 0 ; i < length ; i++)
        {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(i);

            if(c1 != c2 && (c1 != f1 || c2 != f2)) return false;
        }

        return true;
    }

    private static boolean regionMatches(String r1, int i1, char f1, String r2, int i2, char f2, int length)
    {
        for(int i = 0 ; i < length ; i++)
        {
            char c1 = r1.charAt(i1 + i);
            char c2 = r2.charAt(i2 + i);

            if(c1 != c2 && (c1 != f1 || c2 != f2)) return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Zero means not yet computed, so a name whose hash is truly 0 recomputes each time.
        // Concurrent callers may each compute it, and they store the same value.
        int h = hash;

        if(h != 0) return h;

        // The package hash is mixed in before the name characters.
        h = 31 * getPackage().hashCode() + '$';

        int s, length = name.length();

        switch(format)
        {
            case BINARY :
                for(s = 0; s < length; s++) h = 31 * h + name.charAt(s);
                break;

            default :
                for(s = 0; s < length; s++)
                {
                    char c = name.charAt(s);
                    // Mapping '.' to '$' makes "Map.Entry" and "Map$Entry" hash alike when their
                    // packages do. This matches equals treating the separators as equal.
                    if(c == '.') c = '$';

                    h = 31 * h + c;
                }
                break;
        }

        hash = h;

        return h;
    }
}
