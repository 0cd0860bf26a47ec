/*
 * Records one step of combining two values, left and right, into a single result, together with a
 * format string naming what was merged, the severity of the outcome and the merges of the parts it
 * was built from. A merge stays pending until a complete method sets its value and severity.
 * Nested merges must be added before that, and each must itself be complete by then; the final
 * severity folds the given severity together with every nested one. The completeIf methods end a
 * merge at once when both sides agree. Descriptions render the whole tree as indented text
 * filtered by a severity threshold.
 */
package oracle.javatools.exports.specification;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import oracle.javatools.exports.message.Severity;

/**
 * Merged objects with description.
 */
public class Merge<E> {
  private final E left;
  private final E right;
  /**
   * Format string passed to String.format with the arguments; the formatted text names what is
   * being merged.
   */
  private final String type;
  private final Object[] arguments;
  /**
   * Set only by the completeIf methods; true makes the description report the result as trivially
   * merged from left.
   */
  private       boolean equals;
  /**
   * Null while pending; once set, the merge is complete and refuses further nested merges or
   * completions.
   */
  private       Severity severity;
  private       E value;
  /**
   * Child merges whose severities are folded in on completion; a raw type so children of any
   * element type can be held.
   */
  private       List<Merge> nestedMerges = new ArrayList<>();

  public Merge(E left, E right, String type, Object... arguments) {
    this.left = left;
    this.right = right;
    this.type = type;
    this.arguments = arguments;
  }

  /**
   * Also registers the new merge as a child of the given parent, so that parent must still be
   * pending.
   */
  public Merge(E left, E right, Merge<?> merge, String type, Object... arguments) {
    this.left = left;
    this.right = right;
    this.type = type;
    this.arguments = arguments;
    merge.addMerge(this);
  }

  public void addMerge(Merge<?> nestedMerge) {
    if ( severity != null ) throw new IllegalStateException("merge already complete: " + this);
    nestedMerges.add(nestedMerge);
  }

  /**
   * Adopts the other merge's children without adding that merge itself, flattening one level.
   */
  public void addNestedMerges(Merge<?> merge) {
    if ( severity != null ) throw new IllegalStateException("merge already complete: " + this);
    for ( Merge<?> nestedMerge : merge.nestedMerges ) {
      nestedMerges.add(nestedMerge);
    }
  }

  /**
   * Reference comparison; on a match the value is left at NOTE severity. Throws if any child has
   * been added already.
   */
  public boolean completeIfIdentical() {
    if ( severity != null ) throw new IllegalStateException("merge already completed: " + this);
    if(! nestedMerges.isEmpty()) throw new IllegalStateException("nested merges created: " + this);
    if ( equals = left == right ) complete(left, Severity.NOTE);
    return equals;
  }

  public boolean completeIfEqual() {
    if ( severity != null ) throw new IllegalStateException("merge already completed: " + this);
    if(! nestedMerges.isEmpty()) throw new IllegalStateException("nested merges created: " + this);
    if ( equals = Objects.equals(left, right) ) complete(left, Severity.NOTE);
    return equals;
  }

  /**
   * Compares whatever the function extracts from each side, but still stores left itself as the
   * value.
   */
  public boolean completeIfEqual(Function<E, ?> proxyFunction) {
    if ( severity != null ) throw new IllegalStateException("merge already completed: " + this);
    if(! nestedMerges.isEmpty()) throw new IllegalStateException("nested merges created: " + this);
    if ( equals = Objects.equals(proxyFunction.apply(left), proxyFunction.apply(right)) ) complete(left, Severity.NOTE);
    return equals;
  }

  public void complete(E value) {
    complete(value, Severity.NOTE);
  }

  public void completeWarning(E value) {
    complete(value, Severity.WARNING);
  }

  public void completeError(E value) {
    complete(value, Severity.ERROR);
  }

  /**
   * The value is stored before the children are checked, so a throw for a pending child leaves the
   * value set while the merge stays pending. Child severities are folded one at a time through
   * Severity.worstOf, starting from the given severity.
   */
  public void complete(E value, Severity severity) {
    if ( this.severity != null ) throw new IllegalStateException("merge already completed: " + this);
    if ( severity == null ) throw new NullPointerException("severity == null");
    this.value = value;
    for ( Merge<?> merge : nestedMerges ) {
      if ( merge.severity == null ) throw new IllegalStateException("nested merge not completed: " + merge);
      severity = Severity.worstOf(merge.severity, severity);
    }
    this.severity = severity;
  }

