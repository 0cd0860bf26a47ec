package oracle.javatools.exports.report;

import java.util.Objects;

/**
 * This abstract class represents an issue property such as its name and its value. Using the value for
 * an given issue one can compute a string value for the issue property.
 * 
 * @see #getValue(IssueModel)
 */
public abstract class IssueProperty<T extends Comparable<T>>
{
  private final String name;

  public IssueProperty(String name)
  {
    // Names are stored upper-cased, and IssuesReport.getProperty upper-cases its lookup, so lookup
    // by name ignores case.
    this.name = name.toUpperCase();
  }
  
  /** 
   * Returns the value for this issue property specified the reported <code>issue</code>. If not
   * applicable, <code>null</code> is returned. 
   */
  public abstract T getValue(IssueModel issue);
  
  /**
   * Compares <code>this</code> value for this issue property to <code>right</code> value for this issue
   * property. Less than zero is returned if the left issue property is less than the right issue property.
   * Subclasses should call {@link #getValue(IssueModel)} to compute their respective issue values. 
   */
  public int compareValue(IssueModel left, IssueModel right)
  {
    // Works for any subclass through getValue. A null value sorts before any non-null value, and
    // two nulls tie.
    T lv = getValue(left);
    T rv = getValue(right);
    return (lv == null) ? ((rv == null) ? 0 : -1) : ((rv == null) ? 1 : lv.compareTo(rv));
  }

  /** Returns the name for this issue property. */
  public String getName()
  {
    return this.name;
  } 
  
  /**
   * Returns a string value for this this issue property specified the reported <code>issue</code>.  
   * Subclasses should call {@link #toString(value)} wherever necessary to compute string values. 
   */
  public String toString(IssueModel issue)
  {
    // A null value renders as "" here, so toString(T) is only reached with a non-null value.
    T value = getValue(issue);
    return (value == null) ? "" : toString(value);
  }
  
  /** Returns the value converting to string. Default is the string formatted value. */
  public String toString(T value) 
  {
    return String.valueOf(value);
  }
  
  /**
   * Returns a composite string value for this issue property specified both <code>leftIssue</code> and 
   * <code>rightIssue</code> issues. It is the case if neither issue is null and <code>leftIssue</code> value
   * is not equal to <code>rightIssue</code> value, a left value and a right value are returned separated by 
   * an angle-bracket difference string such as left<>right. If both values are equal, only the left value is
   * returned. 
   */
  public String toString(IssueModel leftIssue, IssueModel rightIssue)
  {
    // Only when both issues are present can the output show two values. When the values are
    // unequal, both are passed to toString(T), so a subclass override must accept null. For
    // example, 12 and 15 give "12<>15".
    if ((leftIssue != null) && (rightIssue != null))
    {
      T left = getValue(leftIssue);
      T right = getValue(rightIssue);
      if (Objects.equals(left, right))
        return (left == null) ? "" : toString(left);
      else
        return toString(left) + "<>" + toString(right);
    }
    else if (leftIssue != null)
    {
      T left = getValue(leftIssue);
      return (left == null) ? "" : toString(left);
    }
    else
    {
      // Reached when leftIssue is null. If rightIssue is also null, getValue receives null.
      T right = getValue(rightIssue);
      return (right == null) ? "" : toString(right);
    }
  }
  
}
