package oracle.javatools.exports.report;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.javatools.exports.common.ComparisonIterators;

import org.xml.sax.SAXException;

/**
 * Holds and reports on issues. 
 */
public class IssuesReport
{
  /** Issue workspace path. */
  public static final IssueProperty<Path> WORKSPACE = new IssueProperty<Path>("WORKSPACE")
  {
    @Override
    public Path getValue(IssueModel issue)
    {
      return issue.getWorkspace();
    }
  };
  
  /** Issue project path. */
  public static final IssueProperty<Path> PROJECT = new IssueProperty<Path>("PROJECT")
  {
    @Override
    public Path getValue(IssueModel issue)
    {
      return issue.getProject();
    }
  };
  
  /** Issue directory path. */
  public static final IssueProperty<Path> DIRECTORY = new IssueProperty<Path>("DIRECTORY")
  {
    @Override
    public Path getValue(IssueModel issue)
    {
      return issue.getDirectory();
    }
  }; 
    
  /** Issue file path. */
  public static final IssueProperty<Path> FILE = new IssueProperty<Path>("FILE")
  {
    @Override
    public Path getValue(IssueModel issue)
    {
      return issue.getFile();
    }
  };
  
  /** Issue position line. */
  public static final IssueProperty<Integer> LINE = new IssueProperty<Integer>("LINE")
  {
    @Override
    public Integer getValue(IssueModel issue)
    {
      return issue.getLine();
    }
    
    // Compares the primitive ints directly, which gives the same order as the base class without
    // boxing either value.
    @Override
    public int compareValue(IssueModel left, IssueModel right)
    {
      return Integer.compare(left.getLine(), right.getLine());     
    }

  };
  
  /** Issue position column. */
  public static final IssueProperty<Integer> COLUMN = new IssueProperty<Integer>("COLUMN")
  {
    @Override
    public Integer getValue(IssueModel issue)
    {
      return issue.getColumn();
    }
    
    @Override
    public int compareValue(IssueModel left, IssueModel right)
    {
      return Integer.compare(left.getColumn(), right.getColumn());     
    }

  };
  
  /** Issue rule. */
  public static final IssueProperty<String> RULE = new IssueProperty<String>("RULE")
  {
    @Override
    public String getValue(IssueModel issue)
    {
      return issue.getRule();
    }
  };
  
  /** Issue rule variation. */
  public static final IssueProperty<String> VARIATION = new IssueProperty<String>("VARIATION")
  {
    @Override
    public String getValue(IssueModel issue)
    {
      return issue.getVariation();
    }
  };
  
  /** Issue rule suppressed. */
  public static final IssueProperty<Boolean> SUPPRESSED = new IssueProperty<Boolean>("SUPPRESSED")
  {
    @Override
    public Boolean getValue(IssueModel issue)
    {
      return issue.isSuppressed();
    }
  };
  
  /** Issue message. */
  public static final IssueProperty<String> MESSAGE = new IssueProperty<String>("MESSAGE")
  {
    @Override
    public String getValue(IssueModel issue)
    {
      return issue.getMessage();
    }
  };
  
  /** The rule sets. Empty implies all rules. */
  private final Set<String> rules;
  
  /** Optional path prefix pattern. */
  private final String pathPrefixPattern;
  
  /** Optional issue handlers to customize issue model generation processing. */
  private final Map<String, IssueHandler> handlers;
  
  /** The list of supported issue properties. */
  private final Map<String, IssueProperty<?>> properties;
  
  /** The issues reported. */
  private final ArrayList<IssueModel> issues = new ArrayList<IssueModel>();
  
  /** Indication if issues list is currently sorted. */
  private boolean sorted = true;
  
  /** The reader used to populate this report. */
  private ReportReader reader;
  
  /**
   * Built-in properties are registered first, so a handler property with one of these names never
   * replaces them.
   */
  public IssuesReport(Set<String> rules,
                      String pathPrefixPattern)
  {
    this.rules = rules;
    this.pathPrefixPattern = pathPrefixPattern;
    this.handlers = new HashMap<String, IssueHandler>();
    this.properties = new HashMap<String, IssueProperty<?>>();
    
    for (IssueProperty<?> property : new IssueProperty[]{WORKSPACE, PROJECT, DIRECTORY, FILE, LINE, COLUMN, RULE, VARIATION, SUPPRESSED, MESSAGE})
      this.properties.put(property.getName(), property);
  }
  
  /**
   * Shares the rules, handler map and property map with the source report. Handlers added to
   * either report affect both. The issue list starts empty, and this copy has its own reader.
   */
  public IssuesReport(IssuesReport report)
  {
    this.rules = report.rules;
    this.pathPrefixPattern = report.pathPrefixPattern;
    this.handlers = report.handlers;
    this.properties = report.properties;
  }
  
  /**
   * Adds a list of issue handlers for this report processing. Note, that this method must be call
   * before {@link #read(Path)} is invoked.
   */
  public void addIssueHandler(IssueHandler handler)
  {
    // After the first read, the rule-to-handler mapping must not change, because issues already
    // built would not pass through a new handler.
    if (this.reader != null)
      throw new IllegalStateException("issues already read");
      
    // When two handlers claim one rule, the handler added first keeps it.
    for (String rule : handler.getRules())
      this.handlers.putIfAbsent(rule, handler);
      
    for (IssueProperty<?> property : handler.getProperties())
      this.properties.putIfAbsent(property.getName(), property);
  }
    
