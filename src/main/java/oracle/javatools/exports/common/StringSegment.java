package oracle.javatools.exports.common;

/**
 * This class represents a segment of a string.
 */
public interface StringSegment {

  //--------------------------------------------------------------------------
  // Public Methods
  //--------------------------------------------------------------------------
  
  /**
   * Get the number of characters in this segment.
   * 
   * @return The length of this segment.
   */
  public int getLength();
  
  /**
   * Get a character from this segment. This method will throw an array bounds
   * exception if <code>index</code> is not in the range of 0 to 
   * <code>getLength() - 1</code> (inclusive).
   * 
   * @param index The index of the character to get.
   * @return The character.
   */
  public char charAt(int index);
  
  /**
   * Get an indication of whether a character is white space.
   * 
   * @param index The index of the character to test.
   * @return <code>true</code> if and only if the character is white space.
   */
  public boolean isWhitespace(int index);
  
  /**
   * Get the index of the first occurence of a character within this segment.
   * 
   * @param value The character.
   * @return The offset at which the character occurs or -1 if it does not
   * occur within the segment.
   */
  public int indexOf(char value);

  /**
   * Get the index of the first occurence of a character within this segment
   * starting at a specified position.
   * 
   * @param value The character.
   * @param start The starting position at which to start the search in the
   * range of 0 to <code>getLength()</code> exclusive. This value is truncated
   * to the nearest end point. For example, if <code>start</code> is less than
   * zero, then it is assumed that it is zero instead.
   * @return The offset at which the character occurs or -1 if none is found.
   */
  public int indexOf(char value, int start);

  /**
   * Get the index of the last occurence of a character within this segment.
   * 
   * @param value The character.
   * @return The offset at which the character occurs or -1 if it does not
   * occur within the segment.
   */
  public int lastIndexOf(char value);

  /**
   * Get the index of the last occurence of a character within this segment
   * starting at a specified position.
   * 
   * @param value The character.
   * @param start The starting position at which to start the search in the
   * range of 0 to <code>getLength()</code> exclusive. This value is truncated
   * to the nearest end point. For example, if <code>start</code> is less than
   * zero, then it is assumed that it is zero instead.
   * @return The offset at which the character occurs or -1 if none is found.
   */
  public int lastIndexOf(char value, int start);

  /**
   * Get an indication of whether the text in this segment matches the specified
   * string.
   * 
   * @param string The string to match.
   * @return <code>true</code> if and only if the text of this segment matches
   * the string.
   */
  public boolean matches(String string);

  /**
   * Get an indication of whether the text in this segment matches any of the
   * specified strings.
   * 
   * @param strings The strings for comparison.
   * @return <code>true</code> if and only if the text of this segment matches
   * one of the strings.
   */
  public boolean matches(String... strings);

  /**
   * Get an indication of whether the text in this segment matches the specified
   * string within a designated range of characters.
   * 
   * @param string The string to match.
   * @param start The starting index of the range in the string.
   * @param end The ending index of the range in the string.
   * @return <code>true</code> if and only if the text of this segment matches
   * the string characters in the range of <code>start</code> to <code>end</code>
   * (inclusive).
   */
  public boolean matches(String string, int start, int end);
    
  /**
   * Get an indication of whether the text in this segment matches the specified
   * string. Case sensitivity is ignored.
   * 
   * @param string The string to match.
   * @return <code>true</code> if and only if the text of this segment matches
   * the string.
   */
  public boolean matchesIgnoreCase(String string);

  /**
   * Get an indication of whether the text in this segment matches any of the
   * specified strings. Case sensitivity is ignored.
   * 
   * @param strings The strings for comparison.
   * @return <code>true</code> if and only if the text of this segment matches
   * one of the strings.
   */
  public boolean matchesIgnoreCase(String... strings);

  /**
   * Get an indication of whether the text in this segment matches the specified
   * string within a designated range of characters. Case sensitivity is ignored.
   * 
   * @param string The string to match.
   * @param start The starting index of the range in the string.
   * @param end The ending index of the range in the string.
   * @return <code>true</code> if and only if the text of this segment matches
   * the string characters in the range of <code>start</code> to <code>end</code>
   * (inclusive).
   */
  public boolean matchesIgnoreCase(String string, int start, int end);
    
