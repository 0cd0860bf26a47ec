/*
 * Runs one command of the exports tool and returns its exit status. execute picks the work by
 * command type: GENERATE, ANALYZE, MERGE and CAPTURE build a ClassPathModel from libraries,
 * extensions, class path and boot class path entries, write the requested reports and may compare
 * against a baseline; COMPARE reads two baselines and compares them; CONVERT turns uses files or
 * audit reports into CSV, signature or export specification files. One NameSpace,
 * NestedFileSystemPool and Log are created per execute call and passed to every helper, and the
 * fileTrees map filled while the scope is configured is handed to each ClassPathRoot created
 * afterwards. The issues and traces logs are written in a finally block, so they are written even
 * when the command fails. The exit status is the number of comparison errors, or zero when no
 * comparison runs.
 */
package oracle.javatools.exports.command;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Manifest;

import javax.xml.parsers.ParserConfigurationException;

import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.classpath.AccessPolicy;
import oracle.javatools.exports.classpath.BaselineComparison;
import oracle.javatools.exports.classpath.BaselineReaderWriter;
import oracle.javatools.exports.classpath.ClassPathModel;
import oracle.javatools.exports.classpath.ClassPathModel.LibraryDescription;
import oracle.javatools.exports.classpath.ClassPathRoot;
import oracle.javatools.exports.classpath.FileAccessPolicy;
import oracle.javatools.exports.classpath.FileTree;
import oracle.javatools.exports.classpath.Member;
import oracle.javatools.exports.classpath.NestedFileSystemPool;
import oracle.javatools.exports.classpath.Package;
import oracle.javatools.exports.classpath.Type;
import oracle.javatools.exports.command.ClassesSource.SourceType;
import oracle.javatools.exports.command.CommandInput.OutputType;
import oracle.javatools.exports.comment.RemediationCommentsWriter;
import oracle.javatools.exports.common.Iterables;
import oracle.javatools.exports.common.StringPool;
import oracle.javatools.exports.data.KnownFile;
import oracle.javatools.exports.extension.Extension;
import oracle.javatools.exports.file.NestedFileSystemProvider;
import oracle.javatools.exports.file.NullBufferedWriter;
import oracle.javatools.exports.file.PathKey;
import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.file.ZippingReaderWriter;
import oracle.javatools.exports.installation.Installation;
import oracle.javatools.exports.installation.Macros;
import oracle.javatools.exports.library.ClassPathEntry;
import oracle.javatools.exports.library.ExportLibrary;
import oracle.javatools.exports.library.ExportLibraryReader;
import oracle.javatools.exports.library.ExportLibraryWriter;
import oracle.javatools.exports.library.FileExportLibrary;
import oracle.javatools.exports.library.FileExportLibrary.LibraryFlag;
import oracle.javatools.exports.library.LibraryDependency;
import oracle.javatools.exports.library.LibraryScope;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.message.LogWriter;
import oracle.javatools.exports.message.Message;
import oracle.javatools.exports.message.Scope;
import oracle.javatools.exports.message.Severity;
import oracle.javatools.exports.name.ElementName;
import oracle.javatools.exports.name.NameFormat;
import oracle.javatools.exports.name.NameSpace;
import oracle.javatools.exports.name.PackageName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.exports.report.CompositeIssueProperty;
import oracle.javatools.exports.report.FacadeIssueProperty;
import oracle.javatools.exports.report.IssueProperty;
import oracle.javatools.exports.report.IssuesReport;
import oracle.javatools.exports.specification.ExportDomain;
import oracle.javatools.exports.specification.ExportLinkage;
import oracle.javatools.exports.specification.ExportSpecification;
import oracle.javatools.exports.specification.ExportSpecificationReader;
import oracle.javatools.exports.specification.ExportSpecificationWriter;
import oracle.javatools.exports.specification.Merge;
import oracle.javatools.exports.specification.SpecificationScope;
import oracle.javatools.exports.uses.DiscreteUsesHandler;
import oracle.javatools.exports.uses.DiscreteUsesWriter;
import oracle.javatools.exports.uses.PackageUses;
import oracle.javatools.exports.uses.TypeUses;
import oracle.javatools.exports.uses.UsesModel;
import oracle.javatools.exports.uses.UsesReaderWriter;
import oracle.javatools.exports.uses.UsesSupplier;

import org.xml.sax.SAXException;

/**
 * Executes command, writing logs and console output as specified.
 */