  /**
   * Adds the reported issue to this report.
   */
  public void issueReported(Path workspace,
                            Path project,
                            Path directory,
                            Path file, 
                            int line, 
                            int column,
                            String rule, 
                            String variation, 
                            boolean suppressed,
                            String message)
  {
    // An empty rule set accepts every rule. Otherwise issues whose rule is not in the set are
    // dropped silently.
    if ((this.rules.isEmpty()) || this.rules.contains(rule))
    {
      IssueHandler handler = this.handlers.get(rule);
      // A registered handler builds the model for its rule, so it may return an IssueModel
      // subclass carrying its extra property values.
      if (handler != null)
        this.issues.add(handler.issueReported(workspace, project, directory, file, line, column, rule, variation, suppressed, message));
      else
        this.issues.add(new IssueModel(workspace, project, directory, file, line, column, rule, variation, suppressed, message));
      // Any added issue marks the list as unsorted.
      this.sorted = false;
    }
  }
  
  public String getPathPrefixPattern()
  {
    return this.pathPrefixPattern;
  }
  
  public void read(Path path) 
    throws SAXException
  {
    // The reader is created once and reused, so each call to read appends to the same issue list.
    if (this.reader == null)
      this.reader = new ReportReader(this);
      
    this.reader.read(path);
  }
  
  /**
   * Returns the sorted collection of issues on this report. Note, call to this method sorts the list
   * of issues in case unsorted.
   */
  public Collection<IssueModel> getIssues()
  {
    if ((this.sorted = !this.sorted) == true)
      Collections.sort(this.issues);
      
    return this.issues;
  }
  
  /** Returns the supported name of the issue properties. */
  public Set<String> getPropertyNames()
  {
    return this.properties.keySet();
  }
  
  /** Returns the issue property from its <code>name</code> or <code>null</code> if not found. */
  public IssueProperty<?> getProperty(String name)
  {
    return this.properties.get(name.toUpperCase());
  }
  
  /**
   * Returns a sorted list of issues on this report as specified by the <code>comparator</code>.
   */
  public Collection<IssueModel> getIssues(IssueComparator comparator)
  {
    // Sorts a copy, so the report's own list and its sorted flag are left untouched.
    List<IssueModel> issues = new ArrayList<IssueModel>(this.issues);
    issues.sort(comparator);
    return issues;
  }
  
  /**
   * This class models an issue difference between two reports. Two issues having the same values
   * for the specified comparison properties are considered equivalent. That is, zero is returned
   * when the two are compared using the comparator produced by {@link #comparator(IssueProperty...)
   * }
   */
  public static class Difference
  {
    /** The lef issue being compared. */
    private final IssueModel left;
    
    /** The right issue being compared. */
    private final IssueModel right;
    
    /**
     * At least one side must be present, which keeps getLeftOrRight non-null.
     */
    public Difference(IssueModel left, IssueModel right)
    {
      if ((left == null) && (right == null))
        throw new IllegalStateException("left and right null");
        
      this.left = left;
      this.right = right;
    }
    
    public IssueModel getLeft()
    {
      return this.left;
    }
    
    public IssueModel getRight()
    {
      return this.right;
    }
    
    /** Helper method to return the only available issue. */
    public IssueModel getLeftOrRight()
    {
      return (this.left != null) ? this.left : this.right;
    }
    
    /** 
     * Returns a difference comparator initialized with the specified comparison properties. This
     * comparator can be used to sort a list of differences, if so desired, by those properties. 
     */
    public static Comparator<Difference> comparator(IssueProperty<?>... properties) 
    {            
      // Each difference is ranked by whichever issue it holds, so a left-only entry and a
      // right-only entry sort side by side. A null property value sorts first.
      return (Difference left, Difference right) -> 
      {
        IssueModel leftIssue = left.getLeftOrRight();
        IssueModel rightIssue = right.getLeftOrRight();
        
        for (IssueProperty<?> property : properties)
        {
          int comparison = property.compareValue(leftIssue, rightIssue);
          if (comparison != 0)
            return comparison;
        }
        return 0;
      };
    }
  }

  /**
   * Compares the left and right issues modelling the current exports to the right issues specified
   * by the list of comparison properties. If an issue present in the left exports does not map to
   * an issue in the right exports if the running on exports, a difference issue is added to the list
   * of differences with no the corresponding right issue. If an issue present in the right exports does
   * not map to an issue in the left exports if the running on exports, a difference issue is added to 
   * the list of differences with no the corresponding left issue. 
   */
  public static Collection<Difference> compare(IssuesReport leftReport, IssuesReport rightReport, IssueProperty<?>... properties)
  {
    // Both lists are sorted with the same comparator that the iterator uses to match them, so both
    // sides are in one order.
    IssueComparator comparator = new IssueComparator(properties);
    ComparisonIterators.ComparisonIterator<IssueModel> comparison = ComparisonIterators.iterator(leftReport.getIssues(comparator), rightReport.getIssues(comparator), comparator);
    
    List<Difference> differences = new ArrayList<Difference>();
    while (comparison.hasNext())
    {
      IssueModel left = null;
      IssueModel right = null;
      // LESS_THAN means the issue exists only on the left, and GREATER_THAN means it exists only
      // on the right.
      switch (comparison.next())
      {
        case LESS_THAN:
          left = comparison.left();
          break;
        // Matched pairs are recorded too, so the result lists every issue. Only entries with a
        // null side are true additions or removals.
        case EQUAL:
          left = comparison.left();
          right = comparison.right();
          break;
        case GREATER_THAN:
          right = comparison.right();
          break;
        default:
          throw new IllegalStateException("unexpected comparison type");
      }
      differences.add(new Difference(left, right));
    }
    return differences;
  } 
  
}