  /**
   * Get an indication of whether the text in this segment starts with the
   * specified prefix.
   * 
   * @param prefix The prefix to match.
   * @return <code>true</code> if and only if the text of this segment starts
   * with the prefix.
   */
  public boolean startsWith(String prefix);

  /**
   * Get an indication of whether the text in this segment ends with the
   * specified suffix.
   * 
   * @param suffix The suffix to match.
   * @return <code>true</code> if and only if the text of this segment ends
   * with the suffix.
   */
  public boolean endsWith(String suffix);

  /**
   * Get an indication of whether this is the sentinel value that is
   * returned when parsing runs out of bounds.
   */
  public boolean isSentinel();
  
  /**
   * Get the text of this segment.
   * 
   * @return The text.
   */
  public String toString();

  /**
   * Get a substring of the text of this segment.
   * 
   * @param start The starting offset, inclusive, of the range of characters to
   * retrieve.
   * @return The text within the segment between the designated characters.
   */
  public String toString(int start);

  /**
   * Get a substring of the text of this segment.
   * 
   * @param start The starting offset, inclusive, of the range of characters to
   * retrieve.
   * @param end The ending offset, inclusive, of the range of characters to
   * retrieve.
   * @return The text within the segment between the designated characters.
   */
  public String toString(int start, int end);

  /**
   * Get an integer identified by the text of this segment.
   * 
   * @return The integer value identified by this segment.
   * @throws NumberFormatException If the text could not be interpreted as an
   * integer.
   */
  public int toInteger();

  /**
   * Get an integer identified by the text of this segment.
   * 
   * @param radix The radix, usually 8, 10 or 16, for the derived number.
   * @return The integer value identified by this segment.
   * @throws NumberFormatException If the text could not be interpreted as an
   * integer.
   */
  public int toInteger(int radix);
  
  /**
   * Get a non-negative integer identified by the text of this segment.
   * 
   * @return The integer value identified by this segment.
   * @throws NumberFormatException If the text could not be interpreted as an
   * integer or it is a negative number
   */
  public int toNatural();
  
  /**
   * Get a non-negative integer identified by the text of this segment.
   * 
   * @param radix The radix, usually 8, 10 or 16, for the derived number.
   * @return The integer value identified by this segment.
   * @throws NumberFormatException If the text could not be interpreted as an
   * integer or it is a negative number
   */
  public int toNatural(int radix);
  
  /**
   * Get the enumeration derived from the text of this segment, which must
   * match case sensitively one of the enumeration constants.
   * 
   * @param enumClass The enumeration class.
   * @return The enumeration whose constant name matches the text of the segment.
   * @throws IllegalArgumentException If the text of the segment is not the name
   * of an enumeration constant.
   */
  public <E extends Enum<E>> E toEnum(Class<E> enumClass);
  
  /**
   * Get the enumeration derived from the text of this segment, which must
   * match case insensitively one of the enumeration constants.
   * 
   * @param enumClass The enumeration class.
   * @return The enumeration whose constant name matches the text of the segment.
   * @throws IllegalArgumentException If the text of the segment is not the name
   * of an enumeration constant.
   */
  public <E extends Enum<E>> E toEnumIgnoreCase(Class<E> enumClass);
  
  /**
   * Append the text of this segment to a string buffer.
   * 
   * @param buffer The string buffer.
   * @return The buffer.
   */
  public StringBuilder append(StringBuilder buffer);
  
  /**
   * Get the string that contains this segment. Note that the string may contain
   * additional text, such as whitespace preceding the text, and that the actual
   * value of the segment's text is identified by the return values of the 
   * <code>getSegmentOffset</code> and <code>getSegmentEndOffset</code> methods.
   * 
   * @return The string. 
   */
  public String getBackingString();
  
  /**
   * Get the starting offset of the text of this segment in the string
   * returned by <code>getBackingString</code>. The starting offset is 
   * inclusive.
   * 
   * @return The starting offset. 
   */
  public int getSegmentOffset();

  /**
   * Get the ending offset of the text of this segment in the string
   * returned by <code>getBackingString</code>. The ending offset is 
   * exclusive.
   * 
   * @return The ending offset. 
   */
  public int getSegmentEndOffset();

}
