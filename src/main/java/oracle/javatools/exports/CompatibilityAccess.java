package oracle.javatools.exports;

/**
 * Defines constants for the access level of an export.  The more
 * restrictive ordering of the access levels is:
 *<ul>
 *<li>{@link #EXPORTED} - compatibility promised</li>
 *<li>{@link #RESTRICTED} - compatibility after discussion</li>
 *<li>{@link #CONCEALED} - no compatibility assumed</li>
 *</ul>
 *<p>The static methods provide NullPointerException safety.</p>
 */
public enum CompatibilityAccess
{
  /**
   * Exported - compatibility promised.
   */
  EXPORTED("exported"),

  /**
   * Restricted - compatibility after discussion.
   */
  RESTRICTED("restricted"),

  /**
   * Concealed - no compatibility assumed.
   */
  CONCEALED("concealed");

  /**
   * The lower-case form of this constant.
   */
  private final String lowerCase;

  /**
   * Creates an instance of this enum.
   *
   * @param   lower     The lower-case form of this constant.
   */
  private CompatibilityAccess(String lower)
  {
    lowerCase = lower;
  }

  /**
   * Returns the access with the specified name in any case.  null or
   * "null" (ignoring case) return null.  Any other string must specify
   * one of "exported", "restricted", or "concealed" ignoring case.
   * Otherwise, throws an IllegalArgumentException.
   *
   * <p>This method is safe to call with a null string.</p>
   *
   * @param       access    The name of the access to convert.
   *
   * @exception   IllegalArgumentException  access is not a recognized name.
   *
   * @return      null or a constant of this enum.
   */
  public static CompatibilityAccess valueOfIgnoreCase(String access)
    throws IllegalArgumentException
  {
    // Both null and the text "null" map to null, so toString(null, "null") output reads back as
    // null.
    if ((access == null) || "null".equalsIgnoreCase(access)) return null;

    // Matching uses the lower-case form, not name(), but equalsIgnoreCase makes "EXPORTED",
    // "Exported" and "exported" all match. An empty string matches nothing and falls through to
    // the exception.
    for (CompatibilityAccess value :
           CompatibilityAccess.class.getEnumConstants())
    {
      if (value.lowerCase.equalsIgnoreCase(access)) return value;
    }

    throw new IllegalArgumentException(
      "expected \"exported\", \"restricted\", \"concealed\", \"null\", " +
      "or null (ignoring case): actual \"" + access + "\"");
  }

  /**
   * Returns true if this is {@link #EXPORTED}; false otherwise.
   *
   * @return    True if this is <code>EXPORTED</code>; false otherwise.
   */
  public boolean isExported()
  {
    return (this == EXPORTED);
  }

  /**
   * Returns true if this is {@link #RESTRICTED}; false otherwise.
   *
   * @return    True if this is <code>RESTRICTED</code>; false otherwise.
   */
  public boolean isRestricted()
  {
    return (this == RESTRICTED);
  }

  /**
   * Returns true if this is {@link #CONCEALED}; false otherwise.
   *
   * @return    True if this is <code>CONCEALED</code>; false otherwise.
   */
  public boolean isConcealed()
  {
    return (this == CONCEALED);
  }

  /**
   * Returns true if this is {@link #EXPORTED} or {@link #RESTRICTED}; false
   * otherwise.
   *
   * @return    True if this is <code>EXPORTED</code> or
   *            <code>RESTRICTED</code>; false otherwise.
   */
  public boolean isExportedOrRestricted()
  {
    // With exactly three constants, anything but CONCEALED is EXPORTED or RESTRICTED.
    return (this != CONCEALED);
  }

  /**
   * Returns true if this is {@link #CONCEALED} or {@link #RESTRICTED}; false
   * otherwise.
   *
   * @return    True if this is <code>CONCEALED</code> or
   *            <code>RESTRICTED</code>; false otherwise.
   */
  public boolean isConcealedOrRestricted()
  {
    // With exactly three constants, anything but EXPORTED is CONCEALED or RESTRICTED.
    return (this != EXPORTED);
  }

