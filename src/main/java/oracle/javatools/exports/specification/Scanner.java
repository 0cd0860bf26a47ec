/*
 * Walks one character at a time over a range of a string, optionally trimmed of surrounding
 * whitespace, and can record an edited copy of the text. next() must be called before the first
 * character is read. The edited copy starts only at the first reject, replace or rewrite. After
 * that, each next() appends the previous character unless it was consumed, and toString yields the
 * edited text instead of the untouched range.
 */
package oracle.javatools.exports.specification;

public class Scanner {
  private final String string;
  private final int offset;
  private final int endOffset;
  /**
   * Equals offset - 1 for an empty range, so the first next() ends the scan.
   */
  private final int last;
  /**
   * Starts one before offset so the first next() lands on the first character.
   */
  private int index;
  /**
   * '\0' means no pending character: not yet read, consumed, or past the end. A NUL in the text
   * looks the same.
   */
  private char current;
  /**
   * Null until the first edit; afterwards holds the edited text up to, but not including, current.
   */
  private StringBuilder builder;

  public Scanner(String string) {
    this(string, 0, string.length(), false);
  }

  public Scanner(String string, int offset, int endOffset) {
    this(string, offset, endOffset, false);
  }

  public Scanner(String string, boolean trimWhiteSpace) {
    this(string, 0, string.length(), trimWhiteSpace);
  }

  public Scanner(String string, int offset, int endOffset, boolean trimWhiteSpace) {
    if ( trimWhiteSpace ) {
      while (endOffset > offset && Character.isWhitespace(string.charAt(endOffset - 1))) --endOffset;
      while (offset < endOffset && Character.isWhitespace(string.charAt(offset))) ++offset;
    }
    this.string = string;
    this.offset = offset;
    this.endOffset = endOffset;
    this.index = offset - 1;
    this.last = endOffset - 1;
  }

  public char current() {
    if (current == '\0') throw new IllegalStateException("character consumed");
    return current;
  }

  public char consume() {
    if (current == '\0') throw new IllegalStateException("character consumed");
    char result = current;
    current = '\0';
    return result;
  }

  /**
   * For "ab", successive calls give 'a', 'b', then '\0' with done() true, and a fourth call
   * throws. A pending character is still flushed on the step past the end.
   */
  public char next() {
    if (index < last) {
      if (current != '\0' && builder != null) builder.append(current);
      current = string.charAt(++index);
    } else if (index > last) {
      throw new IllegalStateException("scanner exhausted");
    } else {
      if (current != '\0' && builder != null) builder.append(current);
      ++index;
      current = '\0';
    }
    return current;
  }

  public boolean done() {
    return index > last;
  }

  public int index() {
    return index;
  }

  public boolean isWhiteSpace() {
    if (current == '\0') throw new IllegalStateException("character consumed");
    return Character.isWhitespace(current);
  }

  public String getBackingString() {
    return string;
  }

  public String getTrimmedInitialString() {
    return string.substring(offset, endOffset);
  }

  public String substring(int offset) {
    return string.substring(offset, index);
  }

  public String substring(int offset, int endOffset) {
    return string.substring(offset, endOffset);
  }

  public String label() {
    return current == '\0' ? endLabel() : "'" + String.valueOf(current) + "'";
  }

  public String endLabel() {
    return "END-OF-TEXT";
  }

  /**
   * The first edit copies the text from offset up to the current index. Clearing current keeps
   * next() from appending the rejected character.
   */
  public void reject(char c) {
    if (c != current) throw new IllegalArgumentException("character not current");
    if (builder == null) {
      builder = new StringBuilder(string.length());
      builder.append(string, offset, index);
    }
    current = '\0';
  }

  /**
   * Unlike reject, the new character stays pending and is appended by the following next().
   */
  public void replace(char oldC, char newC) {
    if (oldC != current) throw new IllegalArgumentException("character not current");
    if (newC == current) return;
    if (builder == null) {
      builder = new StringBuilder(string.length());
      builder.append(string, offset, index);
    }
    current = newC;
  }

  public void rewrite(String prefix) {
    this.builder = new StringBuilder(string.length());
    this.builder.append(prefix);
  }

  /**
   * A pending non-whitespace character is left alone and '\0' is returned. Otherwise whitespace is
   * rejected up to the next other character, which is returned still pending, or '\0' at the end.
   */
  public char rejectWhiteSpace() {
    if (current != '\0') {
      if (!Character.isWhitespace(current)) return '\0';
      reject(current);
    }
    while (index <= last && Character.isWhitespace(next())) {
      reject(current);
    }
    return current;
  }

  public char nextAndRejectWhiteSpace() {
    next();
    return rejectWhiteSpace();
  }

  @Override
  public String toString() {
    // A pending character has not been appended yet, so it is added here.
    return builder == null ? string.substring(offset, endOffset) : current == '\0' ? builder.toString() : builder.toString() + current;
  }
}