public class Command {
  /**
   * Executes command as specified.
   * @param commandInput command input, determines actions to be performed and output written
   * @param commandOutput command output console writer
   * @return exit status (number of errors reported by e.g. <code>compare</code>)
   * @throws CommandException if command cannot be executed
   */
  public static int execute(CommandInput commandInput, CommandOutput commandOutput)
    throws CommandException {
    // The start time is taken before any work. The logged total below excludes log writing, while
    // the console total computed after the finally block includes it.
    long commandStart = System.currentTimeMillis();
    // The flag passed to the new log is true when traces are requested either by the traces switch
    // or as a TRACES output, which writeLogs later writes out.
    Log log = Log.newLog(commandInput.isTraces() || commandInput.hasOutput(OutputType.TRACES));

    // The Java version is sent both to the console and to the log. The code source line that
    // follows is reported the same way, and its returned string is not used here.
    String javaVersion = System.getProperty("java.version");
    commandOutput.note("Java version %s", javaVersion);
    log.note("java-version", "java version %s", javaVersion);
    writeCodeSource(commandOutput, log);

    // Create name management
    NameSpace nameSpace = new NameSpace();
    // Every ClassPathRoot and baseline reader created during this call shares this pool.
    NestedFileSystemPool nestedFileSystemPool = new NestedFileSystemPool();
    // Each branch of the switch assigns exitStatus or throws, which keeps it definitely assigned
    // when the completion notes after the finally block read it.
    int exitStatus;
    try {
      // GENERATE, ANALYZE, MERGE and CAPTURE share model construction. COMPARE works only from two
      // baseline files, and CONVERT never builds a class path model.
      switch (commandInput.getCommandType()) {
      case GENERATE:
      case ANALYZE:
      case MERGE:
      case CAPTURE: {
        // Collect controlled and uncontrolled class path entries
        ClassPathModel model = createClassPathModelFromClasses(commandInput, commandOutput, nameSpace,
                                                               nestedFileSystemPool, log);
        // The supplier pairs the uses aggregate with the model. writeReports and compareModels
        // call get() on it only when an output that needs uses is requested.
        UsesSupplier recentUses = new UsesSupplier(commandInput.getUsesAggregate(),
                                                   KnownFile.RECENTLY_USED_MESSAGES, model, log);
        // All reports, including the BASELINE output, are written before any comparison, so a
        // comparison failure cannot prevent them from being written.
        writeReports(commandInput, commandOutput, model, recentUses, log);
        // A comparison needs both a compareTo baseline and the BASELINE output. For example, a
        // MERGE with compareTo but without BASELINE leaves exitStatus at 0, and the completion
        // note still reports "no comparison errors".
        if ((commandInput.getCompareTo() != null) && commandInput.hasOutput(OutputType.BASELINE)) {
          // Compare with baseline generated by merge
          ClassPathModel referenceModel = BaselineReaderWriter.read(commandInput.getCompareTo(),
                                                                    commandInput.getMiddlewareHome(),
                                                                    model.getBootRoots(),
                                                                    model.getNameSpace(),
                                                                    nestedFileSystemPool,
                                                                    model.getCommentPool(),
                                                                    log);
          // The baseline read from compareTo serves as the reference, and the freshly built model
          // serves as the revision.
          exitStatus = compareModels(referenceModel, model, commandInput, commandOutput, recentUses, log);
        } else {
          exitStatus = 0;
        }
        break;
      }
      case COMPARE:
        // Compare baselines
        StringPool commentPool = StringPool.synchronizedPool();
        // The boot roots are built once and passed to both baseline reads, so both models resolve
        // JDK types against the same roots.
        List<ClassPathRoot> bootRoots = createBootClassPathRoots(commandInput, nameSpace, nestedFileSystemPool, log);
        // Both reads use the same NameSpace and pool, so names from the reference and revised
        // models come from one name space when they are compared.
        ClassPathModel referenceModel = BaselineReaderWriter.read(commandInput.getBaseline0(),
                                                                  commandInput.getMiddlewareHome(),
                                                                  bootRoots,
                                                                  nameSpace,
                                                                  nestedFileSystemPool,
                                                                  commentPool,
                                                                  log);
        ClassPathModel revisedModel = BaselineReaderWriter.read(commandInput.getBaseline1(),
                                                                commandInput.getMiddlewareHome(),
                                                                bootRoots,
                                                                nameSpace,
                                                                nestedFileSystemPool,
                                                                commentPool,
                                                                log);

        // Uses come from the aggregate
        UsesSupplier recentUses = new UsesSupplier(commandInput.getUsesAggregate(),
                                                   KnownFile.RECENTLY_USED_MESSAGES,
                                                   referenceModel,
                                                   log);
        // The uses supplier is tied to the reference model, and the revised model is compared
        // against it.
        exitStatus = compareModels(referenceModel, revisedModel, commandInput, commandOutput, recentUses, log);
        break;
      case CONVERT: {
        // Create domain and set up output
        configureScope(commandInput, commandOutput, new HashMap<Path, FileTree>(),
                       nameSpace, new Macros(commandInput.getMiddlewareHome(), log), log);
        // configureScope runs here only for its side effects: it reports the chosen domain, reads
        // scope files, and throws when a named domain cannot be read. The domain it returns is
        // discarded for CONVERT.
        Path toSignature = commandInput.getToSignature();
        Path toExport = commandInput.getToExport();
        Path toCsv = commandInput.getToCsv();
        // nameFormat is effectively final, so the anonymous API property facade below can capture
        // it.
        NameFormat nameFormat = commandInput.getApiFormat();

        // Read input(s)
        List<Path> files = commandInput.getFiles();
        // A null file list counts as zero files, and the rest of the branch tests filesSize rather
        // than files.
        int filesSize = files == null ? 0 : files.size();
        // Exactly one input whose name does not end in ".xml" selects uses-file conversion. For
        // example, files [uses.txt] take this branch, while [report.xml] or [a.txt, b.txt] go to
        // the audit report branch.
        if ((filesSize == 1) && !files.get(0).getFileName().toString().endsWith(".xml")) {
          UsesModel uses = new UsesModel();
          // The list holds exactly one path on this branch, so the loop reads a single uses file
          // into the model.
          for (Path path : files) {
            UsesReaderWriter.readUses(uses, path, nameSpace, false, log);
          }
          // The export specification is created from the uses, scoped by the toExport property
          // description, and given the owner, consumers and access from the input. It is written
          // only when a toExport path is given.
          if (toExport != null) {
            // An IOException from the writer becomes a CommandException, and the success note is
            // printed only after the write returns.
            ExportSpecification specification = uses.createExportSpecification(new Scope(commandOutput.propertyDescription("toExport")),
                                                                               commandInput.getOwner(),
                                                                               commandInput.getConsumers(),
                                                                               commandInput.getAccess());
            try {
              new ExportSpecificationWriter().write(specification, toExport);
            } catch (IOException e) {
              throw new CommandException(e, "Uses export specification %s not created: %s", toExport, e);
            }
            commandOutput.note("Uses export specification written to %s", toExport);
          }
          // The signature list is formatted with the API name format. Like the export
          // specification, it is written only when its target path is given.
          if (toSignature != null) {
            try {
              UsesReaderWriter.writeSignatureFile(uses, nameFormat, toSignature);
            } catch (IOException e) {
              throw new CommandException(e, "Uses signatures list %s not created: %s", toSignature, e);
            }
            commandOutput.note("Uses signatures list written to %s", toSignature);
          }
        } else {
          // Process input(s) intended for output from audit report(s)
          Set<String> rules = commandInput.getRules();
          // When the remove flag is set, the report receives a regular expression anchored at the
          // start that matches "/ade/", one segment of letters, digits, '_' or '-', and a trailing
          // '/'. For example, it matches "/ade/view_1/" at the front of "/ade/view_1/src/A.java".
          // Otherwise the pattern is null.
          String pathPrefixPattern = commandInput.isRemoveAdeViewRoot() ? "^/ade/[A-Za-z0-9_-]+/" : null;
          IssuesReport report = new IssuesReport(rules, pathPrefixPattern);
          // The handler is registered before any property lookup, so its properties, including
          // DiscreteUsesHandler.API, can be returned by getProperty below.
          report.addIssueHandler(new DiscreteUsesHandler());

          // Process properties
          List<String> propertyNames = new ArrayList<>(commandInput.getProperties());
          if (propertyNames.isEmpty()) {
            propertyNames = Arrays.asList("WORKSPACE", "PROJECT", "FILE", "LINE", "RULE", "SUPPRESSED", "MESSAGE");
          }
          // The array is sized by raw entries. A composite whose bracket spans several entries
          // consumes more than one entry, so count can end lower than the array length, and the
          // array is trimmed afterwards.
          IssueProperty<?>[] properties = new IssueProperty<?>[propertyNames.size()];
          int count = 0;
          for (int i = 0; i < propertyNames.size(); i++) {
            String name = propertyNames.get(i);
            // A '[' marks a composite property. For example, the entries "X[A", "B", "C]" give
            // composite X over A, B and C, and the single entry "X[A]" gives X over A alone.
            int left = name.indexOf('[');
            // A '[' in the first position would leave no name for the composite, so it is
            // rejected.
            if (left == 0) {
              throw new CommandException("%s value \"%s\" not valid, expected property name before '['",
                                         commandOutput.propertyDescription("properties"), name);
            }
            boolean composited = left > 0;
            List<String> compositedNames;
            if (composited) {
              String remainder = name.substring(left + 1);
              name = name.substring(0, left);
              compositedNames = new ArrayList<>();
              while (true) {
                // Each entry without a closing ']' is added whole, and the loop advances i to the
                // next entry. When an entry ends in ']', it is added without the bracket and the
                // loop stops.
                if (remainder.charAt(remainder.length() - 1) != ']') {
                  compositedNames.add(remainder);
                  // Fetch next
                  ++i;
                  // If the entries run out before a ']' appears, the loop breaks with the names
                  // collected so far. For example, "X[A", "B" gives X over A and B.
                  if (i < propertyNames.size()) {
                    remainder = propertyNames.get(i);
                    continue;
                  }
                } else {
                  compositedNames.add(remainder.substring(0, remainder.length() - 1));
                }
                break;
              }
            } else {
              // A plain name is treated as a composite of one, so the lookup loop below handles
              // both forms.
              compositedNames = Collections.singletonList(name);
            }
            IssueProperty<?>[] compositedProperties = new IssueProperty<?>[compositedNames.size()];
            for (int c = 0; c < compositedProperties.length; c++) {
              String composedName = compositedNames.get(c);
              // Each component name is looked up in the report. An unknown name aborts the command
              // with a message listing the supported names, each quoted and joined with "and/or".
              IssueProperty<?> property = report.getProperty(composedName);
              if (property == null) {
                // The message quotes the name as written before the bracket. For a composite, that
                // is the outer name rather than the failing component.
                throw new CommandException("%s value \"%s\" not valid, %s",
                                           commandOutput.propertyDescription("properties"), name,
                                           list(report.getPropertyNames(), true, "no names supported",
                                                "use: ", "and/or"));
              }
              // The check compares object identity against the handler's API constant. Only that
              // property is wrapped, so its ElementName values print as qualified names in the
              // chosen nameFormat.
              if (property == DiscreteUsesHandler.API) {
                // Special handling for qualified names format
                property = new FacadeIssueProperty<ElementName>(DiscreteUsesHandler.API) {
                    @Override
                    public String toString(ElementName value) {
                      return value.getQualifiedName(nameFormat);
                    }
                  };
              }
              compositedProperties[c] = property;
            }
            // A composite entry yields one CompositeIssueProperty named by the outer name, and a
            // plain entry yields its single looked-up property.
            properties[count++] = composited ? new CompositeIssueProperty(name, compositedProperties)
                                             : compositedProperties[0];
          }
          if (count < properties.length) {
            // Java evaluates the arguments left to right, so the old array is read as the source
            // before properties is reassigned to the shorter destination. For example, the entries
            // "X[A", "B]", "LINE" fill 2 of 3 slots, and the copy leaves an array of length 2.
            System.arraycopy(properties, 0, properties = new IssueProperty<?>[count], 0, count);
          }

          // Process exclude-if-empty
          IssueProperty<?>[] propertiesExcludeIfEmpty = new IssueProperty<?>[commandInput.getExcludeEmpty().size()];
          if (propertiesExcludeIfEmpty.length > 0) {
            int index = 0;
            outerLoop:
            for (String name : commandInput.getExcludeEmpty()) {
              for (IssueProperty<?> property : properties) {
                if (name.equalsIgnoreCase(property.getName())) {
                  propertiesExcludeIfEmpty[index++] = property;
                  // Once a match is found, the labeled continue moves to the next exclude name.
                  // Falling out of the inner loop therefore means the name matched no property.
                  continue outerLoop;
                }
              }
              // No match throw an exception
              throw new CommandException("%s value \"%s\" not valid, %s",
                                         commandOutput.propertyDescription("excludeempty"), name,
                                         list(propertyNames, true, "no names eligible",
                                              "eligible names: ", "and/or"));
            }
          }

          // Process left and right inputs if present
          Path left = commandInput.getLeft();
          Path right = commandInput.getRight();
          // The pairing of left and right is checked only by an assertion, so with assertions
          // disabled the code relies on the input already enforcing it.
          assert (left == null) == (right == null);
          // Without left and right, every listed audit report is read into the one report, and the
          // CSV and signature outputs are then written from that accumulated report.
          if (left == null) {
            // Read uses audit reports
            if (filesSize == 0) {
              // This branch is reached only with zero files, with more than one file, or with a
              // single ".xml" file. Zero files cannot be processed here.
              throw new CommandException("%s or %s and %s required",
                                         commandOutput.propertyDescription("files"),
                                         commandOutput.propertyDescription("left"),
                                         commandOutput.propertyDescription("right"));
            }
            for (Path path : files) {
              try {
                // A SAXException from parsing is wrapped with the report path, so the console
                // shows which file failed.
                report.read(path);
              } catch (SAXException e) {
                throw new CommandException(e, "Audit report %s not read: %s", path, e);
              }
            }
            if (toCsv != null) {
              try {
                // The CSV uses the header and delimiter options. Rows are dropped according to the
                // exclude-if-empty properties gathered above.
                DiscreteUsesWriter.writeCSV(report, toCsv, commandInput.isHeader(), commandInput.getDelimiter(),
                                            properties, propertiesExcludeIfEmpty);
                commandOutput.note("Uses CSV list written to %s", toCsv);
              } catch (IOException e) {
                throw new CommandException(e, "Uses CSV list %s not created: %s", toCsv, e);
              }
            }
            if (toSignature != null) {
              try {
                // The signatures are written from the accumulated report, using the API name
                // format and the source from the input.
                DiscreteUsesWriter.writeSignatures(report, nameFormat, toSignature, commandInput.getSource());
              } catch (IOException e) {
                throw new CommandException(e, "Uses signatures %s not created: %s", toSignature, e);
              }
              commandOutput.note("Uses signature list written to %s", toSignature);
            }
          } else {
            // The left/right comparison produces only a CSV of differences, so it cannot run
            // without a tocsv target.
            if (toCsv == null) {
              throw new CommandException("%s and %s requires %s",
                                         commandOutput.propertyDescription("left"),
                                         commandOutput.propertyDescription("right"),
                                         commandOutput.propertyDescription("tocsv"));
            }
            Collection<IssuesReport.Difference> differences;
            // With no files, the left and right paths are each one report, and the two are
            // compared on the selected properties.
            if (filesSize == 0) {
              // Perform report-based comparison
              IssuesReport leftReport = new IssuesReport(report);
              IssuesReport rightReport = new IssuesReport(report);
              try {
                leftReport.read(left);
              } catch (SAXException e) {
                throw new CommandException(e, "Audit report %s not read: %s", left, e);
              }
              try {
                rightReport.read(right);
              } catch (SAXException e) {
                throw new CommandException(e, "Audit report %s not read: %s", right, e);
              }
              differences = IssuesReport.compare(leftReport, rightReport, properties);
            } else {
              // Perform report set-based comparison
              Path root = files.get(0).startsWith(left) ? left : right;
              // A TreeSet sorts the relative paths and removes duplicates. For example, with left
              // /a, right /b and files /a/y/r.xml and /a/x/r.xml, x/r.xml is compared first and
              // then y/r.xml, each read from /a and /b.
              Set<Path> relativePaths = new TreeSet<>();
              differences = new ArrayList<>();
              for (Path path : files) {
                if (!path.startsWith(root)) {
                  throw new CommandException("Path %s not relative to root %s", path, root);
                }
                Path relativePath = root.relativize(path);
                relativePaths.add(relativePath);
              }
              // Each relative path gets a fresh pair of reports. The differences from all pairs
              // are appended in sorted path order into one collection.
              for (Path path : relativePaths) {
                IssuesReport leftReport = new IssuesReport(report);
                IssuesReport rightReport = new IssuesReport(report);
                try {
                  leftReport.read(left.resolve(path));
                } catch (SAXException e) {
                  throw new CommandException(e, "Audit report %s not read: %s", left.resolve(path), e);
                }
                try {
                  rightReport.read(right.resolve(path));
                } catch (SAXException e) {
                  throw new CommandException(e, "Audit report %s not read: %s", right.resolve(path), e);
                }
                differences.addAll(IssuesReport.compare(leftReport, rightReport, properties));
              }
            }
            try {
              // The differences CSV uses the same header flag, delimiter and selected properties
              // as the plain CSV output.
              DiscreteUsesWriter.writeDifferences(differences, toCsv, commandInput.isHeader(),
                                                  commandInput.getDelimiter(), properties);
              commandOutput.note("Uses differences CSV list written to %s", toCsv);
            } catch (IOException e) {
              throw new CommandException(e, "Uses differences CSV list %s not created: %s", toCsv, e);
            }
          }
        }
        // CONVERT has no comparison to count, so its exit status is zero whenever it completes.
        exitStatus = 0;
        break;
      }
      default:
        // Reached only if a command type is added without a case here.
        throw new IllegalStateException("unexpected state " + commandInput.getCommandType());
      }
      // The processing time is recorded as both a note and a trace, so it appears in the issues
      // log as well as in the traces log.
      long totalProcessingTime = System.currentTimeMillis() - commandStart;
      log.note("command-time-total", "total processing time: %dms", totalProcessingTime);
      log.trace("command-time-total", "total processing time: %dms", totalProcessingTime);
    } finally {
      // Because writeLogs runs in finally, messages logged before a failure still reach the issues
      // and traces files. If writeLogs itself throws, its exception replaces the one in flight.
      writeLogs(commandInput, commandOutput, log);
    }

    // The completion note and the returned status are reached only when the command and the log
    // writing both succeed.
    long totalTime = System.currentTimeMillis() - commandStart;
    switch (commandInput.getCommandType()) {
    case ANALYZE:
      commandOutput.note("Analysis completed in %dms", totalTime);
      break;
    case GENERATE:
      commandOutput.note("%s created in %dms", commandInput.getOutputPath(OutputType.EXPORTS), totalTime);
      break;
    case MERGE:
      // MERGE and CAPTURE with a compareTo baseline print the same combined summary, whose count
      // comes from exitStatus.
      if (commandInput.getCompareTo() != null) {
        commandOutput.note("Merge, capture, and comparison completed in %dms: %s", totalTime,
                           comparisonSummary(exitStatus));
      } else {
        commandOutput.note("Merge completed in %dms", totalTime);
      }
      break;
    case CAPTURE:
      if (commandInput.getCompareTo() != null) {
        commandOutput.note("Merge, capture, and comparison completed in %dms: %s", totalTime,
                           comparisonSummary(exitStatus));
      } else {
        commandOutput.note("Merge and capture completed in %dms", totalTime);
      }
      break;
    case COMPARE:
      commandOutput.note("Comparison completed in %dms: %s", totalTime, comparisonSummary(exitStatus));
      break;
    case CONVERT:
      commandOutput.note("Conversion completed in %dms", totalTime);
      break;
    default:
      commandOutput.note("Processing completed in %dms", totalTime);
      break;
    }
    return exitStatus;
  }

  /**
   * The summary form follows the count: 0 gives "no comparison errors", 1 gives "1 comparison
   * error", and 7 gives "7 comparison errors".
   */
  private static String comparisonSummary(int errorCount) {
    switch (errorCount) {
    case 0:
      return "no comparison errors";
    case 1:
      return "1 comparison error";
    default:
      return errorCount + " comparison errors";
    }
  }

