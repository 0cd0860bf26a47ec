package oracle.javatools.exports;

/**
 * Enumeration of symbol export levels.
 */
public enum Access {
    /**
     * The strongest export level, exported means a symbol is part of the exported API.
     */
    EXPORTED("exported"),
    /**
     * The middle export level.
     */
    RESTRICTED("restricted"),
    /**
     * The weakest export level.
     */
    CONCEALED("concealed");

    /**
     * Fixed lower-case text for each constant. valueOfIgnoreCase matches against it and toString
     * returns it.
     */
    private String lowerCase;

    Access(String lowerCase) {
        this.lowerCase = lowerCase;
    }

    /**
     * Get the Access instance associated with the specified string, ignoring case.
     * @param string The string associated with an Access constant in some case permutation.
     * @return The Access instance associated with the specified string, ignoring case, or null if the string
     *         is null or "null" (ignoring case).
     * @throws IllegalArgumentException If the string does not match an Access constant, ignoring case
     */
    public static Access valueOfIgnoreCase(String string) throws IllegalArgumentException {
        // A null reference and the literal text "null" in any case both give null rather than an
        // exception.
        if(string == null || "null".equalsIgnoreCase(string))
            return null;
        Access[] constants = Access.class.getEnumConstants();
        for(Access constant : constants) {
            // The match ignores case, so "Exported", "EXPORTED" and "exported" all give EXPORTED.
            // Surrounding spaces are not trimmed, so " exported" fails to match.
            if(constant.lowerCase.equalsIgnoreCase(string))
                return constant;
        }
        // Reached only when no constant matched. The message lists every input that is accepted.
        throw new IllegalArgumentException("expected \"exported\", \"restricted\", \"concealed\", \"null\", or null (ignoring case): actual \"" + string + '\"');
    }

    /**
     * Return true if the export level is {@link Access#EXPORTED}.
     * @return True if the export level is {@link Access#EXPORTED}.
     */
    public boolean isExported() {
        return this == EXPORTED;
    }

    /**
     * Return true if the export level is {@link Access#RESTRICTED}.
     * @return True if the export level is {@link Access#RESTRICTED}.
     */
    public boolean isRestricted() {
        return this == RESTRICTED;
    }

    /**
     * Return true if the export level is {@link Access#CONCEALED}.
     * @return True if the export level is {@link Access#CONCEALED}.
     */
    public boolean isConcealed() {
        return this == CONCEALED;
    }

    /**
     * Return true if the export level is {@link Access#EXPORTED} or {@link Access#RESTRICTED}.
     * @return True if the export level is {@link Access#EXPORTED} or {@link Access#RESTRICTED}.
     */
    public boolean isExportedOrRestricted() {
        // With exactly three constants, "not CONCEALED" is the same as "EXPORTED or RESTRICTED". A
        // fourth constant would change this.
        return this != CONCEALED;
    }

    /**
     * Return true if the export level is {@link Access#CONCEALED} or {@link Access#RESTRICTED}.
     * @return True if the export level is {@link Access#CONCEALED} or {@link Access#RESTRICTED}.
     */
    public boolean isConcealedOrRestricted() {
        // With exactly three constants, "not EXPORTED" is the same as "CONCEALED or RESTRICTED".
        return this != EXPORTED;
    }

    /**
     * Return the export level in upper case.
     * @return The export level in upper case.
     */
    public String toUpperCase() {
        // name() is the constant's identifier, which is already upper case.
        return name();
    }

    /**
     * Return the export level in lower case.
     * @return The export level in lower case.
     */
    public String toLowerCase() {
        return lowerCase;
    }

    /**
     * {@inheritDoc}
     * @return The export level in lower case.
     */
    @Override
    public String toString() {
        // Because this is lower case, valueOfIgnoreCase(toString()) gives back this same constant.
        return toLowerCase();
    }

    //
    // null-friendly utility methods
    //

    /**
     * Return true if the specified export level is {@link Access#EXPORTED}, and false if
     * the specified export level is null or not {@link Access#EXPORTED}.
     * @param access The export level.
     * @return True if the specified export level is {@link Access#EXPORTED}.
     */
    public static boolean isExported(Access access) {
        return access != null && access.isExported();
    }