  /**
   * Returns true if this is more exported than access.
   *
   * @param       access    Another access.
   *
   * @return      True if this is less restrictive than access; false otherwise.
   */
  public boolean isMoreExportedThan(CompatibilityAccess access)
  {
    return isMoreExported(this, access);
  }

  /**
   * Returns true if this is more concealed than access.
   *
   * @param       access    Another access.
   *
   * @return      True if this is more restrictive than access; false otherwise.
   */
  public boolean isMoreConcealedThan(CompatibilityAccess access)
  {
    return isMoreConcealed(this, access);
  }

  /**
   * Returns the access that is more exported - this or that.  This never
   * returns null.
   *
   * @param       that      The access to compare to this.
   *
   * @return      This or that.
   */
  public CompatibilityAccess mostExported(CompatibilityAccess that)
  {
    // This is never null because null ranks after every constant. For example,
    // mostExported(RESTRICTED, null) compares 1 with Integer.MAX_VALUE and returns RESTRICTED.
    return mostExported(this, that);
  }

  /**
   * Returns the access that is more concealed - this or that.  Returns
   * null if that is null.
   *
   * @param       that      The access to compare to this.
   *
   * @return      This or that.
   */
  public CompatibilityAccess mostConcealed(CompatibilityAccess that)
  {
    // A null that wins here because ordinal(null) is Integer.MAX_VALUE, above any constant.
    return mostConcealed(this, that);
  }

  /**
   * Returns this access's name in upper case.
   *
   * @return    This enum's name.
   */
  public String toUpperCase()
  {
    return name();
  }

  /**
   * Returns this access's name in lower case.
   *
   * @return    This enum in lower case.
   */
  public String toLowerCase()
  {
    return lowerCase;
  }

  /**
   * Returns this access's name in lower case.
   *
   * @return    This enum in lower case.
   */
  @Override
  public String toString()
  {
    // Lower-case output reads back through valueOfIgnoreCase.
    return toLowerCase();
  }

  /**
   * Returns true if access is non-null and {@link #isExported()}
   * returns true.
   *
   * <p>This method is safe to call with a null parameter.</p>
   *
   * @param       access    The access to examine.
   *
   * @return      True if access is non-null and is {@link #EXPORTED}.
   */
  public static boolean isExported(CompatibilityAccess access)
  {
    return ((access != null) && access.isExported());
  }

  /**
   * Returns true if access is non-null and {@link #isRestricted()}
   * returns true.
   *
   * <p>This method is safe to call with a null parameter.</p>
   *
   * @param       access    The access to examine.
   *
   * @return      True if access is non-null and is {@link #RESTRICTED}.
   */
  public static boolean isRestricted(CompatibilityAccess access)
  {
    return ((access != null) && access.isRestricted());
  }

  /**
   * Returns true if access is non-null and {@link #isConcealed()}
   * returns true.
   *
   * <p>This method is safe to call with a null parameter.</p>
   *
   * @param       access    The access to examine.
   *
   * @return      True if access is non-null and is {@link #CONCEALED}.
   */
  public static boolean isConcealed(CompatibilityAccess access)
  {
    return ((access != null) && access.isConcealed());
  }

  /**
   * Returns true if access is non-null and
   * {@link #isExportedOrRestricted()} returns true.
   *
   * <p>This method is safe to call with a null parameter.</p>
   *
   * @param       access    The access to examine.
   *
   * @return      True if access is non-null and is
   *              {@link #EXPORTED} or {@link #RESTRICTED}.
   */
  public static boolean isExportedOrRestricted(CompatibilityAccess access)
  {
    return ((access != null) && access.isExportedOrRestricted());
  }

  /**
   * Returns true if access is null or {@link #isExported()}
   * returns true.
   *
   * <p>This method is safe to call with a null parameter.</p>
   *
   * @param       access    The access to examine.
   *
   * @return      True if access is null or {@link #EXPORTED}.
   */
  public static boolean isExportedOrNull(CompatibilityAccess access)
  {
    return ((access == null) || access.isExported());
  }

