/*
 * Holds one reported issue: its workspace, project, directory and file paths, its line and column,
 * its rule and variation, a suppressed flag and a message, all fixed at construction. compareTo
 * orders issues field by field in that same order. equals and hashCode use the same ten fields, so
 * compareTo returns zero exactly when equals is true, and sorting and hashing agree.
 */
package oracle.javatools.exports.report;

import java.nio.file.Path;
import java.util.Objects;

/**
 * This class models an exported issue.
 */
public class IssueModel implements Comparable<IssueModel>
{
  /**
   * Only project, directory and file are null-checked anywhere here; workspace, rule, variation
   * and message are dereferenced directly in compareTo, equals and hashCode, so they must not be
   * null.
   */
  private final Path workspace;
  private final Path project;  
  private final Path directory;
  private final Path file;
  private final int line;
  private final int column;
  private final String rule;
  private final String variation;
  private final boolean suppressed;
  private final String message;
  
  /**
   * Arguments are stored as given, with no validation, so the non-null rules above are up to the
   * caller.
   */
  public IssueModel(Path workspace,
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
    this.workspace = workspace;
    this.project = project;
    this.directory = directory;
    this.file = file;
    this.line = line;
    this.column = column;
    this.rule = rule;
    this.variation = variation;
    this.suppressed = suppressed;
    this.message = message;
  }
  
  public Path getWorkspace()
  {
    return this.workspace;
  }

  public Path getProject()
  {
    return this.project;
  }

  public Path getDirectory()
  {
    return this.directory;
  }

  public Path getFile()
  {
    return this.file;
  }

  public int getLine()
  {
    return this.line;
  }

  public int getColumn()
  {
    return this.column;
  }

  public String getRule()
  {
    return this.rule;
  }

  public String getVariation()
  {
    return this.variation;
  }

  public boolean isSuppressed()
  {
    return this.suppressed;
  }

  public String getMessage()
  {
    return this.message;
  }

  @Override
  public int compareTo(IssueModel that)
  {
    int comparison = this.workspace.compareTo(that.workspace);
    if (comparison != 0)
      return comparison;
      
    // A null path sorts before any non-null one, and two nulls tie; for example, a null project
    // against a project of "a" gives -1.
    comparison = (this.project == null) ? ((that.project == null) ? 0 : -1) : ((that.project == null) ? 1 : this.project.compareTo(that.project));
    if (comparison != 0)
      return comparison;
      
    comparison = (this.directory == null) ? ((that.directory == null) ? 0 : -1) : ((that.directory == null) ? 1 : this.directory.compareTo(that.directory));
    if (comparison != 0)
      return comparison;
      
    comparison = (this.file == null) ? ((that.file == null) ? 0 : -1) : ((that.file == null) ? 1 : this.file.compareTo(that.file));
    if (comparison != 0)
      return comparison;
      
    comparison = Integer.compare(this.line, that.line);
    if (comparison != 0)
      return comparison;
      
    comparison = Integer.compare(this.column, that.column);
    if (comparison != 0)
      return comparison;
      
    comparison = this.rule.compareTo(that.rule);
    if (comparison != 0)
      return comparison;
      
    comparison = this.variation.compareTo(that.variation);
    if (comparison != 0)
      return comparison;
      
    // Boolean.compare puts unsuppressed issues (false) before suppressed ones (true).
    comparison = Boolean.compare(this.suppressed, that.suppressed);
    if (comparison != 0)
      return comparison;
      
    // The message is the last tie-breaker, so zero means every field matched, as equals requires.
    return this.message.compareTo(that.message);
  }
  
  @Override
  public boolean equals(Object object)
  {
    if (!(object instanceof IssueModel))
      return false;
      
    final IssueModel that = (IssueModel)object;
    // Objects.equals is used only for the three nullable paths, matching how compareTo treats
    // null.
    return (this.workspace.equals(that.workspace)) &&
           (Objects.equals(this.project, that.project)) &&
           (Objects.equals(this.directory, that.directory)) &&
           (Objects.equals(this.file, that.file)) &&
           (this.line == that.line) &&
           (this.column == that.column) &&
           (this.rule.equals(that.rule)) &&
           (this.variation.equals(that.variation)) &&
           (this.suppressed == that.suppressed) &&
           (this.message.equals(that.message));
  }
  
  @Override
  public int hashCode()
  {
    // Each field is folded in with the usual multiply-by-31 pattern, and null paths add 0, so
    // equal issues always hash the same.
    int result = this.workspace.hashCode();
    result = 31 * result + (this.project != null ? this.project.hashCode() : 0);
    result = 31 * result + (this.directory != null ? this.directory.hashCode() : 0);
    result = 31 * result + (this.file != null ? this.file.hashCode() : 0);
    result = 31 * result + this.line;
    result = 31 * result + this.column;
    result = 31 * result + this.rule.hashCode();
    result = 31 * result + this.variation.hashCode();
    result = 31 * result + Boolean.hashCode(this.suppressed);
    result = 31 * result + this.message.hashCode();
    return result;
  }
    
}
