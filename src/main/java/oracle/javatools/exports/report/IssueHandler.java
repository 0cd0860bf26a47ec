package oracle.javatools.exports.report;

import java.nio.file.Path;

/**
 * An abstract base class for handling issues.
 */
public abstract class IssueHandler
{
  /**
   * Returns zero or more addition issue properties handled by this issue handler. 
   */
  public abstract IssueProperty[] getProperties();
  
  /**
   * Returns zero or more rule names handled by this issue handler. 
   */
  public abstract String[] getRules();
  
  /**
   * Creates an issue model for processing and reporting by this handler. 
   * @param workspace The path of the workspace.
   * @param project The path of the project. 
   * @param directory The path of the directory. 
   * @param file The path of the file. 
   * @param line The line number in the file to the issue location.
   * @param column The column number in the line to the issue location.
   * @param rule The rule identifier associated with the issue.
   * @param variation The rule variant identifier associated with the issue.
   * @param suppressed Indication if the issue is suppressed.
   * @param message The issue message. 
   * @return The issue model created by this handler. 
   */
  public abstract IssueModel issueReported(Path workspace,
                                           Path project,
                                           Path directory,
                                           Path file,
                                           int line, 
                                           int column,  
                                           String rule, 
                                           String variation, 
                                           boolean suppressed,
                                           String message);  
}