  /**
   * Writes logs requested.
   * @param commandInput command input
   * @param commandOutput command output console writer
   * @param log recorded log
   * @throws CommandException if the log cannot be written
   */
  protected static void writeLogs(CommandInput commandInput, CommandOutput commandOutput, Log log)
    throws CommandException {
    // The issues log is a filtered view of the same Log that the traces log is written from.
    if (commandInput.hasOutput(OutputType.ISSUES)) {
      // Filter messages
      List<String> excludedIds = Arrays.asList("-model-member-deprecated",
                                               "-model-misplaced-types",
                                               "-model-type-deprecated",
                                               "-model-type-misplaced",
                                               "-type-exported-not-members",
                                               "-uses-missing-*");
      // Notes are included only for classes
      EnumSet<Severity> includedSeverities = EnumSet.range(Severity.ERROR, commandInput.isClasses()
                                                                         ? Severity.NOTE : Severity.WARNING);
      StringBuilder description = new StringBuilder();
      // The complement of the included severities is what the description names as excluded, for
      // example the notes when classes are not requested.
      EnumSet<Severity> excludedSeverities = EnumSet.complementOf(includedSeverities);
      if (!excludedSeverities.isEmpty()) {
        description.append("issues with ");
        description.append("severit");
        // The wording follows the number of excluded severities: one gives "severity X", two give
        // "severities X and Y", and three or more give "severities X, Y, and Z", each in the
        // enum's toString form.
        switch (excludedSeverities.size()) {
        case 1:
          description.append("y ").append(excludedSeverities.iterator().next());
          break;
        case 2:
          Iterator<Severity> i = excludedSeverities.iterator();
          description.append("ies ").append(i.next()).append(" and ").append(i.next());
          break;
        default:
          i = excludedSeverities.iterator();
          description.append("ies ");
          // The loop appends all but the last severity, each followed by ", ", so the final "and "
          // completes a serial list.
          for (int n = 0; n < excludedSeverities.size() - 1; n++) {
            description.append(i.next()).append(", ");
          }
          description.append("and ").append(i.next());
          break;
        }
      }
      if (!excludedIds.isEmpty()) {
        // "issues with " opens the text when no severity was excluded. Otherwise " or " joins the
        // id clause onto the severity clause.
        description.append(description.length() == 0 ? "issues with " : " or ");
        switch (excludedIds.size()) {
        case 1:
          // substring(1) drops the leading '-' before an id is shown, so "-uses-missing-*" is
          // shown as "uses-missing-*".
          description.append("with id ").append(excludedIds.iterator().next().substring(1));
          break;
        case 2:
          Iterator<String> i = excludedIds.iterator();
          description.append("the following ids: ").append(i.next().substring(1)).append(" and ").append(i.next().substring(1));
          break;
        default:
          i = excludedIds.iterator();
          description.append("the following ids: ");
          // As with the severities, every id but the last is followed by ", ", which yields "the
          // following ids: a, b, ..., and uses-missing-*".
          for (int n = 0; n < excludedIds.size() - 1; n++) {
            description.append(i.next().substring(1)).append(", ");
          }
          description.append("and ").append(i.next().substring(1));
          break;
        }
      }
      // Write the filtered log
      LogWriter logWriter = new LogWriter(commandInput.getMiddlewareHome());
      logWriter.setIds(excludedIds);
      logWriter.setAttributes(EnumSet.of(LogWriter.SCOPE,
                                         LogWriter.SEVERITY,
                                         LogWriter.MESSAGE));
      logWriter.setSeverities(includedSeverities);
      // createDirectory creates the parent directories of the output file, not a directory at the
      // file's own path.
      createDirectory(commandInput.getOutputPath(OutputType.ISSUES));
      if (description.length() > 0) {
        // The exclusion description is given to the writer as an extra NOTE message with the id
        // "log-exclusions", and the same text is echoed to the console.
        logWriter.write(log, commandInput.getOutputPath(OutputType.ISSUES),
                        new Message(Severity.NOTE, "log-exclusions", "Excludes " + description));
        commandOutput.note("Issues log (%s) written to %s (excluding %s)",
                           commandOutput.propertyDescription(OutputType.ISSUES),
                           commandInput.getOutputPath(OutputType.ISSUES),
                           description);
      } else {
        logWriter.write(log, commandInput.getOutputPath(OutputType.ISSUES));
        commandOutput.note("Issues log (%s) written to %s",
                           commandOutput.propertyDescription(OutputType.ISSUES),
                           commandInput.getOutputPath(OutputType.ISSUES));
      }
    }
    if (commandInput.hasOutput(OutputType.TRACES)) {
      // Write the log
      log.trace("command-completed", "%s completed", commandInput.getCommandType());
      LogWriter logWriter = new LogWriter(commandInput.getMiddlewareHome());
      // No ids are filtered and only TRACE messages are kept. Each line therefore carries the
      // time, id and message of one trace.
      logWriter.setIds(Collections.<String>emptyList());
      logWriter.setAttributes(EnumSet.of(LogWriter.TIME, LogWriter.ID, LogWriter.MESSAGE));
      logWriter.setSeverities(EnumSet.of(Severity.TRACE));
      createDirectory(commandInput.getOutputPath(OutputType.TRACES));
      logWriter.write(log, commandInput.getOutputPath(OutputType.TRACES));
      commandOutput.note("Traces log (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.TRACES),
                         commandInput.getOutputPath(OutputType.TRACES));
    }
  }

  /**
   * Create class path model from input command.
   */
  private static ClassPathModel createClassPathModelFromClasses(CommandInput commandInput,
                                                                CommandOutput commandOutput,
                                                                NameSpace nameSpace,
                                                                NestedFileSystemPool nestedFileSystemPool,
                                                                Log log)
    throws CommandException {
    // Scope directories and archives read by configureScope are recorded in this map, which is
    // then passed to every ClassPathRoot created below.
    Map<Path, FileTree> fileTrees = new HashMap<>();
    StringPool commentPool = StringPool.synchronizedPool();
    Macros macros = new Macros(commandInput.getMiddlewareHome(), log);
    // The scope must be configured before any root is created, because the domain it returns feeds
    // the access policies and export specifications of those roots.
    ExportDomain domain = configureScope(commandInput, commandOutput, fileTrees, nameSpace, macros, log);
    List<ClassPathRoot> bootRoots = createBootClassPathRoots(commandInput, nameSpace,
                                                             nestedFileSystemPool, log);

    boolean validating = commandInput.isValidating();
    commandOutput.note("Schema validation %s", validating ? "enabled" : "disabled");
    // The reader receives the schema validation flag and, as its next argument, the inverse of
    // that flag.
    ExportSpecificationReader specificationReader = new ExportSpecificationReader(nameSpace, domain,
                                                                                  validating,
                                                                                  !validating);
    // The installation is rooted at the middleware home. It resolves library and extension
    // sources, and it supplies library aliases for the descriptions below.
    Installation installation = new Installation(commandInput.getMiddlewareHome(),
                                                 specificationReader, commentPool, log);
    // Insertion-ordered maps keep the roots and libraries in discovery order. Because putIfAbsent
    // keeps the first root for each reference path, earlier sources win over later ones.
    LinkedHashMap<PathKey, ClassPathRoot> roots = new LinkedHashMap<>();
    LinkedHashMap<FileExportLibrary, Map<ClassPathEntry, ClassPathRoot>> libraries = new LinkedHashMap<>();
    // For ANALYZE, MERGE and CAPTURE, a non-empty libraries option replaces the raw class path.
    // Only when it is empty does control fall through to the class path handling shared with
    // GENERATE.
    switch (commandInput.getCommandType()) {
    case ANALYZE:
    case MERGE:
    case CAPTURE:
      // Create libraries first
      if (!commandInput.getLibraries().isEmpty()) {
        // Libraries are created with librariesOnly set to true, so any source that fails to
        // resolve aborts the command.
        createRootsFromSources(new Scope(commandOutput.propertyDescription("libraries")), domain,
                               installation, commandInput.getLibraries(), true, libraries, roots,
                               fileTrees, nameSpace, nestedFileSystemPool, commandOutput, log);
        break;
      }
      // FALLTHROUGH
    case GENERATE:
      // Create raw class path entries if no libraries
      Scope classPathScope = new Scope(commandOutput.propertyDescription("classpath"));
      // GENERATE derives access from annotations for the owner within the domain. The other
      // commands treat every raw class path entry as EXPORTED within a new ExportDomain, the same
      // construction configureScope uses for the universal domain.
      AccessPolicy policy;
      switch (commandInput.getCommandType()) {
      case GENERATE:
        policy = ClassPathRoot.annotationAccessPolicy(commandInput.getOwner(), domain);
        break;
      default:
        policy = new FileAccessPolicy(new ExportSpecification(classPathScope, CompatibilityAccess.EXPORTED,
                                                              new ExportDomain()));
        break;
      }
      for (Path path : commandInput.getClassPath()) {
        ClassPathRoot root = new ClassPathRoot(classPathScope, path, fileTrees, policy,
                                               nameSpace, nestedFileSystemPool, log);
        // A missing class path entry is fatal only when the fail option is set. Otherwise it is
        // warned about and its root is still added to the model.
        if (!root.exists()) {
          if (commandInput.isFailOnClassPathError()) {
            throw new CommandException("%s entry %s not found",
                                       commandOutput.propertyDescription("classpath"), path);
          }
          commandOutput.warning("%s entry %s not found",
                                commandOutput.propertyDescription("classpath"), path);
        }
        // A repeated class path entry with the same reference path keeps the first root created
        // for it.
        roots.putIfAbsent(root.getReferencePath(), root);
      }
      break;
    default:
      throw new IllegalStateException("unexpected state " + commandInput.getCommandType());
    }
    // Only the controlled libraries are counted, because dependencies are never recorded in the
    // libraries map.
    commandOutput.note("Found %d librar%s", libraries.size(), libraries.size() != 1 ? "ies" : "y");
    // Always add boot class path roots
    for (ClassPathRoot root : bootRoots) {
      roots.putIfAbsent(root.getReferencePath(), root);
    }
    // Dependencies are created with librariesOnly set to false and no libraries map. Their
    // failures are reported as console errors instead of aborting, and their libraries are left
    // out of the library descriptions.
    createRootsFromSources(new Scope(commandOutput.propertyDescription("dependencies")), domain, installation,
                           commandInput.getDependencies(), false, null, roots, fileTrees, nameSpace,
                           nestedFileSystemPool, commandOutput, log);
    // The TreeSet sorts the descriptions by their natural order. Each description carries the
    // middleware home and the installation's aliases for that library name.
    TreeSet<LibraryDescription> libraryDescriptions = new TreeSet<>();
    for (ExportLibrary library : libraries.keySet()) {
      libraryDescriptions.add(new LibraryDescription(library, commandInput.getMiddlewareHome(),
                                                     installation.getAliases(library.getName())));
    }

    // The traversal monitor given to the model prints progress while the model traverses its
    // roots.
    return new ClassPathModel(commandInput.getSource(), domain, libraryDescriptions, roots,
                              new TraversalMonitor(commandOutput, log),
                              nameSpace, nestedFileSystemPool, commentPool, log);
  }

  private static List<ClassPathRoot> createBootClassPathRoots(CommandInput commandInput,
                                                              NameSpace nameSpace,
                                                              NestedFileSystemPool nestedFileSystemPool,
                                                              Log log)
    throws CommandException {
    Scope commandScope = new Scope("boot class path");
    List<Path> bootClassPath = commandInput.getBootClassPath();
    // An empty boot class path uses the default one. A single directory that contains a jmods
    // subdirectory is replaced by the sorted entries of that subdirectory.
    if (bootClassPath.isEmpty()) {
      bootClassPath = ClassPathRoot.getDefaultBootClassPath();
    } else if (bootClassPath.size() == 1) {
      Path javaHome = bootClassPath.get(0);
      // A single entry that is a file, or a directory without jmods, is used as given. For
      // example, [/jdk] with /jdk/jmods holding java.base.jmod and java.sql.jmod yields those two
      // paths, sorted.
      if (Files.isDirectory(javaHome)) {
        Path jmods = javaHome.resolve("jmods");
        if (Files.isDirectory(jmods)) {
          bootClassPath = new ArrayList<>();
          try (DirectoryStream<Path> stream = Files.newDirectoryStream(jmods)) {
            for (Path path : stream) {
              bootClassPath.add(path);
            }
          } catch (IOException e) {
            throw new CommandException(e, "Boot class path unspecified and jmods directory %s not read: %s", jmods, e);
          }
          Collections.sort(bootClassPath);
        }
      }
    }
    List<ClassPathRoot> bootRoots = new ArrayList<>(bootClassPath.size());
    for (Path path : bootClassPath) {
      // Boot roots are created with a null file tree map and a null access policy, and all share
      // one "boot class path" scope.
      bootRoots.add(new ClassPathRoot(commandScope, path, null, null,
                                      nameSpace, nestedFileSystemPool, log));
    }
    return bootRoots;
  }