    /**
     * Return true if the specified export level is {@link Access#RESTRICTED}, and false if
     * the specified export level is null or not {@link Access#RESTRICTED}.
     * @param access The export level.
     * @return True if the specified export level is {@link Access#RESTRICTED}.
     */
    public static boolean isRestricted(Access access) {
        return access != null && access.isRestricted();
    }

    /**
     * Return true if the specified export level is {@link Access#CONCEALED}, and false if
     * the specified export level is null or not {@link Access#CONCEALED}.
     * @param access The export level.
     * @return True if the specified export level is {@link Access#CONCEALED}.
     */
    public static boolean isConcealed(Access access) {
        return access != null && access.isConcealed();
    }

    /**
     * Return true if the specified export level is {@link Access#EXPORTED} or {@link Access#RESTRICTED},
     * and false if the specified export level is null or {@link Access#CONCEALED}.
     * @param access The export level.
     * @return True if the specified export level is {@link Access#EXPORTED} or {@link Access#RESTRICTED}.
     */
    public static boolean isExportedOrRestricted(Access access) {
        return access != null && access.isExportedOrRestricted();
    }

    /**
     * Return true if the specified export level is null or {@link Access#EXPORTED},
     * and false if the specified export level is not null or {@link Access#EXPORTED}.
     * @param access The export level.
     * @return True if the specified export level is null or {@link Access#EXPORTED}.
     */
    public static boolean isExportedOrNull(Access access) {
        // Here null counts as a match, unlike isExported(Access), which returns false for null.
        return access == null || access.isExported();
    }

    /**
     * Return true if the specified export level is {@link Access#CONCEALED} or {@link Access#RESTRICTED},
     * and false if the specified export level is null or {@link Access#EXPORTED}.
     * @param access The export level.
     * @return True if the specified export level is {@link Access#CONCEALED} or {@link Access#RESTRICTED}.
     */
    public static boolean isConcealedOrRestricted(Access access) {
        return access != null && access.isConcealedOrRestricted();
    }

    /**
     * Return true if the specified export level is null or {@link Access#CONCEALED},
     * and false if the specified export level is not null or {@link Access#CONCEALED}.
     * @param access The export level.
     * @return True if the specified export level is null or {@link Access#CONCEALED}.
     */
    public static boolean isConcealedOrNull(Access access) {
        // Here null counts as a match, unlike isConcealed(Access), which returns false for null.
        return access == null || access.isConcealed();
    }


    //
    // comparison/manipulation utility methods
    //

    /**
     * Return the ordinal of the specified export level, treating null as least exported.
     * @param access The export level.
     * @return The ordinal of the export level, or {@link Integer#MAX_VALUE} if it is null.
     */
    public static int ordinal(Access access) {
        // Declaration order is the hierarchy from most exported to least: EXPORTED is 0,
        // RESTRICTED 1, CONCEALED 2. Null maps to Integer.MAX_VALUE, so it ranks below CONCEALED.
        // Reordering the constants changes every comparison below.
        return access != null ? access.ordinal() : Integer.MAX_VALUE;
    }

    /**
     * Return true if the left export level is more exported than the right export level.
     * The following hierarchy is used when determining the relationship, from most exported
     * to least exported: {@link Access#EXPORTED}, {@link Access#RESTRICTED}, 
     * {@link Access#CONCEALED}.
     * @param left The left export level.
     * @param right The right export level.
     * @return True if the left export level is more exported than the right export level.
     */
    public static boolean isMoreExported(Access left, Access right) {
        // Null counts as least exported. isMoreExported(CONCEALED, null) is true, and a null left
        // side never gives true.
        return ordinal(left) < ordinal(right);
    }

    /**
     * Return true if the left export level is more concealed than the right export level.
     * The following hierarchy is used when determining the relationship, from most exported
     * to least exported: {@link Access#EXPORTED}, {@link Access#RESTRICTED}, 
     * {@link Access#CONCEALED}.
     * @param left The left export level.
     * @param right The right export level.
     * @return True if the left export level is more concealed than the right export level.
     */
    public static boolean isMoreConcealed(Access left, Access right) {
        // isMoreConcealed(null, EXPORTED) is true. Equal levels, including two nulls, give false.
        return ordinal(left) > ordinal(right);
    }

