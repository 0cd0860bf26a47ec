package oracle.javatools.exports.ant;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.command.Command;
import oracle.javatools.exports.command.CommandInput;
import oracle.javatools.exports.command.CommandOutput;
import oracle.javatools.exports.file.Paths;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * An Ant task that runs the FMW Compatibility Tools.
 *
 * <p>The task name selects the command type ("generate", "merge",
 * "capture", "compare", "convert", otherwise "analyze").  The attribute
 * setters map to the CommandInput properties.</p>
 */
public class ExportTask extends Task
  implements CommandOutput
{
  /**
   * Specifies the combined classpath.
   */
  private PathList classPath = new PathList(getProject());

  /**
   * Specifies the libraries.
   */
  private LibraryList libraries = new LibraryList(getProject());

  /**
   * Specifies the dependencies.
   */
  private LibraryList dependencies = new LibraryList(getProject());

  /**
   * Specifies the baselines.
   */
  private PathList baselines = new PathList(getProject());

  /**
   * Determines the classes of interest.
   */
  private PathList scope = new PathList(getProject());

  /**
   * Specifies the boot class path to be searched.
   */
  private PathList bootClassPath = new PathList(getProject());

  /**
   * Specifies the list of message files.
   */
  private PathList messages = new PathList(getProject());

  /**
   * Specifies the exports.
   */
  private PathList exports = new PathList(getProject());

  /**
   * Specifies the approvals.
   */
  private PathList approvals = new PathList(getProject());

  /**
   * The properties specified as attributes and nested elements.
   */
  private CommandInput properties = new CommandInput();

  /**
   * Indicates the home directory of the product installation.
   *
   * @param directory     The home directory of the product installation.
   */
  public void setMiddlewareHome(File directory)
  {
    // Ant converts the attribute text to a File resolved against the project base directory before
    // calling this.
    properties.setMiddlewareHome(directory.toPath());
  }

  /**
   * Sets the source identifier used to identify any new definitions.
   *
   * @param source The source identifier.
   */
  public void setSource(String source)
  {
    properties.setSource(source);
  }

  /**
   * Sets the owner identifier.
   *
   * @param owner     The owner identifier.
   */
  public void setOwner(String owner)
  {
    properties.setOwner(owner);
  }

  /**
   * Specifies the comma-separated consumer identifiers to consider.
   *
   * @param consumers    The consumer identifiers to consider.
   */
  public void setConsumers(String consumers)
  {
    // The TreeSet sorts the trimmed names and drops duplicates, so "b, a,a" becomes [a, b]. An
    // inner empty entry such as "a,,b" adds "". Trailing empty entries are dropped by split.
    Set<String> consumersSet = new TreeSet<>();

    for (String consumer : consumers.split(","))
    {
      consumersSet.add(consumer.trim());
    }

    properties.setConsumers(consumersSet);
  }

  /**
   * Specifies the domain of file paths.  "fmw" (ignoring case) selects
   * the FMW domain; any other value is interpreted as a path.
   *
   * @param officialDomain     The domain of file paths.
   */
  public void setDomain(String officialDomain)
  {
    // A null argument fails the comparison and reaches the path branch. Paths here is this
    // package's own class, not java.nio.file.Paths.
    if ("fmw".equalsIgnoreCase(officialDomain))
    {
      properties.setDomain(CommandInput.FMW_DOMAIN);
    }
    else
    {
      properties.setDomain(Paths.get(officialDomain));
    }
  }

  public void setLibraryName(String libraryName)
  {
    properties.setLibraryName(libraryName);
  }

  public void setLibraryId(String libraryId)
  {
    properties.setLibraryId(libraryId);
  }

  public void setLibraryDescription(String libraryDescription)
  {
    properties.setLibraryDescription(libraryDescription);
  }

  /**
   * Determines whether or not to validate arguments.
   *
   * @param validate  true to validate parameters; false otherwise.
   */
  public void setValidate(boolean validate)
  {
    // The Ant attribute "validate" maps to the validating property.
    properties.setValidating(validate);
  }

  /**
   * Determines whether to fail on class path errors or to continue on.
   *
   * @param failOnClasspathError        True to fail on class path errors;
   *                                    false otherwise.
   */
  public void setFailOnClassPathError(boolean failOnClasspathError)
  {
    properties.setFailOnClassPathError(failOnClasspathError);
  }

  /**
   * Returns the nested classpath element.
   *
   * @return            The classpath element.
   */
  public Path createClassPath()
  {
    // The same instance is returned each time, so several <classpath> elements and the
    // classpathref attribute all feed one list.
    return classPath;
  }

  /**
   * Sets the FMW domain regardless of the argument.
   *
   * @param   officialDomain    Ignored.
   * @deprecated Use setDomain("fmw")
   */
  @Deprecated
  public void setOfficialDomain(boolean officialDomain)
  {
    // The argument is ignored, so even false selects the FMW domain.
    properties.setDomain(CommandInput.FMW_DOMAIN);
  }

  /**
   * Determines whether the log will capture official or unofficial
   * information.
   *
   * @param   official          True for official information;
   *                            false for unofficial information.
   */
  public void setOfficial(boolean official)
  {
    properties.setOfficial(official);
  }

  /**
   * Sets the access level for filtering.
   *
   * @param   access            The access level.
   */
  public void setAccess(CompatibilityAccess access)
  {
    properties.setAccess(access);
  }

  /**
   * Indicates the file to compare to.
   *
   * @param compareTo The file to compare to.
   */
  public void setCompareTo(File compareTo)
  {
    properties.setCompareTo(compareTo.toPath());
  }

  /**
   * Returns the nested exports element.
   *
   * @return      Nested exports element.
   */
  public PathList createExports()
  {
    return exports;
  }

  /**
   * Sets the location of the exports element.
   *
   * @param   exports     The exports file.
   *
   * @see #setExportsRef(Reference)
   */
  public void setExports(File exports)
  {
    createExports().setLocation(exports);
  }

  /**
   * Sets a reference to an exports list definition.
   *
   * @param   ref       The pathlist reference name.
   * @see #setExports(File)
   */
  public void setExportsRef(Reference ref)
  {
    createExports().setRefid(ref);
  }

  /**
   * Returns the nested messages element.
   *
   * @return      A nested messages element.
   */
  public PathList createMessages()
  {
    return messages;
  }

  /**
   * Sets the location of the messages element.
   *
   * @param   messages  The message file name.
   *
   * @see #setMessagesRef(Reference)
   */
  public void setMessages(File messages)
  {
    createMessages().setLocation(messages);
  }

  /**
   * Sets a reference to message file names.
   *
   * @param   ref       The pathlist reference name.
   * @see #setMessages(File)
   */
  public void setMessagesRef(Reference ref)
  {
    createMessages().setRefid(ref);
  }

  /**
   * Determines whether to create traces.
   *
   * @param   traces    Whether to make traces files.
   */
  public void setTraces(boolean traces)
  {
    properties.setTraces(traces);
  }

  /**
   * Determines whether to create the uses report.
   *
   * @param   uses    Whether to create the uses report.
   */
  public void setUses(boolean uses)
  {
    properties.setUses(uses);
  }

  /**
   * Same as setUses(boolean uses).
   *
   * @param   uses    Whether to output the uses report.
   */
  public void setRecentUses(boolean uses)
  {
    properties.setUses(uses);
  }

  /**
   * Determines whether to create the classes report.
   *
   * @param   classes    Whether to output the classes report.
   */
  public void setClasses(boolean classes)
  {
    properties.setClasses(classes);
  }

  /**
   * Sets a reference to a path definition.
   *
   * @param   ref       The path reference name.
   */
  public void setClassPathRef(Reference ref)
  {
    createClassPath().setRefid(ref);
  }

  /**
   * Same as createClassPath.
   *
   * @return            The classpath element
   */
  public Path createAnnotatedClassPath()
  {
    // The annotated classpath shares the classPath field, so both element names feed the same
    // list.
    return classPath;
  }

  /**
   * Same as setClassPathRef.
   *
   * @param   ref       The path reference name.
   */
  public void setAnnotatedClassPathRef(Reference ref)
  {
    // Sets the refid on the shared classPath, the same target as setClassPathRef.
    createClassPath().setRefid(ref);
  }

  /**
   * Returns the nested libraries element.
   *
   * @return              The libraries element.
   */
  public LibraryList createLibraries()
  {
    return libraries;
  }

  /**
   * Sets a reference to a libraries definition.
   *
   * @param   ref       The path reference name.
   */
  public void setLibrariesRef(Reference ref)
  {
    createLibraries().setRefid(ref);
  }

  /**
   * Adds an installation resource to the libraries.
   *
   * @param   installation      The installation resource.
   */
  public void addInstallation(InstallationResource installation)
  {
    createLibraries().addInstallation(installation);
  }

  /**
   * Adds an extension resource to the libraries.
   *
   * @param   library           The extension resource.
   */
  public void addExtension(ExtensionResource library)
  {
    createLibraries().addExtension(library);
  }

  /**
   * Adds a library resource to the libraries.
   *
   * @param   library           The library resource.
   */
  public void addLibrary(LibraryResource library)
  {
    createLibraries().addLibrary(library);
  }

  /**
   * Sets the comma-separated packages to analyze.
   *
   * @param   packages  The package names.
   */
  public void setPackages(String packages)
  {
    // The regex strips whitespace around each comma, so "a , b" gives [a, b]. Leading and trailing
    // whitespace of the whole value is kept. Arrays.asList returns a fixed-size list.
    properties.setPackages(Arrays.asList(packages.split("\\s*,\\s*")));
  }

  /**
   * Returns the nested scope element.
   *
   * @return              A nested scope element.
   */
  public PathList createScope()
  {
    return scope;
  }

  /**
   * Sets a reference to a scope definition.
   *
   * @param   ref       The path reference name.
   */
  public void setScopeRef(Reference ref)
  {
    createScope().setRefid(ref);
  }

  /**
   * Returns the nested approvals element.
   *
   * @return              An approvals element.
   */
  public PathList createApprovals()
  {
    return approvals;
  }

  /**
   * Sets a reference to an approvals definition.
   *
   * @param   ref       The path reference name.
   */
  public void setApprovalsRef(Reference ref)
  {
    createApprovals().setRefid(ref);
  }

  /**
   * Adds a path from which to read dependent classes.
   */
  public void setDependencies(Path dependencies)
  {
    // The Path's elements are added as plain resources, which LibraryList.asList turns into
    // UNKNOWN class sources.
    createDependencies().add(dependencies);
  }

  /**
   * Returns the nested dependencies element.
   */
  public LibraryList createDependencies()
  {
    return dependencies;
  }

  /**
   * Sets a reference to a dependencies definition.
   *
   * @param   ref       The path reference name.
   */
  public void setDependenciesRef(Reference ref)
  {
    createDependencies().setRefid(ref);
  }

  /**
   * Appends to the bootclasspath.
   */
  public void setBootClasspath(Path bootClassPath)
  {
    // Appends rather than replaces, so this attribute combines with nested <bootclasspath>
    // entries.
    createBootClasspath().append(bootClassPath);
  }

  /**
   * Sets a reference to a bootclasspath definition.
   *
   * @param   ref       The path reference name.
   */
  public void setBootClassPathRef(Reference ref)
  {
    createBootClasspath().setRefid(ref);
  }

  /**
   * Returns the nested bootClassPath element.
   */
  public Path createBootClasspath()
  {
    return bootClassPath;
  }

  /**
   * Sets the directory for output files.
   *
   * @param           directoryOrFile     The directory for output files.
   */
  public void setDirectory(File directoryOrFile)
  {
    properties.setDirectory(directoryOrFile.toPath());
  }

  /**
   * Same as setDirectory(File directory).
   *
   * @param           dir               The directory for output files.
   */
  public void setOutputDir(File dir)
  {
    properties.setDirectory(dir.toPath());
  }

  /**
   * Set the file or directory for the first baseline.
   *
   * @param           fileOrDirectory   The baseline.
   */
  public void setReference(File fileOrDirectory)
  {
    // "reference" sets the first baseline and "revision" sets the second.
    properties.setBaseline0(fileOrDirectory.toPath());
  }

  /**
   * Set the file or directory for the second baseline.
   *
   * @param           fileOrDirectory   The baseline.
   */
  public void setRevision(File fileOrDirectory)
  {
    properties.setBaseline1(fileOrDirectory.toPath());
  }

  /**
   * Sets the comma-separated reports to create.
   *
   * @param textList  the report item names.
   */
  public void setOutput(String textList)
  {
    // Splits on bare commas with no trimming, unlike setPackages, so "a, b" yields " b".
    properties.setOutput(Arrays.asList(textList.split(",")));
  }

  /**
   * Sets the file for the baseline output.
   *
   * @param   file    The file to hold the information.
   */
  public void setBaselineFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.BASELINE, file.toPath());
  }

  /**
   * Sets the file for the comments output.
   *
   * @param   file    The file to hold the information.
   */
  public void setCommentsFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.COMMENTS, file.toPath());
  }

  /**
   * Same as setCommentsFile.
   *
   * @param   file    The file to hold the information.
   */
  public void setComments11gFile(File file)
  {
    // An alias that writes the same COMMENTS output type as setCommentsFile.
    properties.setOutputPath(CommandInput.OutputType.COMMENTS, file.toPath());
  }

  /**
   * Sets the file for the concealed output.
   *
   * @param   file    The file to hold the information.
   */
  public void setConcealedFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.CONCEALED, file.toPath());
  }

  /**
   * Same as setConcealedFile.
   *
   * @param   file    The file to hold the information.
   */
  public void setConcealedSignaturesFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.CONCEALED, file.toPath());
  }

  /**
   * Sets the file for the errors output.
   *
   * @param   file    The file to hold the information.
   */
  public void setErrorsFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.ERRORS, file.toPath());
  }

  /**
   * Sets the file for the errors.used output.
   *
   * @param   file    The file to hold the information.
   */
  public void setErrorsUsedFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.ERRORS_USED, file.toPath());
  }

  /**
   * Sets the file for the exported output.
   *
   * @param   file    The file to hold the information.
   */
  public void setExportedFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.EXPORTED, file.toPath());
  }

  /**
   * Same as setExportedFile.
   *
   * @param   file    The file to hold the information.
   */
  public void setExportedSignaturesFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.EXPORTED, file.toPath());
  }

  /**
   * Sets the file for the exports output.
   *
   * @param   file    The file to hold the information.
   */
  public void setExportsFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.EXPORTS, file.toPath());
  }

  /**
   * Sets the file for the issues output.
   *
   * @param   file              The file to hold the information.
   */
  public void setIssuesFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.ISSUES, file.toPath());
  }

  /**
   * Sets the file for the libraries output.
   *
   * @param   file              The file to hold the information.
   */
  public void setLibrariesFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.LIBRARIES, file.toPath());
  }

  /**
   * Sets the file for the library output.
   *
   * @param   file              The file to hold the information.
   */
  public void setLibraryFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.LIBRARY, file.toPath());
  }

  /**
   * Sets the file for the matched output.
   *
   * @param   file              The file to hold the information.
   */
  public void setMatchedFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.MATCHED, file.toPath());
  }

  /**
   * Sets the file for the notes output.
   *
   * @param   file              The file to hold the information.
   */
  public void setNotesFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.NOTES, file.toPath());
  }

  /**
   * Sets the file for the packages output.
   *
   * @param   file              The file to hold the information.
   */
  public void setPackagesFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.PACKAGES, file.toPath());
  }

  /**
   * Sets the file for the problems output.
   *
   * @param   file              The file to hold the information.
   */
  public void setProblemsFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.PROBLEMS, file.toPath());
  }

  /**
   * Same as setProblemsFile.
   *
   * @param   file              The file to hold the information.
   */
  public void setProblemTypesFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.PROBLEMS, file.toPath());
  }

  /**
   * Sets the file for the recent-commented output.
   *
   * @param   file              The file to hold the information.
   */
  public void setRecentCommentedFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.RECENT_COMMENTED, file.toPath());
  }

  /**
   * Sets the file for the recent-concealed output.
   *
   * @param   file              The file to hold the information.
   */
  public void setRecentConcealedFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.RECENT_CONCEALED, file.toPath());
  }

  /**
   * Sets the file for the recent-exported output.
   *
   * @param   file              The file to hold the information.
   */
  public void setRecentExportedFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.RECENT_EXPORTED, file.toPath());
  }

  /**
   * Sets the file for the recent-uncommented output.
   *
   * @param   file              The file to hold the information.
   */
  public void setRecentUncommentedFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.RECENT_UNCOMMENTED, file.toPath());
  }

  /**
   * Sets the file for the recent-migrated output.
   *
   * @param   file              The file to hold the information.
   */
  public void setRecentMigratedFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.RECENT_MIGRATED, file.toPath());
  }

  /**
   * Sets the file for the recent-missing output.
   *
   * @param   file              The file to hold the information.
   */
  public void setRecentMissingFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.RECENT_MISSING, file.toPath());
  }

  /**
   * Sets the file for the restricted output.
   *
   * @param   file    The file to hold the information.
   */
  public void setRestrictedFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.RESTRICTED, file.toPath());
  }

  /**
   * Same as setRestrictedFile.
   *
   * @param   file    The file to hold the information.
   */
  public void setRestrictedSignaturesFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.RESTRICTED, file.toPath());
  }

  /**
   * Sets the file for the submitted output.
   *
   * @param   file              The file to hold the information.
   */
  public void setSubmittedFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.SUBMITTED, file.toPath());
  }

  /**
   * Sets the file for the traces output.
   *
   * @param   file              The file to hold the information.
   */
  public void setTracesFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.TRACES, file.toPath());
  }

  /**
   * Sets the file for the types output.
   *
   * @param   file              The file to hold the information.
   */
  public void setTypesFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.TYPES, file.toPath());
  }

  /**
   * Sets the file for the unmatched output.
   *
   * @param   file              The file to hold the information.
   */
  public void setUnmatchedFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.UNMATCHED, file.toPath());
  }

  /**
   * Sets the file for the used output.
   *
   * @param   file              The file to hold the information.
   */
  public void setUsedFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.USED, file.toPath());
  }

  /**
   * Sets the file for the warnings output.
   *
   * @param   file              The file to hold the information.
   */
  public void setWarningsFile(File file)
  {
    properties.setOutputPath(CommandInput.OutputType.WARNINGS, file.toPath());
  }

  /**
   * Sets the command type from the task name (generate, merge,
   * capture, compare, convert, otherwise analyze).
   *
   * @param taskName    The task name.
   */
  @Override
  public void setTaskName(String taskName)
  {
    // The super call runs first so Ant still records the name. Matching is by substring in this
    // order, and the first hit wins. A name containing both "generate" and "merge" selects
    // GENERATE, and a name with none of the words selects ANALYZE.
    super.setTaskName(taskName);

    CommandInput.CommandType commandType;

    if (taskName.contains("generate"))
      commandType = CommandInput.CommandType.GENERATE;
    else if (taskName.contains("merge"))
      commandType = CommandInput.CommandType.MERGE;
    else if (taskName.contains("capture"))
      commandType = CommandInput.CommandType.CAPTURE;
    else if (taskName.contains("compare"))
      commandType = CommandInput.CommandType.COMPARE;
    else if (taskName.contains("convert"))
      commandType = CommandInput.CommandType.CONVERT;
    else
      commandType = CommandInput.CommandType.ANALYZE;

    properties.setCommandType(commandType);
  }

  /**
   * Collects the nested elements, validates the properties and runs
   * the command.
   */
  public void execute()
  {
    // Nested elements are gathered here rather than in the setters because Ant has finished
    // configuring children by the time execute runs. LibraryList caches its list on the first
    // asList call.
    properties.setClassPath(classPath.asList());
    properties.setLibraries(libraries.asList());
    properties.setDependencies(dependencies.asList());
    properties.setScope(scope.asList());
    properties.setApprovals(approvals.asList());
    properties.setFiles(messages.asList());
    properties.setExports(exports.asList());

    properties.setBootClassPath(bootClassPath.asList());

    // COMPARE and CONVERT have no presence check here and rely on validate.
    switch (properties.getCommandType())
    {
      case MERGE:
      case ANALYZE:
      case CAPTURE:
      {
        // Either element is enough. The error is raised only when both are empty.
        if (properties.getClassPath().isEmpty() &&
            properties.getLibraries().isEmpty())
        {
          throw new BuildException(
            "<" + properties.getCommandType() + "> task requires " +
            "<classpath> or <libraries> element");
        }
      }
      break;
      case GENERATE:
      {
        // GENERATE accepts only a classpath. Libraries alone do not satisfy it.
        if (properties.getClassPath().isEmpty())
        {
          throw new BuildException(
            "<generate> task requires classpath attribute or " +
            "<classpath> element");
        }
      }
      break;
    }

    try
    {
      // This task is passed as the CommandOutput, so validation messages go to the Ant log and use
      // the element and attribute wording from propertyDescription.
      properties.validate(this);

      Command.execute(properties, this);
    }
    catch (Exception e)
    {
      // Every exception, including a runtime BuildException, is rewrapped with its message and
      // cause, so Ant reports a build failure.
      throw new BuildException(e.getMessage(), e);
    }
  }

  /**
   * Logs an error message.
   *
   * @param   error     A format string.
   * @param   arguments Format arguments.
   */
  @Override
  public void error(String error, Object... arguments)
  {
    // The text is a format string, so a literal '%' in it must be written "%%" or String.format
    // throws.
    getProject().log(String.format(error, arguments), Project.MSG_ERR);
  }

  /**
   * Logs a warning message.
   *
   * @param   warning   A format string.
   * @param   arguments Format arguments.
   */
  @Override
  public void warning(String warning, Object... arguments)
  {
    getProject().log(String.format(warning, arguments), Project.MSG_WARN);
  }

  /**
   * Logs an informational message.
   *
   * @param   note      A format string.
   * @param   arguments Format arguments.
   */
  @Override
  public void note(String note, Object... arguments)
  {
    getProject().log(String.format(note, arguments), Project.MSG_INFO);
  }

  /**
   * Logs a verbose message.
   *
   * @param   note      A format string.
   * @param   arguments Format arguments.
   */
  @Override
  public void coarse(String note, Object... arguments)
  {
    // Logged at verbose level, which Ant shows only when run with -v.
    getProject().log(String.format(note, arguments), Project.MSG_VERBOSE);
  }

  /**
   * Logs a debug message.
   *
   * @param   note      A format string.
   * @param   arguments Format arguments.
   */
  @Override
  public void fine(String note, Object... arguments)
  {
    // Logged at debug level, which Ant shows only when run with -d.
    getProject().log(String.format(note, arguments), Project.MSG_DEBUG);
  }

  /**
   * Returns a user-friendly identifier for the property.
   *
   * @param       propertyName    The name of the property.
   *
   * @return      A user-friendly identifier for the property.
   */
  @Override
  public String propertyDescription(String propertyName)
  {
    String description;

    // Names are matched exactly and case-sensitively. baseline0 and baseline1 are both reported as
    // the <baselines> element. Any other name is reported as an attribute.
    switch (propertyName)
    {
      case "annotatedclasspath":    description = "<annotatedclasspath> element";
        break;

      case "baselines":            description = "<baselines> element";
        break;

      case "baseline0":            description = "<baselines> element";
        break;

      case "baseline1":            description = "<baselines> element";
        break;

      case "bootclasspath":        description = "<bootclasspath> element";
        break;

      case "classpath":            description = "<classpath> element";
        break;

      case "dependencies":            description = "<dependencies> element";
        break;

      case "exports":             description = "<exports> element";
        break;

      case "libraries":           description = "<libraries> element";
        break;

      default:
        description = propertyName + " attribute";
        break;
    }

    return description;
  }

  /**
   * Returns a user-friendly identifier for the output type.
   *
   * @param       outputType      The output type.
   *
   * @return      A user-friendly identifier for the output type.
   */
  @Override
  public String propertyDescription(CommandInput.OutputType outputType)
  {
    // Names both ways a user can request this output: as an entry in the comma-separated output
    // attribute, or as its own file attribute.
    return "\"" + outputType.getTypeName() + "\" in output attribute, " +
           "or \"" + outputType.getOptionName() + "\" attribute";
  }

  /**
   * Returns a user-friendly identifier for a library or extension
   * based on the Id.
   *
   * @param       libraryId       A library's identifier.
   *
   * @return      A user-friendly identifier for a library or extension
   *              based on the Id.
   */
  @Override
  public String libraryOrExtensionDescription(String libraryId)
  {
    // Both element forms are named because an id alone does not tell a library from an extension.
    return "<library id=\"" + libraryId + "\"/> or " +
           "<extension id=\"" + libraryId + "\"/>";
  }
}
