package oracle.javatools.exports.report;

/**
 * This base class is used to represent one problem issue property for another. This class is
 * usually necessary when it is necessary to customize the string value of another issue
 */
public abstract class FacadeIssueProperty<T extends Comparable<T>> extends IssueProperty<T>
{
  /**
   * Values come unchanged from the wrapped property, so sorting and comparing behave as it does.
   * Subclasses only change how values are rendered.
   */
  private final IssueProperty<T> property;

  public FacadeIssueProperty(IssueProperty<T> property)
  {
    // Takes the wrapped property's name. IssuesReport registers properties with putIfAbsent, so
    // this facade cannot replace an already registered property of that name.
    super(property.getName());
    this.property = property;
  }

  @Override
  public T getValue(IssueModel issue)
  {
    return this.property.getValue(issue);
  }

  @Override
  public abstract String toString(T value);
}