  /**
   * Returns true if access is non-null and
   * {@link #isConcealedOrRestricted()} returns true.
   *
   * <p>This method is safe to call with a null parameter.</p>
   *
   * @param       access    The access to examine.
   *
   * @return      True if access is non-null and is
   *              {@link #CONCEALED} or {@link #RESTRICTED}.
   */
  public static boolean isConcealedOrRestricted(CompatibilityAccess access)
  {
    return ((access != null) && access.isConcealedOrRestricted());
  }

  /**
   * Returns true if access is null or {@link #isConcealed()}
   * returns true.
   *
   * <p>This method is safe to call with a null parameter.</p>
   *
   * @param       access    The access to examine.
   *
   * @return      True if access is null or {@link #CONCEALED}.
   */
  public static boolean isConcealedOrNull(CompatibilityAccess access)
  {
    return ((access == null) || access.isConcealed());
  }

  /**
   * Returns access.ordinal() or Integer.MAX_VALUE if access is null.
   *
   * @param       access    The access to examine.
   *
   * @return      access.ordinal() or Integer.MAX_VALUE if access is null.
   */
  public static int ordinal(CompatibilityAccess access)
  {
    // Integer.MAX_VALUE puts null after CONCEALED (2) in every ordinal comparison, so null counts
    // as the most concealed. All orderings in this enum depend on the declaration order EXPORTED,
    // RESTRICTED, CONCEALED.
    return ((access != null) ? access.ordinal() : Integer.MAX_VALUE);
  }

  /**
   * Returns the constant of this enum corresponding to the specified
   * ordinal.  Returns null for any ordinal value other than {@link #EXPORTED}
   * (0), {@link #RESTRICTED} (1), or {@link #CONCEALED} (2).
   *
   * @param       ordinal   An ordinal.
   *
   * @return      The constant of this enum corresponding to ordinal or null.
   */
  public static CompatibilityAccess enumeral(int ordinal)
  {
    // These cases must follow the declaration order. Negative values, values of 3 or more, and
    // ordinal(null) (Integer.MAX_VALUE) all give null.
    switch (ordinal)
    {
      case  0: return EXPORTED;
      case  1: return RESTRICTED;
      case  2: return CONCEALED;
      default: return null;
    }
  }

  /**
   * Returns true if left is strictly less restrictive than right.
   * null is treated as more concealed than any non-null access.
   *
   * @param       left      An access.
   * @param       right     Another access.
   *
   * @return      True if left &lt; right.
   */
  public static boolean isMoreExported(CompatibilityAccess left,
                                       CompatibilityAccess right)
  {
    // Two nulls compare equal, so the result is false. A constant against null is true, e.g. 2 <
    // Integer.MAX_VALUE.
    return (ordinal(left) < ordinal(right));
  }

  /**
   * Returns true if left is strictly more restrictive than right.
   * null is treated as more concealed than any non-null access.
   *
   * @param       left      An access.
   * @param       right     Another access.
   *
   * @return      True if left &gt; right.
   */
  public static boolean isMoreConcealed(CompatibilityAccess left,
                                        CompatibilityAccess right)
  {
    return (ordinal(left) > ordinal(right));
  }

  /**
   * Returns left if it is less restrictive than right - right otherwise.
   *
   * @param       left      An access.
   * @param       right     Another access.
   *
   * @return      Left or right.
   */
  public static CompatibilityAccess mostExported(CompatibilityAccess left,
                                                 CompatibilityAccess right)
  {
    // Equal ordinals, including two nulls, return right.
    return (ordinal(left) < ordinal(right)) ? left : right;
  }

  /**
   * Returns left if it is more restrictive than right - right otherwise.
   *
   * @param       left      An access.
   * @param       right     Another access.
   *
   * @return      Left or right.
   */
  public static CompatibilityAccess mostConcealed(CompatibilityAccess left,
                                                  CompatibilityAccess right)
  {
    // Equal ordinals return left. A null on either side wins as the most concealed.
    return (ordinal(left) < ordinal(right)) ? right : left;
  }