  /**
   * Writes all requested reports from model and recentUses.
   * @param commandInput command input
   * @param commandOutput command output console writer
   * @param model model to be written
   * @param recentUses collected usages
   * @param log message log
   * @throws CommandException if any output is to be written and it cannot be written
   */
  private static void writeReports(CommandInput commandInput, CommandOutput commandOutput,
                                   ClassPathModel model, UsesSupplier recentUses, Log log)
    throws CommandException {
    // Shared collections
    ExportDomain domain = model.getDomain();
    SortedSet<LibraryDescription> libraries = model.getLibraries();
    // Comments are collected before any output is written because the recent-uses files below also
    // consume them. They stay null when neither comment nor recent-uses output is requested.
    Map<String, String> remediationComments = null;
    if (commandInput.hasOutput(OutputType.COMMENTS, OutputType.RECENT_EXPORTED, OutputType.RECENT_COMMENTED,
                               OutputType.RECENT_CONCEALED, OutputType.RECENT_UNCOMMENTED,
                               OutputType.RECENT_MIGRATED, OutputType.RECENT_MISSING)) {
      // GENERATE takes the comments recorded on the model's controlled packages, types and
      // members. The other commands take the resolved comments of the described libraries, with
      // conflicting duplicates warned about.
      switch (commandInput.getCommandType()) {
      case GENERATE:
        // Capture comments from model and put them in the remediation comments
        remediationComments = collectRemediationComments(model);
        break;
      default:
        // Addressed library comments are output as remediation comments
        remediationComments = collectRemediationComments(libraries, log);
        break;
      }
    }

    // The default directory is only reported here. The output paths from getOutputPath are used as
    // they are.
    if (commandInput.getDirectory() != null) {
      commandOutput.note("Default output directory is %s", commandInput.getDirectory());
    }
    if (commandInput.hasOutput(OutputType.EXPORTS)) {
      // Write automatically labeled export specification
      String owner = commandInput.getOwner();
      // An explicit owner is never overridden. Only an official run with no owner gets "all".
      if ((owner == null) && commandInput.isOfficial()) {
        // Official merges default the owner to all
        owner = "all";
        commandOutput.note("Setting owner to \"%s\" for FA merge", owner);
      }
      // The domain used for the specification is logged with an empty scope before the
      // specification is created.
      log.note("exports-domain", "domain for export specification: %s", domain).scope("");
      // The created specification is labeled "created exports" and built from the owner, source,
      // consumers and domain. CompatibilityAccess.RESTRICTED is passed as the last argument.
      ExportSpecification specification = model.createExportSpecification(new SpecificationScope("created exports"),
                                                                          owner,
                                                                          commandInput.getSource(),
                                                                          commandInput.getConsumers(),
                                                                          domain,
                                                                          CompatibilityAccess.RESTRICTED);
      // The parent directories are created before the path is taken, so the writer can create the
      // file in place.
      createDirectory(commandInput.getOutputPath(OutputType.EXPORTS));
      Path path = commandInput.getOutputPath(OutputType.EXPORTS);
      try {
        new ExportSpecificationWriter().write(specification, path);
      } catch (IOException e) {
        throw new CommandException(e, "Export specification %s not created: %s", path, e);
      }
      commandOutput.note("Export specification (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.EXPORTS),
                         path);
    }
    if (commandInput.hasOutput(OutputType.COMMENTS)) {
      createDirectory(commandInput.getOutputPath(OutputType.COMMENTS));
      Path path = commandInput.getOutputPath(OutputType.COMMENTS);
      try {
        // Write comments from remediation comments collected above
        RemediationCommentsWriter writer = new RemediationCommentsWriter();
        writer.setSorted(true);
        writer.setCommentType(RemediationCommentsWriter.Type.ATTRIBUTE);
        // remediationComments is not null here, because COMMENTS is one of the outputs that
        // triggered collecting them. The writer sorts the entries and writes each comment as an
        // attribute.
        writer.write(remediationComments, path);
      } catch (IOException e) {
        throw new CommandException("Comments file %s not created: %s", path, e);
      }
      commandOutput.note("Remediation comments (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.COMMENTS),
                         commandInput.getOutputPath(OutputType.COMMENTS));
    }
    if (commandInput.hasOutput(OutputType.LIBRARY)) {
      createDirectory(commandInput.getOutputPath(OutputType.LIBRARY));
      // The EXPORTS output path is passed as the default export specification even when EXPORTS
      // was not requested. If that path is null, writeLibraryFile writes no default mapping.
      writeLibraryFile(model, commandInput.getLibraryName(),
                       commandInput.getLibraryId(), commandInput.getLibraryDescription(),
                       commandInput.getOutputPath(OutputType.EXPORTS),
                       Collections.<URL>emptyList(),
                       commandInput.getOutputPath(OutputType.LIBRARY));
      commandOutput.note("Library (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.LIBRARY),
                         commandInput.getOutputPath(OutputType.LIBRARY));
    }
    if (commandInput.hasOutput(OutputType.EXPORTED)) {
      createDirectory(commandInput.getOutputPath(OutputType.EXPORTED));
      // The EXPORTED, RESTRICTED and CONCEALED signature lists are always written zipped, because
      // true is passed for zip.
      writeSignatureFile(model, CompatibilityAccess.EXPORTED, commandInput.getOutputPath(OutputType.EXPORTED), true);
      commandOutput.note("Exported signatures list (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.EXPORTED),
                         commandInput.getOutputPath(OutputType.EXPORTED));
    }
    if (commandInput.hasOutput(OutputType.RESTRICTED)) {
      createDirectory(commandInput.getOutputPath(OutputType.RESTRICTED));
      writeSignatureFile(model, CompatibilityAccess.RESTRICTED, commandInput.getOutputPath(OutputType.RESTRICTED), true);
      commandOutput.note("Restricted signatures list (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.RESTRICTED),
                         commandInput.getOutputPath(OutputType.RESTRICTED));
    }
    if (commandInput.hasOutput(OutputType.CONCEALED)) {
      createDirectory(commandInput.getOutputPath(OutputType.CONCEALED));
      writeSignatureFile(model, CompatibilityAccess.CONCEALED, commandInput.getOutputPath(OutputType.CONCEALED), true);
      commandOutput.note("Concealed signatures list (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.CONCEALED),
                         commandInput.getOutputPath(OutputType.CONCEALED));
    }
    // The problem types file is written unzipped, with root paths made relative to the middleware
    // home.
    if (commandInput.hasOutput(OutputType.PROBLEMS)) {
      createDirectory(commandInput.getOutputPath(OutputType.PROBLEMS));
      writeProblemTypesFile(model, commandInput.getOutputPath(OutputType.PROBLEMS),
                            commandInput.getMiddlewareHome());
      commandOutput.note("Problem types list (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.PROBLEMS),
                         commandInput.getOutputPath(OutputType.PROBLEMS));
    }
    if (commandInput.hasOutput(OutputType.PACKAGES)) {
      Path path = commandInput.getOutputPath(OutputType.PACKAGES);
      createDirectory(path);
      // recentUses.get() is called only for outputs that need uses. A run that requests none of
      // them never calls get() for these outputs.
      writePackagesFile(model, recentUses.get(), path, commandInput.getMiddlewareHome(), true);
      commandOutput.note("Packages spreadsheet (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.PACKAGES),
                         path);
    }
    if (commandInput.hasOutput(OutputType.TYPES)) {
      createDirectory(commandInput.getOutputPath(OutputType.TYPES));
      writeTypesFile(model, recentUses.get(),
                     commandInput.getOutputPath(OutputType.TYPES),
                     commandInput.getMiddlewareHome(), true);
      commandOutput.note("Types spreadsheet (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.TYPES),
                         commandInput.getOutputPath(OutputType.TYPES));
    }
    // The recent-uses outputs are grouped into a single call that writes every requested one,
    // using the remediation comments collected at the start.
    if (commandInput.hasOutput(OutputType.RECENT_EXPORTED,
                               OutputType.RECENT_COMMENTED,
                               OutputType.RECENT_CONCEALED,
                               OutputType.RECENT_UNCOMMENTED,
                               OutputType.RECENT_MIGRATED,
                               OutputType.RECENT_MISSING)) {
      writeUsedFiles(commandInput, domain, model, recentUses.get(), remediationComments, log,
                     OutputType.RECENT_EXPORTED,
                     OutputType.RECENT_COMMENTED,
                     OutputType.RECENT_CONCEALED,
                     OutputType.RECENT_UNCOMMENTED,
                     OutputType.RECENT_MIGRATED,
                     OutputType.RECENT_MISSING);
    }
    if (commandInput.hasOutput(OutputType.BASELINE)) {
      createDirectory(commandInput.getOutputPath(OutputType.BASELINE));
      // The baseline records the model, the domain and the middleware home. A later COMPARE or
      // compareTo reads it back through BaselineReaderWriter.read.
      new BaselineReaderWriter().write(model, domain, commandInput.getMiddlewareHome(),
                                       commandInput.getOutputPath(OutputType.BASELINE));
      commandOutput.note("Baseline file (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.BASELINE),
                         commandInput.getOutputPath(OutputType.BASELINE));
    }
    // Log statistics
    model.logStatistics();
    // The libraries list is written after the model statistics are logged, from the sorted library
    // descriptions.
    if (commandInput.hasOutput(OutputType.LIBRARIES)) {
      createDirectory(commandInput.getOutputPath(OutputType.LIBRARIES));
      writeLibrariesFile(model.getLibraries(), commandInput.getMiddlewareHome(),
                         commandInput.getOutputPath(OutputType.LIBRARIES));
      commandOutput.note("Libraries list (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.LIBRARIES),
                         commandInput.getOutputPath(OutputType.LIBRARIES));
    }
  }

  private static String writeCodeSource(CommandOutput commandOutput, Log log) {
    String codeSource;
    try {
      // The location is the jar or directory from which the Command class was loaded.
      URL root = Command.class.getProtectionDomain().getCodeSource().getLocation();
      // For a jar, the manifest is read through the class's resource lookup of
      // /META-INF/MANIFEST.MF, and the manifest's "Oracle-Label" attribute value is reported as
      // the version.
      if (URLFileSystem.isRegularFile(root)) {        
        Manifest manifest;
        try (InputStream stream = Command.class.getResourceAsStream("/META-INF/MANIFEST.MF")) {
          manifest = new Manifest(stream);
        }
        // A missing attribute yields null, and String.format prints it as "null".
        String label = manifest.getMainAttributes().getValue("Oracle-Label");
        codeSource = String.format("javatools-exports code source is file %s, version %s (%s)",
                                   URLFileSystem.getFileName(root), label, URLFileSystem.getPlatformPathName(root));
        commandOutput.note(codeSource);
        log.note("command-code-source", codeSource);
      } else if (URLFileSystem.isDirectory(root)) {
        Manifest manifest;
        // For a class directory, the manifest is read from a file named MANIFEST.MF in the parent
        // of that directory.
        try (InputStream stream = URLFileSystem.openInputStream(URLFactory.newURL(URLFileSystem.getParent(root), "MANIFEST.MF"))) {
          manifest = new Manifest(stream);
        }
        String label = manifest.getMainAttributes().getValue("Oracle-Label");
        codeSource = String.format("javatools-exports code source is directory %s, version %s (%s)",
                                   URLFileSystem.getFileName(root), label, URLFileSystem.getPlatformPathName(root));
        commandOutput.note(codeSource);
        log.note("command-code-source", codeSource);
      } else if (root != null) {
        codeSource = String.format("javatools-exports code source not recognized (%s)", URLFileSystem.getPlatformPathName(root));
        commandOutput.warning(codeSource);
        log.warning("command-code-source", codeSource);
      } else {
        codeSource = "javatools-exports code source not determined";
        commandOutput.warning(codeSource);
        log.warning("command-code-source", codeSource);
      }
    } catch (IOException e) {
      codeSource = String.format("javatools-exports code source not determined: %s", e);
      commandOutput.warning(codeSource);
      log.warning("command-code-source", codeSource);
    }
    return codeSource;
  }

  /**
   * Configures the scope of the domain as requested, recording scopes in fileTrees.
   * @param commandInput command input
   * @param commandOutput command output
   * @param fileTrees map in which to record objects observed within scopes
   * @param nameSpace name space
   * @param macros macros
   * @param log message log
   * @return scoped domain or the universal domain, never <code>null</code>
   * @throws CommandException if the domain cannot be configured as requested
   */
  private static ExportDomain configureScope(CommandInput commandInput, CommandOutput commandOutput,
                                             Map<Path, FileTree> fileTrees, NameSpace nameSpace,
                                             Macros macros, Log log)
    throws CommandException {
    ExportDomain domain;
    // The FMW domain is matched by identity against the sentinel constant and read from the
    // bundled KnownFile resource, with schema and domain validation both on.
    if (commandInput.getDomain() == CommandInput.FMW_DOMAIN) {
      // Handle special case
      ExportSpecificationReader reader = new ExportSpecificationReader();
      reader.setSchemaValidating(true);
      reader.setDomainValidating(true);
      try {
        KnownFile resource = KnownFile.FMW_DOMAIN;
        URL url = resource.getUrl();
        String name = URLFileSystem.getPlatformPathName(url);
        String message = String.format("Setting domain to official FMW domain (fmw-domain.xml from javatools-exports.jar): %s",
                                       name);
        commandOutput.note(message);
        log.note("command-domain-set", message);
        domain = reader.read(new SpecificationScope(commandOutput.propertyDescription("domain")),
                             url, resource.getStream(), log).getDomain();
      } catch (IOException | ParserConfigurationException | SAXException e) {
        throw new CommandException(e, "Domain %s not read: %s", commandInput.getDomain(), e);
      }
    } else if (commandInput.getDomain() != null && commandInput.getDomain() != CommandInput.UNIVERSAL_DOMAIN) {
      String message = String.format("Setting domain to %s", commandInput.getDomain());
      commandOutput.note(message);
      log.note("command-domain-set", message);
      ExportSpecificationReader reader = new ExportSpecificationReader();
      reader.setSchemaValidating(true);
      reader.setDomainValidating(true);
      try {
        domain = reader.read(new SpecificationScope(commandOutput.propertyDescription("domain")),
                             commandInput.getDomain(), log).getDomain();
      } catch (IOException | ParserConfigurationException | SAXException e) {
        throw new CommandException(e, "Domain %s not read: %s", commandInput.getDomain(), e);
      }
    } else {
      String message = "Setting domain to the universal domain";
      commandOutput.note(message);
      log.note("command-domain-set", message);
      domain = new ExportDomain();
    }
    // The domain is narrowed only when scope paths or package names are given. Otherwise it is
    // returned as read.
    if (!commandInput.getScope().isEmpty() || !commandInput.getPackages().isEmpty()) {
      // Determine scope intersection
      Set<PackageName> packages = new HashSet<>();
      if (!commandInput.getPackages().isEmpty()) {
        for (String name : commandInput.getPackages()) {
          packages.add(nameSpace.packageNameSource(name));
        }
      }
      // Scope export specifications (".xml") intersect the domain inside collectScopePackages,
      // before the package intersection below.
      domain = collectScopePackages(commandInput.getScope(), domain, fileTrees, nameSpace, macros,
                                    packages, commandOutput, log);
      // The domain is rebuilt from only those subdomains that exist for the collected packages.
      // For example, packages {a.b, c.d} against a domain with a subdomain for a.b alone yield a
      // domain holding just a.b.
      if (!packages.isEmpty()) {
        String message = String.format("Modifying domain by intersection with %d specified package%s",
                                       packages.size(), packages.size() != 1 ? "s" : "");
        commandOutput.note(message);
        log.note("command-domain-packages", message);
        ExportDomain spanningDomain = new ExportDomain();
        for (PackageName name : packages) {
          ExportDomain.Subdomain subdomain = domain.getSubdomain(name);
          if (subdomain == null) {
            continue;
          }
          spanningDomain.addSubdomain(subdomain);
        }
        domain = spanningDomain;
      }
    }
    return domain;
  }

