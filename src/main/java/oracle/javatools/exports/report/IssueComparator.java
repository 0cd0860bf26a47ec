package oracle.javatools.exports.report;

import java.util.Comparator;

/**
 * Compares issues issues base specified list of comparable properties. Less than zero
 * is returned if the left issue properties are less than the right issue properties.
 */
public class IssueComparator implements Comparator<IssueModel>
{
  /**
   * Shared with the caller's array, not copied, so changing its elements changes later
   * comparisons.
   */
  public final IssueProperty[] properties;
  
  public IssueComparator(IssueProperty... properties)
  {
    this.properties = properties;
  }
  
  @Override
  public int compare(IssueModel left, IssueModel right)
  {
    // Properties are tie-breakers in array order. With an empty array, every pair compares as
    // equal.
    for (IssueProperty property : this.properties)
    {
      int comparison = property.compareValue(left, right);
      if (comparison != 0)
        return comparison; 
    }
    return 0;
  }

}