    /**
     * Return the more exported of the two export levels. The following hierarchy is used 
     * when determining the relationship, from most exported to least exported: 
     * {@link Access#EXPORTED}, {@link Access#RESTRICTED}, {@link Access#CONCEALED}.
     * @param left The left export level.
     * @param right The right export level.
     * @return The more exported of the two export levels.
     */
    public static Access mostExported(Access left, Access right) {
        // On a tie the right argument is returned. Null loses to any level, so mostExported(null,
        // CONCEALED) is CONCEALED.
        return ordinal(left) < ordinal(right) ? left : right;
    }

    /**
     * Return the more concealed of the two export levels. The following hierarchy is used 
     * when determining the relationship, from most exported to least exported: 
     * {@link Access#EXPORTED}, {@link Access#RESTRICTED}, {@link Access#CONCEALED}.
     * @param left The left export level.
     * @param right The right export level.
     * @return The more concealed of the two export levels.
     */
    public static Access mostConcealed(Access left, Access right) {
        // On a tie the left argument is returned. Null wins, so mostConcealed(null, EXPORTED) is
        // null.
        return ordinal(left) < ordinal(right) ? right : left;
    }

    /**
     * Return the most exported of the specified export levels. The following hierarchy is used 
     * when determining the relationship, from most exported to least exported: 
     * {@link Access#EXPORTED}, {@link Access#RESTRICTED}, {@link Access#CONCEALED}.
     * @param levels The export levels.
     * @return The most exported of the specified export levels.
     * @throws ArrayIndexOutOfBoundsException If no export levels are specified
     */
    public static Access mostExported(Access... levels) {
        // An empty array throws ArrayIndexOutOfBoundsException here, and a null array throws
        // NullPointerException.
        Access most = levels[0];
        int mostOrdinal = ordinal(most);
        for(int i = 1; i < levels.length; ++i) {
            Access next = levels[i];
            int nextOrdinal = ordinal(next);
            // Strict less-than keeps the first of equally ranked levels. Example: (RESTRICTED,
            // null, EXPORTED) gives EXPORTED, and an array of only nulls gives null.
            if(nextOrdinal < mostOrdinal) {
                mostOrdinal = nextOrdinal;
                most = next;
            }
        }
        return most;
    }

    /**
     * Return the most concealed of the specified export levels. The following hierarchy is used 
     * when determining the relationship, from most exported to least exported: 
     * {@link Access#EXPORTED}, {@link Access#RESTRICTED}, {@link Access#CONCEALED}.
     * @param levels The export levels.
     * @return The most concealed of the specified export levels.
     * @throws ArrayIndexOutOfBoundsException If no export levels are specified
     */
    public static Access mostConcealed(Access... levels) {
        Access most = levels[0];
        int mostOrdinal = ordinal(most);
        for(int i = 1; i < levels.length; ++i) {
            Access next = levels[i];
            int nextOrdinal = ordinal(next);
            // Strict greater-than keeps the first of equal levels. Any null in the array makes the
            // result null, because null ranks as Integer.MAX_VALUE.
            if(nextOrdinal > mostOrdinal) {
                mostOrdinal = nextOrdinal;
                most = next;
            }
        }
        return most;
    }

    /**
     * Compare two export levels.
     * <p>The export levels are compared using the following hierarchy, from most exported
     * to least exported: {@link Access#EXPORTED}, {@link Access#RESTRICTED},
     * {@link Access#CONCEALED}, null.
     * @param left The left Access instance.
     * @param right The right Access instance.
     * @return Negative if the left export level is more exported than the right export level,
     *         zero if the left export level is identical to the right export level, and
     *         positive if the left export level is less exported than the right export level.
     * @see Integer#compare(int, int)
     */
    public static int compare(Access left, Access right) {
        // Integer.compare avoids the overflow that a subtraction would hit with the
        // Integer.MAX_VALUE used for null. Example: compare(EXPORTED, null) is negative.
        return Integer.compare(ordinal(left), ordinal(right));
    }
}