  /**
   * Returns the most exported access in values.
   *
   * @param       values    Non-null, non-empty values.
   *
   * @return      The most exported access in values.
   */
  public static CompatibilityAccess mostExported(CompatibilityAccess... values)
  {
    // An empty array throws ArrayIndexOutOfBoundsException here and a null array throws
    // NullPointerException. Null elements are allowed and rank as most concealed.
    CompatibilityAccess exported = values[0];
    int ordinal = ordinal(exported);

    for (int index = 1; index < values.length; index++)
    {
      CompatibilityAccess value = values[index];
      int valueOrdinal = ordinal(value);

      // The strict comparison keeps the first of equal entries. A null never replaces a constant.
      if (valueOrdinal < ordinal)
      {
        ordinal = valueOrdinal;
        exported = value;
      }
    }

    return exported;
  }

  /**
   * Returns the most concealed access in values.
   *
   * @param       values    Non-null, non-empty values.
   *
   * @return      The most concealed access in values.
   */
  public static CompatibilityAccess mostConcealed(CompatibilityAccess... values)
  {
    CompatibilityAccess concealed = values[0];
    int ordinal = ordinal(concealed);

    for (int index = 1; index < values.length; index++)
    {
      CompatibilityAccess value = values[index];
      int valueOrdinal = ordinal(value);

      // The strict comparison keeps the first of equal entries. Once a null is held, nothing can
      // exceed Integer.MAX_VALUE, so the result stays null.
      if (valueOrdinal > ordinal)
      {
        ordinal = valueOrdinal;
        concealed = value;
      }
    }

    return concealed;
  }

  /**
   * Returns negative if left is less restrictive than right, 0 if
   * they are the same, and positive if left is more restrictive
   * than right.
   *
   * <p>This method is safe to call with null parameters.</p>
   *
   * @param       left      An access.
   * @param       right     Another access.
   *
   * @return      Negative, 0 or positive.
   */
  public static int compare(CompatibilityAccess left, CompatibilityAccess right)
  {
    // Two nulls give 0. A null against any constant is positive, e.g. compare(null, CONCEALED)
    // compares Integer.MAX_VALUE with 2.
    return Integer.compare(ordinal(left), ordinal(right));
  }

  /**
   * Returns access.toUpperCase() or "null" if access is null.
   *
   * @param       access    The access to convert.
   *
   * @return      access.toUpperCase() or "null" if access is null.
   */
  public static String toUpperCase(CompatibilityAccess access)
  {
    return toUpperCase(access, "null");
  }

  /**
   * Returns access.toLowerCase() or "null" if access is null.
   *
   * @param       access    The access to convert.
   *
   * @return      access.toLowerCase() or "null" if access is null.
   */
  public static String toLowerCase(CompatibilityAccess access)
  {
    return toLowerCase(access, "null");
  }

  /**
   * Returns access.toString() or "null" if access is null.
   *
   * @param       access    The access to convert.
   *
   * @return      access.toString() or "null" if access is null.
   */
  public static String toString(CompatibilityAccess access)
  {
    return toString(access, "null");
  }

  /**
   * Returns access.toUpperCase() or nullAccess if access is null.
   *
   * @param       access      The access to convert.
   * @param       nullAccess  The access if access is null.
   *
   * @return      access.toUpperCase() or nullAccess if access is null.
   */
  public static String toUpperCase(CompatibilityAccess access,
                                   String nullAccess)
  {
    return ((access != null) ? access.toUpperCase() : nullAccess);
  }

  /**
   * Returns access.toLowerCase() or nullAccess if access is null.
   *
   * @param       access      The access to convert.
   * @param       nullAccess  The access if access is null.
   *
   * @return      access.toLowerCase() or nullAccess if access is null.
   */
  public static String toLowerCase(CompatibilityAccess access,
                                   String nullAccess)
  {
    return ((access != null) ? access.toLowerCase() : nullAccess);
  }

  /**
   * Returns access.toString() or nullAccess if access is null.
   *
   * @param       access      The access to convert.
   * @param       nullAccess  The access if access is null.
   *
   * @return      access.toString() or nullAccess if access is null.
   */
  public static String toString(CompatibilityAccess access,
                                String nullAccess)
  {
    return ((access != null) ? access.toString() : nullAccess);
  }
}
