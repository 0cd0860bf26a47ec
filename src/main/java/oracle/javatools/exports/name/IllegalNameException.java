/*
 * Reports a malformed name in one of two ways. The first is a message template formatted with the
 * offending name. The second is "expected X, found Y" text, where Y is taken from a position range
 * inside a slice of the name. Most constructors delegate to one of two full forms, using 0 and the
 * name's length for any offsets left out.
 */
package oracle.javatools.exports.name;

public class IllegalNameException extends IllegalArgumentException {

  /**
   * This text is shown as the found part when the error position lies at or past the end of the
   * examined slice.
   */
  public static final String END_OF_NAME = "END-OF-NAME";

  /**
   * The message is a String.format template, and getMessage fills it with the name as its only
   * argument.
   */
  public IllegalNameException (final String message, final String name) {
    this.message  = message;
    this.name     = name;
    this.found    = null;
    this.expected = null;
  }

  public IllegalNameException (final String expected, final int at, final String name) {
    this(expected, at, at, name, 0, name.length());
  }

  public IllegalNameException (final String expected, final int at, final String name, final int offset) {
    this(expected, at, at, name, offset, name.length());
  }

  public IllegalNameException (final String expected, final int at, final String name, final int offset, final int endOffset) {
    this(expected, at, at, name, offset, endOffset);
  }

  public IllegalNameException (final String expected, final int from, final int to, final String name, final int offset) {
    this(expected, from, to, name, offset, name.length());
  }

  public IllegalNameException (final String expected, final int from, final int to, final String name) {
    this(expected, from, to, name, 0, name.length());
  }

  /**
   * endOffset is clamped first, then offset, to and from, so that substring and charAt stay in
   * range. Traces for the name "a.b": from 1 and to 1 give found '.'; from 1 and to 3 give found
   * ".b"; from 3 gives END-OF-NAME.
   */
  public IllegalNameException (final String expected, final int from, final int to, final String name, final int offset, int endOffset) {
    this.expected  = expected;
    endOffset      = Math.min(endOffset, name.length());
    final int start = Math.min(offset, endOffset);
    this.name  = name.substring(start, endOffset);
    final int end   = Math.min(to, endOffset);
    final int begin = Math.min(from, end);
    if (begin >= endOffset) {
      this.found = END_OF_NAME;
    }
    else if (end - begin <= 1) {
      this.found = "'"  + name.charAt(begin) + "'";
    }
    else {
      this.found = '"' + name.substring(begin, end) + '"';
    }
    this.message = null;
  }

  public IllegalNameException (final String expected, final String found, final String name) {
    this(expected, found, name, 0, name.length());
  }

  public IllegalNameException (final String expected, final String found, final String name, final int offset) {
    this(expected, found, name, offset, name.length());
  }

  /**
   * A one-character found value is put in single quotes. A longer one is put in double quotes
   * unless it is already quoted. An empty found value makes charAt(0) throw. The offsets are used
   * without clamping.
   */
  public IllegalNameException (final String expected, final String found, final String name, final int offset, final int endOffset) {
    this.expected = expected;
    switch (found.length()) {
      case 1: this.found = "'" + found + "'"; break;
      default:
        this.found = found.charAt(0) == '"' && found.endsWith("\"") ? found : '"' + found + '"';
    }
    this.name  = name.substring(offset, endOffset);
    this.message = null;
  }

  public String getName () {
    return this.name;
  }

  @Override
  public String getMessage () {
    // For example, expected "identifier", found "'.'" and name "a..b" give: expected identifier,
    // found '.': "a..b".
    return this.message != null ? String.format(this.message, this.name) : "expected " + this.expected +", found " + this.found + ": \"" + this.name + '"';
  }

  private final String expected;

  private final String found;

  private final String name;

  private final String message;

}
