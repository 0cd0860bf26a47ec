package oracle.javatools.exports.report;

/**
 * This class used to represent a composite value from other issue properties. The composite value is
 * the first non-empty value in the list of composited issue properties.
 */
public class CompositeIssueProperty extends IssueProperty<String>
{
  /**
   * Shared with the caller's varargs array; order is priority order, so earlier properties win.
   */
  private final IssueProperty<?>[] properties;

  public CompositeIssueProperty(String name, IssueProperty<?>... properties)
  {
    super(name);
    this.properties = properties;
  }

  @Override
  public String getValue(IssueModel issue)
  {
    for (IssueProperty<?> property : this.properties)
    {
      String value = property.toString(issue);
      if (!value.isEmpty())
        return value;
    }
    return "";
  }

}
