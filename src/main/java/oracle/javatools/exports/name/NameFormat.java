package oracle.javatools.exports.name;

/**
 * Enumeration of ways of representing class and member names as Strings.
 */
public enum NameFormat {
    /**
     * Formats names using '/' as the level separator and '.' as the package and type separator. The default package
     * is separated, and constructors are separated. Note that hybrid names occur in exception messages.
     *
     * @see TypeName#getHybridName()
     */
    HYBRID('/', '.', '.', true, true),

    /**
     * Formats names using '/' as the level and package separator and '$' as the type separator. Constructors are
     * separated.
     *
     * @see TypeName#getBinaryName()
     */
    BINARY('/', '/', '$', false, true),

    /**
     * Formats names using '.' as the level, package and type separator.
     *
     * @see TypeName#getSourceName()
     */
    SOURCE('.', '.', '.', false, false);

    private final char levelSeparator;
    private final char packageSeparator;
    private final char typeSeparator;
    /**
     * Only HYBRID sets this, matching PackageName.appendQualifiedHybridNamePrefix, which appends
     * '/' even for the default package.
     */
    private final boolean separateDefaultPackage;
    private final boolean separateConstructor;


    /**
     * Arguments are in field order: level, package and type separators, then the two flags. For
     * example, a nested type Entry in java.util.Map is "java/util/Map$Entry" in BINARY and
     * "java.util.Map.Entry" in SOURCE.
     */
    private NameFormat(char levelSeparator, char packageSeparator, char typeSeparator, boolean separateDefaultPackage, boolean separateConstructor) {
        this.levelSeparator = levelSeparator;
        this.packageSeparator = packageSeparator;
        this.typeSeparator = typeSeparator;
        this.separateDefaultPackage = separateDefaultPackage;
        this.separateConstructor = separateConstructor;
    }

    /** Gets the character used to separate levels of a name, either '/' or '.'. */
    public char getLevelSeparator() {
        return levelSeparator;
    }


    /** Gets the character used to separate elements of the package name, either '/' or '.'. */
    public char getPackageSeparator() {return packageSeparator;}

    /** Gets the character used to separate top-level types from contained names, either '$' or '.'. */
    public char getTypeSeparator() {
        return typeSeparator;
    }

    /**
     * Indicates whether the default package requires a separator. This is true for HYBRID format; false otherwise.
     */
    public boolean isSeparateDefaultPackage() {return separateDefaultPackage;}

    /** Indicates whether constructors are separated. This is true for HYBRID and BINARY format; false otherwise. */
    public boolean isSeparateConstructor() {return separateConstructor;}
}