  /**
   * Collects the packages named by the scope paths into packages and intersects domain with
   * any scope export specifications.
   */
  private static ExportDomain collectScopePackages(List<Path> paths, ExportDomain domain,
                                                   Map<Path, FileTree> fileTrees, NameSpace nameSpace,
                                                   Macros macros, Set<PackageName> packages,
                                                   CommandOutput commandOutput, Log log)
    throws CommandException {
    // Paths are handled in list order. Directories and archives add their package names and record
    // their FileTree under the path that was opened.
    for (Path path : paths) {
      if (Files.isDirectory(path)) {
        try {
          FileTree tree = new FileTree(path, nameSpace);
          packages.addAll(tree.getPackageNames());
          fileTrees.put(path, tree);
        } catch (IOException e) {
          // An unreadable directory is only warned about, and the loop continues with the
          // remaining paths.
          log.warning("directory-not-read", "scope directory %s not read: %s", path, e).scope(path);
        }
      } else {
        // The suffix includes the dot, so the cases below compare against values such as ".xml".
        String filePathType = Paths.getSuffix(path);
        switch (filePathType) {
        case ".xml":
          // Export specification
          String message = String.format("Modifying domain by intersection with %s", Paths.toString(path));
          commandOutput.note(message);
          log.note("command-domain-intersection", message);
          ExportSpecificationReader reader = new ExportSpecificationReader();
          reader.setSchemaValidating(true);
          reader.setDomainValidating(true);
          try {
            // The domain is intersected with the scope specification's domain. Unlike the other
            // scope types, an unreadable specification aborts the command.
            domain = ExportDomain.intersection(domain,
                                               reader.read(new Scope(commandOutput.propertyDescription("scope")),
                                                           path, log).getDomain());
          } catch (IOException | ParserConfigurationException | SAXException e) {
            throw new CommandException(e, "scope domain %s not read: %s", path, e);
          }
          break;
        case ".pkg":
          // Package list file
          try {
            // A ".pkg" file lists one package per line. Surrounding whitespace is trimmed and
            // blank lines are skipped.
            for (String name : Files.readAllLines(path)) {
              name = name.trim();
              if (!name.isEmpty()) {
                packages.add(nameSpace.packageNameSource(name));
              }
            }
          } catch (IOException e) {
            log.warning("scope-not-read", "scope package list %s not read: %s", path, e).scope(path);
          }
          break;
        case ".library":
          try {
            ExportLibraryReader libraryReader = new ExportLibraryReader();
            // The library is read with the installation macros, and its expanded class path
            // entries are scanned like directories or archives.
            FileExportLibrary library = libraryReader.read(path, macros.getMacros(), log);
            // Resolved as the installation resolves the libraries it reads; a scope library has no
            // installation to resolve its dependencies by.
            library.resolve(libraryReader.getExportSpecificationReader(), libraryReader.getRemediationCommentsReader(),
                            id -> null, null, log);
            // Each expanded entry that lies on the default file system contributes its packages
            // and its FileTree. Other entries are logged as errors and skipped.
            for (ClassPathEntry entry : library.getExpandedClassPathEntries()) {
              Path entryPath = Paths.getAsDefaultPath(entry.getUrl());
              if (entryPath == null) {
                // Not on the default file system
                log.error("scope-not-read", "entry %s from scope library %s ignored", entry.getUrl(), library);
                continue;  
              }
              if (Files.isDirectory(entryPath)) {
                // Directory entry
                try {
                  FileTree tree = new FileTree(entryPath, nameSpace);
                  packages.addAll(tree.getPackageNames());
                  fileTrees.put(entryPath, tree);
                } catch (IOException e) {
                  log.warning("scope-not-read", "entry %s from scope library %s not read: %s", entryPath, library, e)
                     .scope(entryPath);
                }
              } else {
                // Archive entry
                try (FileSystem fileSystem = NestedFileSystemProvider.newFileSystem(entryPath)) {
                  FileTree tree = new FileTree(fileSystem.getPath("/"), nameSpace);
                  packages.addAll(tree.getPackageNames());
                  fileTrees.put(entryPath, tree);
                } catch (IOException | FileSystemNotFoundException e) {
                  // A failure on an archive entry is scoped to the library file rather than to the
                  // entry.
                  log.warning("scope-not-read", "entry %s from scope library %s not read: %s", entryPath, library, e)
                     .scope(path);
                }
              }
            }
          } catch (ParserConfigurationException | SAXException | IOException e) {
            log.warning("scope-not-read", "scope library %s not read: %s", path, e).scope(path);
            continue;
          }
          break;
        case ".jar":
        case ".zip":
          // Archive
          try (FileSystem fileSystem = NestedFileSystemProvider.newFileSystem(path)) {
            FileTree tree = new FileTree(fileSystem.getPath("/"), nameSpace);
            packages.addAll(tree.getPackageNames());
            fileTrees.put(path, tree);
          } catch (IOException | FileSystemNotFoundException e) {
            log.warning("scope-not-read", "scope archive %s not read: %s", path, e).scope(path);
            continue;
          }
          break;
        case ".lis":
          // Collection of file or directory paths
          try {
            // A ".lis" file lists one path per line. Blank lines and lines starting with '#' are
            // skipped.
            List<String> lines = Files.readAllLines(path);
            List<Path> nestedPaths = new ArrayList<>(lines.size());
            for (String line : lines) {
              line = line.trim();
              if (line.isEmpty() || line.charAt(0) == '#') {
                continue;
              }
              nestedPaths.add(Paths.get(line));
            }
            // The listed paths are processed recursively with the same domain, packages and file
            // trees. The intersected domain comes back through the return value.
            domain = collectScopePackages(nestedPaths, domain, fileTrees, nameSpace, macros, packages,
                                          commandOutput, log);
          } catch (IOException e) {
            log.warning("scope-not-read", "scope list file %s not read: %s", path, e).scope(path);
          }
          break;
        default:
          // An unrecognized suffix is only warned about, and the path contributes nothing to the
          // scope.
          log.warning("scope-not-recognized", "scope list file %s not a recognized type: %s",
                      path, filePathType).scope(path);
          break;
        }
      }
    }
    return domain;
  }

  /**
   * Writes used files to disk.
   * @param commandInput command input
   * @param domain defined export domain
   * @param model class path modeled
   * @param uses recently collected uses
   * @param remediationComments comments, if available
   * @param log message log
   * @param outputTypes outputs to be written
   * @throws CommandException if a directory cannot be created
   */
  private static void writeUsedFiles(CommandInput commandInput, ExportDomain domain,
                                     ClassPathModel model, UsesModel uses,
                                     Map<String, String> remediationComments,
                                     Log log, OutputType... outputTypes)
    throws CommandException {
    Path usedConcealed = null;
    Path unusedExported = null;
    Path annotated = null;
    Path unannotated = null;
    Path migrated = null;
    Path missing = null;
    // Each output type is mapped to its slot by the text after the first '_' in its name. For
    // example, RECENT_CONCEALED gives "CONCEALED" and fills usedConcealed, while RECENT_EXPORTED
    // fills unusedExported.
    for (OutputType type : outputTypes) {
      Path path = commandInput.getOutputPath(type);
      // Types without an output path leave their slot null, and UsesReaderWriter receives the null
      // for each file not requested.
      if (path != null) {
        // Parent directories are created only for the outputs that have a path.
        createDirectory(path);
        switch (type.toString().split("_")[1]) {
        case "CONCEALED":
          usedConcealed = path;
          break;
        case "EXPORTED":
          unusedExported = path;
          break;
        case "COMMENTED":
          annotated = path;
          break;
        case "UNCOMMENTED":
          unannotated = path;
          break;
        case "MIGRATED":
          migrated = path;
          break;
        case "MISSING":
          missing = path;
          break;
        }
      }
    }

    UsesReaderWriter.writeUsedFiles(uses, model, domain, remediationComments,
                                    usedConcealed, unusedExported,
                                    annotated, unannotated, migrated, missing,
                                    log);
  }

  /**
   * plural returns "s" for every count except 1, including 0. For example, 0 gives "0 additions".
   */
  private static String plural(int n) {
    return n == 1 ? "" : "s";
  }

  private static int compareModels(ClassPathModel referenceModel, ClassPathModel revisedModel,
                                   CommandInput commandInput, CommandOutput commandOutput,
                                   UsesSupplier recentUses, Log log)
    throws CommandException {
    // The uses are taken once and shared by the simple differences and the baseline comparison.
    UsesModel uses = recentUses.get();

    Path differencesPath = commandInput.getOutputPath(OutputType.DIFFERENCES);
    // The simple differences file is optional, and its two counts only drive the console note.
    if (differencesPath != null) {
      createDirectory(differencesPath);
      int added;
      int removed;
      try (BufferedWriter writer = Files.newBufferedWriter(differencesPath, Charset.defaultCharset())) {
        // BaselineComparison.difference returns {added, removed}, which the assertion checks by
        // length.
        int[] counts = BaselineComparison.difference(referenceModel, revisedModel, uses, writer);
        assert counts.length == 2;
        added = counts[0];
        removed = counts[1];
      } catch (IOException e) {
        throw new CommandException(e, "Unofficial simple differences file %s not created: %s",
                                   differencesPath, e);
      }
      commandOutput.note("Unofficial simple differences (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.DIFFERENCES),
                         differencesPath);
      // For example, 3 added and 1 removed prints "3 additions and 1 removal", and 0 of each
      // prints the no-differences note.
      if (added + removed > 0) {
        commandOutput.note("Unofficial simple differences are %d addition%s and %d removal%s",
                           added, plural(added), removed, plural(removed));
      } else {
        commandOutput.note("No unofficial simple differences found");
      }
    }
    // The comparison is created with the uses before any approvals are read, so approvals can be
    // matched during compare.
    BaselineComparison comparison = new BaselineComparison(uses, log);

    // The approval paths are sorted, so approvals are read and listed in a fixed order whatever
    // order they were given in.
    List<Path> approvalsPaths = Iterables.sortedList(commandInput.getApprovals());
    if (!approvalsPaths.isEmpty()) {
      List<Path> submittedPaths = new ArrayList<>();

      for (Path path : approvalsPaths) {
        try {
          // A directory contributes its ".lis" files in sorted order, and a regular file is read
          // directly. Paths that are neither are skipped without a message and are not added to
          // the submitted list.
          if (Files.isDirectory(path)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(path,
                                                                         p -> Paths.hasSuffix(p, ".lis"))) {
              for (Path p : Iterables.sortedList(stream)) {
                comparison.readApprovals(p);
                submittedPaths.add(p);
              }
            }
          } else if (Files.isRegularFile(path)) {
            comparison.readApprovals(path);
            submittedPaths.add(path);
          }
        } catch (FileNotFoundException e) {
          throw new CommandException(e, "Baseline change approvals file %s not found", path);
        } catch (IOException e) {
          throw new CommandException(e, "Baseline change approvals file %s not read: %s", path, e);
        }
      }

      // The count is the number of approvals read across all files. It decides whether the note
      // says none were specified or how many were.
      int count = comparison.getApprovalsCount();
      if (count == 0) {
        commandOutput.note("No baseline change approvals specified in %s",
                           list(approvalsPaths, false, "no files", "", "and"));
      } else {
        commandOutput.note("%d baseline change approval%s specified in %s", count, plural(count),
                           list(approvalsPaths, false, "no files", "", "and"));
      }
      // Consolidate the submitted approvals files
      Path submittedPath = commandInput.getOutputPath(OutputType.SUBMITTED);
      if (submittedPath != null) {
        createDirectory(submittedPath);
        try (BufferedOutputStream stream = new BufferedOutputStream(Files.newOutputStream(submittedPath))) {
          int fileCount = 0;
          // The platform line separator is encoded in the default charset and used for every line
          // break in the consolidated file.
          byte[] EOL = System.getProperty("line.separator").getBytes();
          for (Path path : submittedPaths) {
            if (count > 0) {
              stream.write(EOL);
            }
            fileCount++;
            for (int i = 0; i < 80; i++) {
              stream.write('#');
            }
            stream.write(EOL);
            stream.write(String.format("# SUBMITTED APPROVALS FILE %s: %s", fileCount,
                                       Paths.getFileName(path)).getBytes());
            stream.write(EOL);
            for (int i = 0; i < 80; i++) {
              stream.write('#');
            }
            stream.write(EOL);
            stream.write(EOL);
            Files.copy(path, stream);
            stream.write(EOL);
          }
          commandOutput.note("Submitted approvals (%s) written to %s",
                             commandOutput.propertyDescription(OutputType.SUBMITTED),
                             submittedPath);
        } catch (IOException e) {
          throw new CommandException(e, "Submitted approvals file %s not created: %s", submittedPath, e);
        }
      }
    } else {
      commandOutput.note("No approvals submitted");
    }

    // Generate the differences
    comparison.compare(referenceModel, revisedModel);

    int errors = comparison.getErrorsCount();
    int warnings = comparison.getWarningsCount();
    int notes = comparison.getNotesCount();
    // Every error, warning and note is counted as unapproved, while approved counts the approvals
    // that matched.
    int unapproved = errors + warnings + notes;
    int approved = comparison.getMatchedApprovalsCount();

    // createDirectory does nothing for a null path, so these steps still run when the output was
    // not requested. The writer is then chosen by writerOrNullWriter.
    Path notesPath = commandInput.getOutputPath(OutputType.NOTES);
    createDirectory(notesPath);
    try (BufferedWriter writer = NullBufferedWriter.writerOrNullWriter(notesPath, Charset.defaultCharset())) {
      for (String change : comparison.getNotes()) {
        writer.write(change);
        writer.newLine();
      }
      commandOutput.note("Baseline change notes list (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.NOTES),
                         notesPath);
    } catch (IOException e) {
      throw new CommandException(e, "Baseline change notes file %s not created: %s", notesPath, e);
    }

    Path warningsPath = commandInput.getOutputPath(OutputType.WARNINGS);
    createDirectory(warningsPath);
    try (BufferedWriter writer = NullBufferedWriter.writerOrNullWriter(warningsPath, Charset.defaultCharset())) {
      for (String change : comparison.getWarnings()) {
        writer.write(change);
        writer.newLine();
      }
      commandOutput.note("Baseline change warnings list (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.WARNINGS),
                         warningsPath);
    } catch (IOException e) {
      throw new CommandException(e, "Baseline change warnings file %s not created: %s", warningsPath, e);
    }