  public boolean isCompleted() {
    return severity != null;
  }

  /**
   * Formats only when arguments exist, so a type with no arguments comes back verbatim, any '%'
   * included.
   */
  public String getType() {
    return arguments.length == 0 ? type : String.format(type, arguments);
  }

  public E getLeft() {
    return left;
  }

  public E getRight() {
    return right;
  }

  public E getValue() {
    return value;
  }
  public Severity getSeverity() {
    return severity;
  }

  public boolean isError() {
    return getSeverity() == Severity.ERROR;
  }

  @Override
  public String toString() {
    // Depth 1 drops to 0 before the recursion test, so toString shows this merge alone.
    return appendDescription(Severity.NOTE, false, 1, new StringBuilder(), "\n").toString();
  }

  public Object getDescription() {
    return getDescription(Severity.NOTE);
  }

  /**
   * The returned object rebuilds the text on each toString call, so it reflects the merge's state
   * at that moment.
   */
  public Object getDescription(Severity severity) {
    return new Object() {
      @Override
      public String toString() {
        return appendDescription(severity, false, 0, new StringBuilder(), "\n").toString();
      }
    };
  }

  public Object getNestedDescription() {
    return getNestedDescription(Severity.NOTE);
  }

  /**
   * The top line says only "merged" without left and right; children are still shown in full
   * because the recursive call passes nested as false.
   */
  public Object getNestedDescription(Severity severity) {
    return new Object() {
      @Override
      public String toString() {
        return appendDescription(severity, true, 0, new StringBuilder(), "\n").toString();
      }
    };
  }

  public StringBuilder appendDescription(StringBuilder builder) {
    return appendDescription(Severity.NOTE, false, 0, builder, "\n");
  }

  public StringBuilder appendDescription(Severity severity, StringBuilder builder) {
    return appendDescription(severity, false, 0, builder, "\n");
  }

  /**
   * Depth 0 becomes -1 and keeps falling, never reaching 0, so the whole tree is printed. The
   * prefix starts as a newline and gains two spaces per level, so it both separates and indents
   * lines.
   */
  private StringBuilder appendDescription(Severity severity, boolean nested, int depth, StringBuilder builder, String prefix) {
    builder.append(prefix);
    prefix = prefix + "  ";
    // Unlike getType, this always runs String.format, even with no arguments.
    String description = String.format(type, arguments);
    if (this.severity == null) {
      builder.append("[pending] merging ").append(description).append(':');
      builder.append(prefix).append(left);
      builder.append(prefix).append(right);
    }
    else {
      // NOTE gets no label.
      switch (this.severity) {
        case ERROR:
          builder.append("[error] ");
          break;
        case WARNING:
          builder.append("[warning] ");
          break;
      }
      if ( nested ) {
        builder.append("merged ").append(description);
      }
      else {
        if (equals) {
          builder.append("trivially merged ").append(description).append(':');
          builder.append(prefix).append(left);
        }
        else if (left == value) {
          builder.append("selected left ").append(description).append(":");
          builder.append(prefix).append(left);
          builder.append(prefix).append(right);
        }
        else if (right == value) {
          builder.append("selected right ").append(description).append(':');
          builder.append(prefix).append(left);
          builder.append(prefix).append(right);
        }
        else {
          builder.append("merged ").append(description).append(':');
          builder.append(prefix).append(left);
          builder.append(prefix).append(right);
          // Swaps the last two spaces of the indent for an arrow; with prefix "\n  " the value
          // line reads "->value" under left and right.
          builder.append(prefix).replace(builder.length() - 2, builder.length(), "->").append(value);
        }
      }
    }
    // Children are listed only if this merge's severity ordinal does not exceed the threshold's,
    // and each child only if it is complete and passes the same test. Children sit two spaces
    // deeper than their parent's detail lines.
    if(--depth != 0 && this.severity.ordinal() <= severity.ordinal()) {
      prefix = prefix + "  ";
      for ( Merge merge : nestedMerges ) {
        Severity mergeSeverity = merge.getSeverity();
        if ( severity == null || mergeSeverity != null && mergeSeverity.ordinal() <= severity.ordinal() ) {
          builder.append('\n');
          merge.appendDescription(severity, false, depth, builder, prefix);
        }
      }
    }
    return builder;
  }
}