    Path errorsPath = commandInput.getOutputPath(OutputType.ERRORS);
    createDirectory(errorsPath);
    try (BufferedWriter writer = NullBufferedWriter.writerOrNullWriter(errorsPath, Charset.defaultCharset())) {
      // At most 128 error lines are echoed to the console, and the builder capacity allows about
      // 200 characters per line. For example, 300 errors echo 128 lines followed by "... 172
      // more".
      int errorLimit = 128;
      StringBuilder errorSummary = new StringBuilder(200 * Math.min(errors, errorLimit));
      // The leading colon makes the console note read "written to <path>:" followed by the
      // indented error lines. With no errors, nothing is appended.
      if (errors > 0) {
        errorSummary.append(':');
      }
      int lineCount = 0;
      for (String change : comparison.getErrors()) {
        writer.write(change);
        writer.newLine();
        // Summarize the first errors on the console
        if (++lineCount <= errorLimit) {
          errorSummary.append("\n         ").append(change);
        }
      }
      if (lineCount > errorLimit) {
        errorSummary.append("\n         ... ").append(lineCount - errorLimit).append(" more");
      }
      commandOutput.note("Baseline change errors list (%s) written to %s%s",
                         commandOutput.propertyDescription(OutputType.ERRORS),
                         errorsPath,
                         errorSummary);
    } catch (IOException e) {
      throw new CommandException(e, "Baseline change errors file %s not created: %s", errorsPath, e);
    }

    Path errorsUsedPath = commandInput.getOutputPath(OutputType.ERRORS_USED);
    createDirectory(errorsUsedPath);
    try (BufferedWriter writer = NullBufferedWriter.writerOrNullWriter(errorsUsedPath, Charset.defaultCharset())) {
      // Only the errors that have recorded uses go to this file, one per line.
      for (String change : comparison.getErrorsWithUses()) {
        writer.write(change);
        writer.newLine();
      }
      commandOutput.note("Baseline change errors with uses list (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.ERRORS_USED),
                         errorsUsedPath);
    } catch (IOException e) {
      throw new CommandException(e, "Baseline API change errors with uses file %s not created: %s", errorsUsedPath, e);
    }

    // The matched and unmatched approval lists are written only when approval paths were given.
    if (!approvalsPaths.isEmpty()) {
      Path matchedPath = commandInput.getOutputPath(OutputType.MATCHED);
      createDirectory(matchedPath);
      try (BufferedWriter writer = NullBufferedWriter.writerOrNullWriter(matchedPath, Charset.defaultCharset())) {
        for (String change : comparison.getMatchedApprovals()) {
          writer.write(change);
          writer.newLine();
        }
      } catch (IOException e) {
        throw new CommandException(e, "Matched approvals file %s not created: %s", matchedPath, e);
      }
      commandOutput.note("Matched approvals list (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.MATCHED),
                         matchedPath);
      Path unmatchedPath = commandInput.getOutputPath(OutputType.UNMATCHED);
      createDirectory(unmatchedPath);
      try (BufferedWriter writer = NullBufferedWriter.writerOrNullWriter(unmatchedPath, Charset.defaultCharset())) {
        for (String change : comparison.getUnmatchedApprovals()) {
          writer.write(change);
          writer.newLine();
        }
      } catch (IOException e) {
        throw new CommandException(e, "Unmatched approvals file %s not created: %s", unmatchedPath, e);
      }
      commandOutput.note("Unmatched approvals list (%s) written to %s",
                         commandOutput.propertyDescription(OutputType.UNMATCHED),
                         unmatchedPath);
      // For example, 2 unused approvals out of 5 print "2 of 5 baseline change approvals unused".
      // The plural follows the total count.
      if (comparison.getUnmatchedApprovalsCount() > 0) {
        int count = comparison.getApprovalsCount();
        commandOutput.note("%d of %d baseline change approval%s unused",
                           comparison.getUnmatchedApprovalsCount(),
                           count, plural(count));
      }
    }

    // With nothing unapproved, the summary only distinguishes between having no changes at all and
    // having only approved changes.
    if ((unapproved == 0) && (approved == 0)) {
      commandOutput.note("No baseline changes found");
    } else if (unapproved == 0) {
      commandOutput.note("No unapproved baseline changes found");
    } else {
      // items counts the non-zero categories among errors, warnings, notes and approved. It is at
      // least 1 here, because unapproved is positive.
      int items = Integer.signum(errors) + Integer.signum(warnings)
                  + Integer.signum(notes) + Integer.signum(approved);
      // The separators build a serial list. For example, 2 errors, 0 warnings, 1 note and 3
      // approved give items 3 and "2 errors, 1 note, and 3 approved changes found".
      String[] separators;
      switch (items) {
      case 1:
        separators = new String[]{""};
        break;
      case 2:
        separators = new String[]{"", " and "};
        break;
      case 3:
        separators = new String[]{"", ", ", ", and "};
        break;
      case 4:
        separators = new String[]{"", ", ", ", ", ", and "};
        break;
      default:
        throw new IllegalStateException();
      }
      int count = 0;
      StringBuilder builder = new StringBuilder();
      String severity = null;
      // The first non-zero category, checked in the order error, warning, note, sets the console
      // severity. Errors also report how many of them have uses.
      if (errors > 0) {
        builder.append(separators[count++]).append(errors).append(" error").append(plural(errors));
        int errorsUses = comparison.getErrorsWithUsesCount();
        if (errorsUses > 0) {
          builder.append(" (").append(errorsUses).append(" with uses)");
        }
        severity = "error";
      }
      if (warnings > 0) {
        builder.append(separators[count++]).append(warnings).append(" warning").append(plural(warnings));
        if (severity == null) {
          severity = "warning";
        }
      }
      if (notes > 0) {
        builder.append(separators[count++]).append(notes).append(" note").append(plural(notes));
        if (severity == null) {
          severity = "note";
        }
      }
      if (approved > 0) {
        // count is not incremented after approved, because approved is always the last item
        // appended.
        builder.append(separators[count]).append(approved).append(" approved change").append(plural(approved));
      }
      builder.append(" found");
      if (severity == null) {
        severity = "note";
      }
      // The summary is printed at the severity chosen above, so any error makes the whole line an
      // error.
      commandOutput.log(severity, builder.toString());
    }

    // The returned error count becomes the command's exit status.
    return comparison.getErrorsCount();
  }

  private static String list(Collection<?> items, boolean quoteItems, String zeroText, String nonZeroPrefix,
                             String conjunction) {
    // The list wording follows the item count: none gives zeroText, one gives the prefix and item,
    // two are joined by the conjunction, and three or more are comma-separated with the
    // conjunction before the last. For example, quoted items X, Y, Z with prefix "use: " and
    // conjunction "and/or" give: use: "X", "Y", and/or "Z".
    String quote = quoteItems ? "\"" : "";
    switch (items.size()) {
    case 0:
      return zeroText;
    case 1:
      return  nonZeroPrefix + quote + items.iterator().next() + quote;
    case 2:
      Iterator<?> iterator = items.iterator();
      return nonZeroPrefix + quote + iterator.next() + quote
          + " " + conjunction + " " +  quote + iterator.next() + quote;
    default:
      StringBuilder builder = new StringBuilder(nonZeroPrefix);
      iterator = items.iterator();
      for (int i = 0; i < items.size() - 1; i++) {
        builder.append(quote).append(iterator.next()).append(quote).append(", ");
      }
      return builder.append(conjunction).append(" ").append(quote).append(iterator.next()).append(quote).toString();
    }
  }

  /**
   * The argument is an output file path. Its parent directories are created, and a null path is
   * passed through as null.
   */
  private static Path createDirectory(Path path)
    throws CommandException {
    if (path == null) {
      return null;
    }
    try {
      return Files.createDirectories(path.getParent());
    } catch (IOException e) {
      throw new CommandException(e, "Directory %s not created: %s", path, e);
    }
  }

  /**
   * Reports traversal progress to the console and logs the read time. beginTraversal must run
   * first, because it sets the total, the count and both timestamps that the other two methods
   * use.
   */
  private static class TraversalMonitor implements ClassPathModel.Monitor {
    private final CommandOutput commandOutput;
    private final Log log;
    /**
     * total is the number of controlled roots, and count is how many roots have been traversed so
     * far.
     */
    private int total;
    private String kind;
    private int count;
    /**
     * begin is the traversal start time used in the final log entry. mark is the time of the last
     * progress note.
     */
    private long begin;
    private long mark;

    public TraversalMonitor(CommandOutput commandOutput, Log log) {
      this.commandOutput = commandOutput;
      this.log = log;
    }

    public void beginTraversal(List<ClassPathRoot> controlledRoots, List<ClassPathRoot> uncontrolledRoots) {
      // Only controlled roots are counted in the total, although the number of uncontrolled roots
      // is printed.
      total = controlledRoots.size();
      kind = "controlled";
      count = 0;
      mark = begin = System.currentTimeMillis();
      commandOutput.note("Found %d controlled and %d uncontrolled class path entries",
                         controlledRoots.size(), uncontrolledRoots.size());
      commandOutput.note("Beginning traversal of %d %s class path entr%s", total, kind, ending(total));
    }

    public void rootTraversed(ClassPathRoot root) {
      count++;
      // Report progress periodically
      if (count < total) {
        long now = System.currentTimeMillis();
        if (now - mark > 15000) {
          mark = now;
          commandOutput.note("%d of %d %s class path entr%s traversed, continuing", count, total, kind, ending(total));
        }
      }
    }

    public void endTraversal() {
      commandOutput.note("Completed traversal of %d %s class path entr%s", total, kind, ending(total));
      // The time logged is measured from beginTraversal to the end of the traversal.
      log.note("command-time-read-classes", "time to read %s classes: %dms", kind, System.currentTimeMillis() - begin);
    }

    /**
     * The ending completes "entr" into "entry" for exactly one and "entries" otherwise.
     */
    private String ending(int count) {
      return count == 1 ? "y" : "ies";
    }
  }

  private static void createRootsFromSources(Scope commandScope, ExportDomain domain, Installation installation,
                                             List<ClassesSource> sources, boolean librariesOnly,
                                             LinkedHashMap<FileExportLibrary, Map<ClassPathEntry, ClassPathRoot>> libraries,
                                             LinkedHashMap<PathKey, ClassPathRoot> roots,
                                             Map<Path, FileTree> fileTrees, NameSpace nameSpace,
                                             NestedFileSystemPool nestedFileSystemPool, CommandOutput commandOutput, Log log)
    throws CommandException {
    // Each source is resolved to an installation, extension, library or path, and the roots are
    // then created from it. With librariesOnly set, any failure aborts the command; otherwise it
    // is printed as an error and the next source is processed.
    for (ClassesSource source : sources) {
      Path path = source.getPath();
      String id = source.getId();
      SourceType type = source.getType();
      try {
        // Resolve source to form suitable for immediate processing but without processing or reading anything
        Object resolvedObject;
        SourceType resolvedType;
        if (path != null) {
          // A source given by path is never of type INSTALLATION, which only arises when neither a
          // path nor an id is given.
          assert type != SourceType.INSTALLATION;
          switch (type) {
          case LIBRARY:
            // An explicit library source must be a ".library" file and is read through the
            // installation's manifest library lookup.
            if (!Paths.hasSuffix(path, ".library")) {
              throw new CommandException("Library expected to have .library file type");
            }
            resolvedObject = installation.getManifestLibrary(path);
            resolvedType = SourceType.LIBRARY;
            break;
          case EXTENSION:
            // An extension not known to the installation is opened as an archive and must contain
            // META-INF/extension.xml.
            Extension extension = installation.findExtension(path);
            if (extension == null) {
              // Not known to the installation
              try (FileSystem containerFileSystem = NestedFileSystemProvider.newFileSystem(path)) {
                Path manifestPath = containerFileSystem.getPath("/").resolve("META-INF/extension.xml");
                if (!Files.exists(manifestPath)) {
                  throw new CommandException("META-INF/extension.xml not found in expected extension %s", path);
                }
                extension = installation.getExtension(commandScope, path, manifestPath);
              } catch (NoSuchFileException e) {
                throw new CommandException(e, "Extension %s does not exist", path);  
              } catch (FileSystemNotFoundException e) {
                throw new CommandException(e, "Extension %s not a jar", path);  
              } catch (IOException e) {
                throw new CommandException(e, "Extension %s not opened", path);
              }
            }
            resolvedObject = extension;
            resolvedType = SourceType.EXTENSION;
            break;
          case PATH:
            // A missing path is fatal only with librariesOnly set. A missing dependency path is
            // still turned into a root.
            if (!Files.exists(path) && librariesOnly) {
              throw new CommandException("%s not found", path);
            }
            resolvedObject = path;
            resolvedType = SourceType.PATH;
            break;
          case UNKNOWN:
            // An UNKNOWN source is classified by what is on disk: a directory is a plain path,
            // while a file is classified by its suffix.
            if (Files.isDirectory(path)) {
              if (librariesOnly) {
                throw new CommandException("Directory %s not a library or extension", path);
              }
              resolvedObject = path;
              resolvedType = SourceType.PATH;
              break;
            }
            if (Files.isRegularFile(path)) {
              String filePathType = Paths.getSuffix(path);
              switch (filePathType) {
              case ".library":
                resolvedObject = installation.getManifestLibrary(path);
                resolvedType = SourceType.LIBRARY;
                break;
              // For example, a jar holding META-INF/extension.xml resolves to an extension, while
              // a jar without one resolves to a plain path, or is an error with librariesOnly set.
              case ".jar":
                // Extension if it has an extension manifest, otherwise a plain jar
                Object containerObject;
                SourceType containerType;
                try (FileSystem containerFileSystem = NestedFileSystemProvider.newFileSystem(path)) {
                  Path containerPath = containerFileSystem.getPath("/");
                  Path manifestPath = containerPath.resolve("META-INF/extension.xml");
                  if (Files.exists(manifestPath)) {
                    containerObject = installation.getExtension(commandScope, path, manifestPath);
                    containerType = SourceType.EXTENSION;
                  } else {
                    // Path to jar
                    if (librariesOnly) {
                      throw new CommandException("Jar %s not a library or extension", path);
                    }
                    // The jar's file system is closed at the end of this try block. The Path
                    // branch below creates the root from the source path, not from this object.
                    containerObject = containerPath;
                    containerType = SourceType.PATH;
                  }
                } catch (IOException e) {
                  // A jar that cannot be opened is treated as a plain path unless librariesOnly is
                  // set.
                  if (librariesOnly) {
                    throw new CommandException("Jar %s not a library or extension", path);
                  }
                  containerObject = path;
                  containerType = SourceType.PATH;
                }
                resolvedObject = containerObject;
                resolvedType = containerType;
                break;
              default:
                if (librariesOnly) {
                  throw new CommandException("File %s not a library or extension", path);
                }
                resolvedObject = path;
                resolvedType = SourceType.PATH;
                break;
              }
              break;
            }
            // Assume it does not exist
            if (librariesOnly) {
              throw new CommandException("%s not found", path);
            }
            resolvedObject = path;
            resolvedType = SourceType.PATH;
            break;
          default:
            throw new IllegalStateException(type.toString());
          }
        } else if (id != null) {
          // An id is looked up in the installation. Explicit LIBRARY and EXTENSION types fail when
          // nothing is found.
          switch (type) {
          case LIBRARY:
            resolvedObject = installation.findLibrary(id);
            if (resolvedObject == null) {
              throw new CommandException("Library %s not found", id);
            }
            resolvedType = SourceType.LIBRARY;
            break;
          case EXTENSION:
            resolvedObject = installation.findExtension(id);
            if (resolvedObject == null) {
              throw new CommandException("Extension %s not found", id);
            }
            resolvedType = SourceType.EXTENSION;
            break;
          case UNKNOWN:
            Extension extension = installation.findExtension(id);
            FileExportLibrary library = installation.findLibrary(id);
            // An UNKNOWN id that matches both a library and an extension is rejected. The message
            // shows both locations relative to the middleware home and how to name one of them.
            if ((extension != null) && (library != null)) {
              Path mwh = installation.getMiddlewareHome();
              // The %1$s specifier reuses the id argument in the library and extension lines.
              throw new CommandException("Id \"%s\" ambiguous:\n"
                                         + "  Library %1$s (\"%s\") at %s\n"
                                         + "  Extension %1$s at %s\n"
                                         + "  Use %s",
                                         id, library.getName(),
                                         Paths.relativize(library.getOrigin(), mwh),
                                         Paths.relativize(extension.getFilePath(), mwh),
                                         commandOutput.libraryOrExtensionDescription(id));
            }
            if (extension != null) {
              resolvedObject = extension;
              resolvedType = SourceType.EXTENSION;
            } else if (library != null) {
              resolvedObject = library;
              resolvedType = SourceType.LIBRARY;
            } else {
              throw new CommandException("Library or extension %s not found", id);
            }
            break;
          default:
            throw new IllegalStateException(type.toString());
          }
        } else {
          // With neither a path nor an id, the whole installation is the source, and every library
          // it holds is added.
          resolvedObject = installation;
          resolvedType = SourceType.INSTALLATION;
        }
        assert resolvedObject != null : "source " + source;
        // The source records the type it resolved to before any root is created.
        source.resolve(resolvedType);

        if (resolvedObject instanceof Installation) {
          for (FileExportLibrary library : installation.getLibraries()) {
            createRootsFromLibrary(commandScope, domain, fileTrees, library, librariesOnly,
                                   libraries, roots, nameSpace, nestedFileSystemPool, log);
          }
        } else if (resolvedObject instanceof Extension) {
          Extension extension = (Extension) resolvedObject;
          for (FileExportLibrary library : extension.getLibraries()) {
            createRootsFromLibrary(commandScope, domain, fileTrees, library, librariesOnly,
                                   libraries, roots, nameSpace, nestedFileSystemPool, log);
          }
          // An extension with no libraries adds no roots, so it is warned about, naming its path
          // or id.
          if (extension.getLibraries().isEmpty()) {
            commandOutput.warning("Extension %s has no libraries", path != null ? path : id);
          }
        } else if (resolvedObject instanceof ExportLibrary) {
          createRootsFromLibrary(commandScope, domain, fileTrees,
                                 (FileExportLibrary) resolvedObject, librariesOnly,
                                 libraries, roots, nameSpace, nestedFileSystemPool, log);
        } else if (resolvedObject instanceof Path) {
          // A plain path gets a file access policy with a null access and the configured domain,
          // scoped to the command scope.
          AccessPolicy policy = new FileAccessPolicy(new ExportSpecification(commandScope, null,
                                                                             domain));
          ClassPathRoot root = new ClassPathRoot(commandScope, path, fileTrees, policy,
                                                 nameSpace, nestedFileSystemPool, log);
          // putIfAbsent keeps an earlier root with the same reference path, so a plain path never
          // replaces a root created from a library.
          roots.putIfAbsent(root.getReferencePath(), root);
        } else {
          throw new IllegalStateException();
        }
      } catch (CommandException e) {
        if (librariesOnly) {
          throw e;
        }
        // Don't quit abruptly, report error
        commandOutput.error(e.getMessage());
      }
    }
  }

  /**
   * Appends all roots represented by the library to roots, merging roots
   * with the same reference path.
   */
  private static void createRootsFromLibrary(Scope commandScope, ExportDomain domain,
                                             Map<Path, FileTree> fileTrees,
                                             FileExportLibrary library, boolean proprietaryContext,
                                             LinkedHashMap<FileExportLibrary, Map<ClassPathEntry, ClassPathRoot>> libraries,
                                             LinkedHashMap<PathKey, ClassPathRoot> mergedRoots,
                                             NameSpace nameSpace, NestedFileSystemPool nestedFileSystemPool, Log log) {
    // Each root created here is scoped to the library within the command scope. Root merge
    // messages are reported in the command scope.
    Scope libraryScope = new LibraryScope(commandScope, library);
    Map<ClassPathEntry, ClassPathRoot> libraryRoots = new LinkedHashMap<>();
    // The libraries map is null for dependencies, so dependency libraries are not listed in the
    // model's library descriptions.
    if (libraries != null) {
      libraries.put(library, libraryRoots);
    }
    // Use the expanded class path
    for (ClassPathEntry entry : library.getExpandedClassPathEntries()) {
      ExportSpecification specification;
      // In a proprietary context, an entry with a resolved export specification uses it as is.
      // Every other entry gets a specification with NULL linkage, a null access and the configured
      // domain.
      if (proprietaryContext &&
          (entry.getResolvedExportSpecification() != null)) {
        // We want the controlled libraries to be their specification
        specification = entry.getResolvedExportSpecification();
      } else {
        specification = new ExportSpecification(new SpecificationScope(libraryScope, ExportLinkage.NULL),
                                                null, domain);
      }
      AccessPolicy policy = new FileAccessPolicy(specification);
      // Nested file system or not ...
      Path path = Paths.getAsDefaultPath(entry.getUrl());
      // Entries that do not map to the default file system are logged as errors and skipped.
      if (path == null) {
        log.error("command-nested-root", "root with non-empty entry name %s from library %s ignored",
                  entry.getUrl(), library);
        continue;
      }
      ClassPathRoot newRoot = new ClassPathRoot(libraryScope, path, fileTrees, policy,
                                                nameSpace, nestedFileSystemPool, log);
      // A second root at the same reference path is merged into the first rather than added. Only
      // a merge with ERROR severity is logged.
      ClassPathRoot existingRoot = mergedRoots.putIfAbsent(newRoot.getReferencePath(), newRoot);
      if (existingRoot != null) {
        Merge<?> merge = existingRoot.merge(commandScope, newRoot);
        if (merge.getSeverity() == Severity.ERROR) {
          log.message(merge.getSeverity(), "command-merge-roots", "%s",
                      merge.getDescription(Severity.WARNING));
        }
      }
    }
  }
  
  /**
   * Writes the packages contained in model and their uses to path, optionally zipped.
   * @param model class path analysis model to be reported for packages
   * @param uses collected uses
   * @param path packages file path
   * @param middlewareHome middleware home or <code>null</code>
   * @param zip if <code>true</code> write the file in zipped form
   * @throws CommandException if the packages file cannot be written
   */
  static void writePackagesFile(ClassPathModel model, UsesModel uses, Path path, Path middlewareHome, boolean zip)
    throws CommandException {
    // The same writer code produces either a zipped or a plain CSV, depending on the zip flag.
    try (BufferedWriter writer = zip ? ZippingReaderWriter.newZippingWriter(path)
                                     : Files.newBufferedWriter(path)) {
      writer.write("NAME,PATH,LIBRARY,SPECIFICATION,ACCESS,USES");
      writer.newLine();

      // Order packages and classes globally, rather than by root
      Map<PackageName, Map<String, ClassPathRoot>> rootsPerPackage = new TreeMap<>();
      // JDK roots are skipped. The TreeMaps sort the rows by package name and then by root path
      // relative to the middleware home.
      for (ClassPathRoot root : model.getRoots()) {
        if (root.isJDK()) {
          continue;
        }
        for (PackageName name : root.getPackageNames()) {
          Map<String, ClassPathRoot> roots = rootsPerPackage.computeIfAbsent(name, v -> new TreeMap<>());
          // Two roots with the same relative path string share one map key, so the later root
          // replaces the earlier one for that package.
          roots.put(Paths.relativize(root.getPath(), middlewareHome), root);
        }
      }
      for (Map.Entry<PackageName, Map<String, ClassPathRoot>> packageEntry : rootsPerPackage.entrySet()) {
        PackageName packageName = packageEntry.getKey();
        Map<String, ClassPathRoot> roots = packageEntry.getValue();
        // The uses count is the package's total references, or "-" when the uses model has no
        // entry for the package.
        PackageUses packageUses = uses.getPackageUses(packageName);
        String references = packageUses != null
                            ? String.valueOf(packageUses.getTotalReferences()) : "-";
        for (Map.Entry<String, ClassPathRoot> rootEntry : roots.entrySet()) {
          ClassPathRoot root = rootEntry.getValue();
          String rootPath = rootEntry.getKey();
          // One entry for each specification; a policy without an export specification has none
          ExportSpecification rootSpecification = root.getAccessPolicy().getExportSpecification();
          if (rootSpecification == null) {
            continue;
          }
          // Each specification inside the root's specification gives one row. For example, a
          // package in two roots, each carrying one specification, gives two rows.
          for (ExportSpecification specification : rootSpecification.getSpecifications()) {
            Scope specificationScope = specification.getScope();
            // The package's member access is written through CompatibilityAccess.toString with "-"
            // as the fallback text.
            CompatibilityAccess access = specification.getMemberAccess(packageName);
            packageName.writeSourceName(writer);
            writer.write(',');
            writer.write(rootPath);
            writer.write(',');
            // Library scope if available, otherwise the root scope
            Scope libraryScope = specificationScope.getScope();
            writer.write(libraryScope != null
                         ? libraryScope.toString(middlewareHome) : root.getScope().toString(middlewareHome));
            writer.write(',');
            writer.write(specificationScope.toString(middlewareHome));
            writer.write(',');
            writer.write(CompatibilityAccess.toString(access, "-"));
            writer.write(',');
            writer.write(references);
            writer.newLine();
          }
        }
      }
    } catch (IOException e) {
      throw new CommandException("Packages file %s not created: %s", path, e); 
    }
  }

  /**
   * Writes the types contained in model and their uses to path, optionally zipped.
   * @param model class path analysis model to be reported for types
   * @param uses collected uses
   * @param path types file path
   * @param middlewareHome middleware home or <code>null</code>
   * @param zip if <code>true</code> write the file in zipped form
   * @throws CommandException if the types file cannot be written
   */
  static void writeTypesFile(ClassPathModel model, UsesModel uses,
                             Path path, Path middlewareHome, boolean zip)
    throws CommandException {
    try (BufferedWriter writer = zip ? ZippingReaderWriter.newZippingWriter(path)
                                     : Files.newBufferedWriter(path)) {
      writer.write("PACKAGE,NAME,PATH,LIBRARY,SPECIFICATION,ACCESS,USES");
      writer.newLine();
      // Types are ordered globally by type name and then by relative root path, in the same way as
      // in the packages file.
      Map<TypeName, Map<String, ClassPathRoot>> rootsPerType = new TreeMap<>();
      for (ClassPathRoot root : model.getRoots()) {
        if (root.isJDK()) {
          continue;
        }
        for (TypeName name : root.getTypeNames()) {
          Map<String, ClassPathRoot> roots = rootsPerType.computeIfAbsent(name, v -> new TreeMap<>());
          roots.put(Paths.relativize(root.getPath(), middlewareHome), root);
        }
      }
      for (Map.Entry<TypeName, Map<String, ClassPathRoot>> typeEntry : rootsPerType.entrySet()) {
        TypeName typeName = typeEntry.getKey();
        PackageName packageName = typeName.getPackage();
        Map<String, ClassPathRoot> roots = typeEntry.getValue();
        // The uses column holds the type's total references, or "-" when the type has no uses
        // entry.
        TypeUses typeUses = uses.getTypeUses(typeName);
        String references = typeUses != null
                            ? String.valueOf(typeUses.getTotalReferences()) : "-";
        for (Map.Entry<String, ClassPathRoot> rootEntry : roots.entrySet()) {
          ClassPathRoot root = rootEntry.getValue();
          String rootPath = rootEntry.getKey();
          // One entry for each specification; a policy without an export specification has none
          ExportSpecification rootSpecification = root.getAccessPolicy().getExportSpecification();
          if (rootSpecification == null) {
            continue;
          }
          for (ExportSpecification specification : rootSpecification.getSpecifications()) {
            CompatibilityAccess access;
            // The access is looked up through the specification's package and then the type within
            // it.
            access = specification.getPackage(packageName).getType(typeName).getAccess();
            packageName.writeSourceName(writer);
            writer.write(',');
            typeName.writeSourceName(writer);
            writer.write(',');
            writer.write(rootPath);
            writer.write(',');
            // Prefer the enclosing scope when present
            Scope libraryScope = specification.getScope();
            if (libraryScope.getScope() != null) {
              libraryScope = libraryScope.getScope();
            }
            writer.write(libraryScope.toString(middlewareHome));
            writer.write(',');
            writer.write(specification.getScope().toString(middlewareHome));
            writer.write(',');
            writer.write(CompatibilityAccess.toString(access, "-"));
            writer.write(',');
            writer.write(references);
            writer.newLine();
          }
        }
      }
    } catch (IOException e) {
      throw new CommandException("Types file %s not created: %s", path, e); 
    }
  }
  
  /**
   * Collects the remediation comments recorded in the controlled packages of model.
   * @param model class path model
   * @return comment symbol to comment map
   */
  private static Map<String, String> collectRemediationComments(ClassPathModel model) {
    // Keys are qualified source names of packages, types and members that carry an access comment.
    // A later entry with the same name overwrites an earlier one.
    Map<String, String> comments = new HashMap<>();
    for (Package pkg : model.getControlledPackages()) {
      if (pkg.getAccessComment() != null) {
        comments.put(pkg.getQualifiedSourceName(), pkg.getAccessComment());
      }
      for (Type type : pkg.getDeclaredTypes()) {
        if (type.getAccessComment() != null) {
          comments.put(type.getQualifiedSourceName(), type.getAccessComment());
        }
        for (Member<?> member : type.getDeclaredMembers()) {
          if (member.getAccessComment() != null) {
            comments.put(member.getQualifiedSourceName(), member.getAccessComment());
          }
        }
      }
    }
    return comments;
  }
  
  /**
   * Collects the remediation comments addressed in libraries.
   * @param libraries libraries described
   * @param log message log
   * @return comment symbol to comment map
   */
  private static Map<String, String> collectRemediationComments(Set<LibraryDescription> libraries,
                                                               Log log) {
    // The first library to define a symbol keeps its comment. A later differing comment only logs
    // a warning scoped to that library, and an identical one is ignored.
    Map<String, String> comments = new HashMap<>();
    for (LibraryDescription description : libraries) {
      ExportLibrary library = description.getLibrary();
      // Descriptions without a library contribute no comments.
      if (library == null) {
        continue;
      }
      for (Map.Entry<String, String> entry : library.getResolvedRemediationComments().entrySet()) {
        String value = entry.getValue();
        String predecessor = comments.putIfAbsent(entry.getKey(), value);
        if ((predecessor != null) && !predecessor.equals(value)) {
          log.warning("library-duplicate-comment", "duplicate remediation comment for %s from library \"%s\": \"%s\""
                      + " preceded by \"%s\"", entry.getKey(), library.getName(), value, predecessor).scope(library);
        }
      }
    }
    return comments;
  }

  /**
   * Writes a signature file listing the types and members with the given access.
   * @param model model to write signatures for
   * @param access exported, restricted, or concealed
   * @param path signature file path
   * @param zip if <code>true</code> write the file in zipped form
   * @throws CommandException if the signature file cannot be written
   */
  public static void writeSignatureFile(ClassPathModel model, CompatibilityAccess access,
                                        Path path, boolean zip)
    throws CommandException {
    assert access != null;
    // Each line is the upper-cased kind, a space and the qualified source name. Members follow
    // their type and appear only when their own reference access equals the requested access.
    try (BufferedWriter writer = zip ? ZippingReaderWriter.newZippingWriter(path)
                                     : Files.newBufferedWriter(path)) {
      for (Package pkg : model.getControlledPackages()) {
        for (Type type : pkg.getControlledTypes()) {
          if (type.getReferenceAccess() == access) {
            writer.write(type.getTypeKind().toUpperCase());
            writer.write(' ');
            type.getName().writeQualifiedSourceName(writer);
            writer.newLine();
          }
          for (Member<?> member : type.getDeclaredMembers()) {
            // Suppressed members are omitted from the concealed list
            if ((member.getReferenceAccess() == access)
                && (!member.isSuppressed() || (access != CompatibilityAccess.CONCEALED))) {
              writer.write(member.getKind().toUpperCase());
              writer.write(' ');
              member.getResolvedName().writeQualifiedSourceName(writer);
              writer.newLine();
            }
          }
        }
      }
    } catch (IOException e) {
      throw new CommandException(e, "%s signature file %s not created: %s", access, path, e);
    }
  }

  public static void writeProblemTypesFile(ClassPathModel model, Path path, Path baseDirectory)
    throws CommandException {
    // Make a collections of problem types
    Map<Type, Set<Type>> problemTypes = new TreeMap<>();
    for (Package pkg : model.getControlledPackages()) {
      // Shortcut check for efficiency
      if (!pkg.isExportedOrRestricted()) {
        continue;
      }
      // The loop iterates over a copy of the package's declared types.
      for (Type type : new ArrayList<>(pkg.getDeclaredTypes())) {
        if (!type.isExportedOrRestricted()) {
          continue;
        }
        for (Member<?> member : type.getDeclaredMembers()) {
          if (!member.isExportedOrRestricted()) {
            continue;
          }
          for (Type problemType : member.getProblemTypes()) {
            problemTypes.computeIfAbsent(problemType, v -> new TreeSet<>()).add(type);
          }
        }
      }
    }
    // Print them
    try (BufferedWriter writer = Files.newBufferedWriter(path)) {
      int count = 0;
      for (Map.Entry<Type, Set<Type>> entry : problemTypes.entrySet()) {
        // Each block after the first starts with a blank line.
        if (count++ > 0) {
          writer.newLine();
        }
        Type problemType = entry.getKey();
        // The label checks run in a fixed order, with unresolved first. A type that matches none
        // of the labels stops the output with an exception.
        if (problemType.isUnresolved()) {
          writer.write("unresolved:   ");
        } else if (!problemType.isExportable()) {
          writer.write("unexportable: ");
        } else if (!problemType.isControlled()) {
          writer.write("uncontrolled: ");
        } else if (problemType.getReferenceAccess() == CompatibilityAccess.CONCEALED) {
          writer.write("concealed:    ");
        } else if (problemType.getReferenceAccess() == CompatibilityAccess.RESTRICTED) {
          writer.write("restricted:   ");
        } else {
          throw new IllegalStateException("unexpected problem type " + problemType);
        }
        problemType.getName().writeQualifiedSourceName(writer);
        writer.newLine();
        // Unresolved types have no location, so only their referring types are listed.
        if (!problemType.isUnresolved()) {
          writer.write("  at:         ");
          ClassPathRoot root = problemType.getRoot();
          if (root != null) {
            // The location is made relative to the base directory, with '/' separators. For
            // example, a root lib/a.jar gives "lib/a.jar!/" followed by the class name written
            // with '/' separators.
            String basePath = Paths.relativize(root.getPath(), baseDirectory).replace('\\', '/');
            writer.write(basePath);
            if (basePath.endsWith(".jar") || basePath.endsWith(".zip")) {
              writer.write('!');
            }
            writer.write('/');
            problemType.getName().writeQualifiedClassName(writer, '/');
          } else {
            writer.write("unspecified");
          }
          writer.newLine();
          writer.write("  from:       ");
          writer.write(problemType.getScope().toString(baseDirectory));
          writer.newLine();
        }
        for (Type referringType : entry.getValue()) {
          writer.write("  by:         ");
          referringType.getName().writeQualifiedSourceName(writer);
          writer.newLine();
        }
      }
    } catch (IOException e) {
      throw new CommandException(e, "Problem types file %s not created: %s", path, e);
    }
  }

  /**
   * Writes the libraries described to file.
   * @param libraries libraries described
   * @param middlewareHome middleware home directory or <code>null</code>
   * @param path file path
   * @throws CommandException if the libraries file cannot be written
   */
  public static void writeLibrariesFile(Set<LibraryDescription> libraries, Path middlewareHome, Path path)
    throws CommandException {
    // count adds a blank line between library blocks.
    int count = 0;
    try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(path))) {
      for (LibraryDescription description : libraries) {
        if (count++ > 0) {
          writer.println();
        }
        // Library
        writer.print("Library \"");
        writer.print(description.getName());
        writer.println('"');
        // Name
        writer.print("name:       \"");
        writer.print(description.getName());
        writer.println('"');
        // Id
        writer.print("id:         ");
        writer.println(description.getId());
        // Origin
        writer.print("origin:     ");
        writer.println(description.getPath());
        ExportLibrary library = description.getLibrary();
        if (library == null) {
          continue;
        }
        // Manifest
        writer.print("manifest:   ");
        if (library.hasManifestClassPath()) {
          // The manifest line shows how many entries the manifest class path adds. For example, 7
          // expanded and 5 resolved entries print "+2 entries".
          writer.printf("+%d entries", library.getExpandedClassPathEntries().size() - library.getResolvedClassPathEntries().size());
        } else {
          writer.print("-");
        }
        writer.println();
        LibraryDependency lastDependency = null;
        int entryCount = 0;
        for (ClassPathEntry classPathEntry : library.getExpandedClassPathEntries()) {
          // A dependency header is printed whenever an entry's dependency object differs from the
          // previous entry's. Consecutive entries from one dependency share a single header.
          if (classPathEntry.getDependency() != lastDependency) {
            lastDependency = classPathEntry.getDependency();
            writer.print("dependency: ");
            writer.print(lastDependency.getId());
            writer.print(" in ");
            writer.println(Paths.relativize(((ExportLibrary) lastDependency.getLibrary()).getOrigin(), middlewareHome));
          }
            // Only the first entry of a library gets the "classpath:" label. The following entries
            // are indented to line up with it.
            writer.print(entryCount++ == 0 ? "classpath:  "
                                           : "            ");
          // Supplied entries in brackets, others in dashes
          if (classPathEntry.isSupplied()) {
            switch (classPathEntry.getExportLinkage()) {
            case NONE: {
              writer.print("[none] ");
              break;
            }
            case EMBEDDED: {
              writer.print("[jar-] ");
              break;
            }
            case LIBRARY: {
              writer.print("[file] ");
              break;
            }
            case ALL: {
              writer.print("[all-] ");
              break;
            }
            case NULL: {
              writer.print("[----] ");
              break;
            }
            }
          } else {
            switch (classPathEntry.getExportLinkage()) {
            case NONE: {
              writer.print("-none- ");
              break;
            }
            case EMBEDDED: {
              writer.print("-jar-- ");
              break;
            }
            case LIBRARY: {
              writer.print("-file- ");
              break;
            }
            case ALL: {
              writer.print("-all-- ");
              break;
            }
            case NULL: {
              writer.print("------ ");
              break;
            }
            }
          }
          // Each entry's URL is printed relative to the middleware home.
          writer.println(Paths.relativize(classPathEntry.getUrl(), middlewareHome));
        }
      }
    } catch (IOException e) {
      throw new CommandException(e, "Libraries file %s not created: %s", path, e);
    }
  }

  /**
   * Writes a library definition file with classpath entries corresponding to the
   * non-JDK roots of the model as well as a default mapping for the export
   * specification.
   * @param model model to write the library for
   * @param libraryName library name
   * @param libraryId library id
   * @param libraryDescription library description
   * @param defaultExportSpecification default export specification or <code>null</code>
   * @param comments comment auxiliary file paths
   * @param libraryPath library file path
   * @throws CommandException if the library file cannot be written
   */
  private static void writeLibraryFile(ClassPathModel model, String libraryName, String libraryId, String libraryDescription,
                                       Path defaultExportSpecification, List<URL> comments, Path libraryPath)
    throws CommandException {
    try {
      List<ClassPathEntry> classPath = new ArrayList<>();
      // The default export specification is mapped under the empty key, which the controlled
      // entries below refer to.
      Map<String, List<URL>> exportSpecifications = new HashMap<>();
      if (defaultExportSpecification != null) {
        exportSpecifications.computeIfAbsent("", v -> new ArrayList<>()).add(Paths.toUrl(defaultExportSpecification));
      }
      // Each non-JDK root of the model becomes one class path entry, in the order the model holds
      // its roots.
      for (ClassPathRoot root : model.getRoots()) {
        if (root.isJDK()) {
          // We don't write the JDK
          continue;
        }
        URL url = root.getPath().toUri().toURL();
        // A controlled root links to the default specification through LIBRARY linkage and the
        // empty key. An uncontrolled root gets NULL linkage and a null key.
        ExportLinkage type = root.isControlled() ? ExportLinkage.LIBRARY : ExportLinkage.NULL;
        String key = root.isControlled() ? "" : null;
        ClassPathEntry entry = new ClassPathEntry(url, type, key, false, -1);
        classPath.add(entry);
      }
      ExportLibraryWriter libraryWriter = new ExportLibraryWriter();
      // The library is written with no flags, the given comment file URLs, and empty values for
      // the three remaining lists.
      libraryWriter.write(libraryPath, libraryId, libraryName, libraryDescription,
                          EnumSet.noneOf(LibraryFlag.class), classPath, exportSpecifications,
                          comments, Collections.emptyList(),
                          Collections.emptyList(),
                          Collections.emptyList());
    } catch (IOException e) {
      throw new CommandException(e, "Library file %s not created: %s", libraryPath, e);
    }
  }
}
