/*
 * Runs the command-line tool. The first argument picks one of six subcommands, which in turn picks
 * the single parameter that `CommandParser` defines; the parser is then given the options shared
 * by all commands and reads the remaining arguments. The parsed values are copied into a
 * `CommandInput`, checked by `properties.validate(this)` and handed to `Command.execute`, whose
 * result becomes the process exit status. As the `CommandOutput`, this object prints prefixed
 * messages to standard error. `propertyDescription(String)` reads the `parser` field, so it works
 * only after `execute` has assigned that field.
 */
package oracle.javatools.exports.application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.command.ClassesSource;
import oracle.javatools.exports.command.ClassesSource.SourceType;
import oracle.javatools.exports.command.Command;
import oracle.javatools.exports.command.CommandInput;
import oracle.javatools.exports.command.CommandInput.CommandType;
import oracle.javatools.exports.command.CommandInput.OutputType;
import oracle.javatools.exports.command.CommandOutput;
import oracle.javatools.exports.name.NameFormat;
import oracle.javatools.util.CommandException;
import oracle.javatools.util.CommandModel;
import oracle.javatools.util.CommandParser;

/**
 * Exports provides the main entry point for the command line version of Exports.
 * <p>
 */
public class Exports implements CommandOutput {
  /**
   * Construct Exports.
   */
  public Exports() {}

  @Override
  public void error(String message, Object...arguments) {
    // The message is a printf format, so `%` in it consumes `arguments`. Text that already starts
    // with the prefix is printed unchanged. All four prefixes ("error:   ", "warning: ", "note:
    // ") pad to nine characters, so message bodies line up in one column on stderr.
    message = message.startsWith("error:") ? message : "error:   " + message;
    System.err.printf(message, arguments);
    System.err.println();
  }

  /**
   * Prints like `error` and then ends the process with status 1, so it never returns to its
   * caller. The compiler does not know this, which is why some callers follow it with a throw or
   * rely on the exit to skip the code after it.
   */
  public void fatal(String message, Object...arguments) {
    message = message.startsWith("error:") ? message : "error:   " + message;
    System.err.printf(message, arguments);
    System.err.println();
    System.exit(1);
  }

  @Override
  public void warning(String message, Object... arguments) {
    message = message.startsWith("warning:") ? message : "warning: " + message;
    System.err.printf(message, arguments);
    System.err.println();
  }

  @Override
  public void note(String message, Object... arguments) {
    message = message.startsWith("note:") ? message : "note:    " + message;
    System.err.printf(message, arguments);
    System.err.println();
  }

  /**
   * Prints exactly like `note`: there is no level filtering, so coarse output is always shown.
   */
  @Override
  public void coarse(String message, Object... arguments) {
    message = message.startsWith("note:") ? message : "note:    " + message;
    System.err.printf(message, arguments);
    System.err.println();
  }

  /**
   * Also identical to `note`, so fine-grained detail is printed unconditionally as well.
   */
  @Override
  public void fine(String message, Object... arguments) {
    message = message.startsWith("note:") ? message : "note:    " + message;
    System.err.printf(message, arguments);
    System.err.println();
  }

  @Override
  public String propertyDescription(String name) {
    // Uses the `parser` built in `execute`. A name is checked as a parameter first, so a name
    // defined as both reads as a parameter. For example, "libraries" gives "libraries parameter",
    // "domain" gives "-domain option", and anything undefined gives the "unknown property name"
    // text.
    return parser.isParameter(name)
        ? name + " parameter"
        : parser.isOption(name)
        ? "-" + name + " option"
        : "unknown property name \"" + name + "\"";
  }

  /**
   * Answer the text describing how to specify an output path for the
   * given output type as a command parameter.
   * <p>
   * Describe output types specified with -output and with command-specific options.
   * @param type property type
   * @return description of a property for the current run
   */
  @Override
  public String propertyDescription(OutputType type) {
    // Names both ways to set an output path: as an entry in the `-output` list, or as that type's
    // own option. This mirrors how `execute` reads `OUTPUT_OPTION` and then each type's option
    // name.
    return "-output " + type.getTypeName() + ", or -" + type.getOptionName();
  }

  @Override
  public String libraryOrExtensionDescription(String id) {
    // For example, id "core" gives "library:core or extension:core", which are the two prefixes
    // recognised inside bracketed library and dependency entries.
    return "library:" + id + " or extension:" + id;
  }

  /**
   * The command-line version of the exports tool wrapper.
   * <p>
   * @param arguments command-line arguments
   */
  public static void main(String[] arguments) {
    // An instance is needed because `execute` stores the parser in an instance field that the
    // `CommandOutput` callbacks read.
    Exports exports = new Exports();
    exports.execute(arguments);
  }

  /**
   * Execute command setup from arguments and then with any exception exit
   * with a simple message.
   * @param arguments command-line arguments
   */
  private void execute(String[] arguments) {
    int length = arguments.length;
    // At least a subcommand plus one more argument is needed. A bare subcommand, or no arguments
    // at all, prints usage and exits with status 1; -help alone exits with status 0.
    if (length < 2) {
      printUsage();
      // With no arguments the `&&` short-circuits, so `arguments[0]` is never read. `System.exit`
      // does not return, so the subcommand switch below always sees at least two arguments.
      System.exit(length == 1 && arguments[0].equals("-" + HELP_OPTION) ? 0 : 1);
    }

    // STEP 1: Identify the command and the properties that apply to it.
    CommandType type;
    switch (arguments[0]) {
      case GENERATE_SUBCOMMAND:
        type = CommandType.GENERATE;
        break;
      case ANALYZE_SUBCOMMAND:
        type = CommandType.ANALYZE;
        break;
      case MERGE_SUBCOMMAND:
        type = CommandType.MERGE;
        break;
      case CAPTURE_SUBCOMMAND:
        type = CommandType.CAPTURE;
        break;
      case COMPARE_SUBCOMMAND:
        type = CommandType.COMPARE;
        break;
      case CONVERT_SUBCOMMAND:
        type = CommandType.CONVERT;
        break;
      default:
        fatal("Unexpected command \"%s\", expected one of " +
                      "generate, analyze, merge, capture, compare, convert",
              arguments[0]);
        // Never reached, because `fatal` exits. It exists so that the compiler sees `type` as
        // definitely assigned after the switch.
        throw new IllegalStateException(
            "error handling unexpected command " + arguments[0]);
    }

    // STEP 2: Create a CommandInput pre-loaded with the command type.
    CommandInput properties = new CommandInput(type);

    // STEP 3: Setup the parameters and options for the command parser.
    parser = new CommandParser();
    parser.setArgumentFilesEnabled(true);
    parser.setCommaListsEnabled(true);
    // Exactly one parameter is defined per command. Every type except CONVERT also marks it as
    // required; convert may omit its files, which later default to an empty array.
    switch (type) {
      case GENERATE:
        parser.defineParameter(CLASSPATH_PARAMETER, Path[].class);
        parser.defineRequirement(CLASSPATH_PARAMETER);
        break;
      case ANALYZE:
        parser.defineParameter(LIBRARIES_PARAMETER, String[].class);
        parser.defineRequirement(LIBRARIES_PARAMETER);
        break;
      case MERGE:
        parser.defineParameter(LIBRARIES_PARAMETER, String[].class);
        parser.defineRequirement(LIBRARIES_PARAMETER);
        break;
      case CAPTURE:
        parser.defineParameter(LIBRARIES_PARAMETER, String[].class);
        parser.defineRequirement(LIBRARIES_PARAMETER);
        break;
      case COMPARE:
        parser.defineParameter(BASELINES_PARAMETER, Path[].class);
        parser.defineRequirement(BASELINES_PARAMETER);
        break;
      case CONVERT:
        parser.defineParameter(FILES_PARAMETER, Path[].class);
        break;
    }

    // Every option below is defined for every command type. Restrictions by command are applied
    // afterwards, for example the `failonclasspatherror` check in step 4, or left to
    // `properties.validate`.
    parser.defineOption(BOOTCLASSPATH_OPTION, Path[].class);
    parser.defineOption(HELP_OPTION);
    parser.defineOption(MIDDLEWARE_HOME_OPTION, Path.class);
    parser.defineSynonym(MIDDLEWARE_HOME_OPTION, "mwh");
    parser.defineOption(SOURCE_OPTION, String.class);
    parser.defineOption(OWNER_OPTION, String.class);
    parser.defineOption(CONSUMERS_OPTION, String[].class);
    parser.defineOption(DEPENDENCIES_OPTION, String[].class);
    parser.defineOption(DOMAIN_OPTION, String.class);
    parser.defineOption(OFFICIAL_DOMAIN_OPTION);
    parser.defineOption(PACKAGES_OPTION, String[].class);
    parser.defineOption(SCOPE_OPTION, Path[].class);
    parser.defineOption(LIBRARY_NAME_OPTION, String.class);
    parser.defineOption(LIBRARY_ID_OPTION, String.class);
    parser.defineOption(LIBRARY_DESCRIPTION_OPTION, String.class);
    parser.defineOption(VALIDATE_OPTION);
    parser.defineOption(NOVALIDATE_OPTION);
    // Only the absence of `novalidate` is ever read; the `validate` option itself does not set any
    // property.
    parser.defineSuperseding(VALIDATE_OPTION, NOVALIDATE_OPTION);

    parser.defineOption(FAIL_ON_CLASSPATH_OPTION_OPTION);

    parser.defineOption(OFFICIAL_OPTION);
    parser.defineOption(COMPARE_TO_OPTION, Path.class);
    parser.defineOption(APPROVALS_OPTION, Path[].class);
    parser.defineOption(EXPORTS_OPTION, Path[].class);
    parser.defineOption(TRACES_OPTION);
    parser.defineOption(USES_OPTION);
    parser.defineSynonym(USES_OPTION, "recentuses");
    parser.defineOption(CLASSES_OPTION);
    parser.defineOption(NOCLASSES_OPTION);
    parser.defineSuperseding(CLASSES_OPTION, NOCLASSES_OPTION);

    parser.defineOption(STACK_TRACE_OPTION);
    parser.defineOption(TO_CSV_OPTION, Path.class);
    parser.defineOption(TO_EXPORT_OPTION, Path.class);
    parser.defineOption(TO_SIGNATURE_OPTION, Path.class);
    parser.defineOption(ACCESS_OPTION, CompatibilityAccess.class);
    // These formatting options are tied to the output option they shape: access to `toexport`, and
    // delimiter, header, noheader, excludeempty and properties to `tocsv`.
    parser.defineRequirementPresent(ACCESS_OPTION, TO_EXPORT_OPTION);
    parser.defineOption(DELIMITER_OPTION, String.class);
    parser.defineRequirementPresent(DELIMITER_OPTION, TO_CSV_OPTION);
    parser.defineOption(HEADER_OPTION);
    parser.defineRequirementPresent(HEADER_OPTION, TO_CSV_OPTION);
    parser.defineOption(LEFT_OPTION, Path.class);
    parser.defineOption(API_FORMAT_OPTION, NameFormat.class);
    // Passing an array ties the API format option to two options, `tocsv` and `tosignature`.
    parser.defineRequirementPresent(API_FORMAT_OPTION,
      new String[]{TO_CSV_OPTION, TO_SIGNATURE_OPTION});
    parser.defineOption(EXCLUDE_EMPTY_OPTION, String[].class);
    parser.defineRequirementPresent(EXCLUDE_EMPTY_OPTION, TO_CSV_OPTION);
    parser.defineOption(PROPERTIES_OPTION, String[].class);
    parser.defineRequirementPresent(PROPERTIES_OPTION, TO_CSV_OPTION);
    parser.defineRequirementPresent(HEADER_OPTION, TO_CSV_OPTION);
    parser.defineOption(NOHEADER_OPTION);
    parser.defineRequirementPresent(NOHEADER_OPTION, TO_CSV_OPTION);
    parser.defineSuperseding(HEADER_OPTION, NOHEADER_OPTION);
    parser.defineOption(RIGHT_OPTION, Path.class);
    parser.defineOption(RULES_OPTION, String[].class);
    parser.defineOption(REMOVE_AVR_OPTION);

    parser.defineOption(OUTPUT_OPTION, String[].class);
    parser.defineOption(DIRECTORY_OPTION, Path.class);
    parser.defineSynonym(DIRECTORY_OPTION, "outputdir");
    parser.defineSynonym(DIRECTORY_OPTION, "d");

    // Defines one path-valued option per output type, named by the type name followed by "file".
    for (OutputType outputType : OutputType.class.getEnumConstants()) {
      parser.defineOption(outputType.getTypeName() + "file", Path.class);
    }


    // STEP 4: Parse and apply the command line arguments.
    CommandModel values = null;
    try {
      // Drop the subcommand name from the arguments.
      System.arraycopy(arguments, 1, arguments = new String[length-1], 0, length-1);
      values = parser.parse(arguments);

      // Help is checked only after a successful parse, so a malformed command line reports its
      // parse error instead of printing usage.
      if (values.isPresent(HELP_OPTION)) {
        printUsage();
        System.exit(0);
      }

      properties.setCopyrightText(COPYRIGHT_TEXT);
      properties.setMiddlewareHome((Path)values.getValue(MIDDLEWARE_HOME_OPTION));
      properties.setSource((String)values.getValue(SOURCE_OPTION));
      properties.setOwner((String)values.getValue(OWNER_OPTION));
      String domain = (String)values.getValue(DOMAIN_OPTION);
      // "fmw" and "all" are matched ignoring case, so "-domain ALL" selects `UNIVERSAL_DOMAIN`.
      // Any other value is converted as a path. `officialdomain` applies only when `-domain` is
      // absent.
      if ("fmw".equalsIgnoreCase(domain)) {
        properties.setDomain(CommandInput.FMW_DOMAIN);
      } else if ("all".equalsIgnoreCase(domain)) {
        properties.setDomain(CommandInput.UNIVERSAL_DOMAIN);
      } else if (domain != null) {
        CommandParser.Converter<Path> converter =
            parser.getConverter(Path.class);
        try {
          Path domainPath = (Path)converter.convert(domain, Path.class);
          properties.setDomain(domainPath);
        } catch(Exception e) {
          // Wraps the conversion failure in the util `CommandException`, which the outer catch
          // turns into a fatal message with exit status 1.
          throw new CommandException(e, "option-value-conversion-failed",
              propertyDescription(DOMAIN_OPTION), converter.getTypeDescription(),
              domain, e.getMessage());
        }
      } else if (values.isPresent(OFFICIAL_DOMAIN_OPTION)) {
        properties.setDomain(CommandInput.FMW_DOMAIN);
      }
      // Every list-valued option gets an empty-array default, so the setters never receive null
      // lists.
      properties.setPackages(Arrays.asList((String[])values.getValue(PACKAGES_OPTION, new String[0])));
      properties.setScope(Arrays.asList((Path[])values.getValue(SCOPE_OPTION, new Path[0])));
      // The `TreeSet` sorts consumers and drops duplicates, so "b,a,b" is stored as [a, b].
      properties.setConsumers(new TreeSet<>(Arrays.asList((String[])values.getValue(CONSUMERS_OPTION, new String[0]))));
      properties.setLibraryName((String)values.getValue(LIBRARY_NAME_OPTION));
      properties.setLibraryId((String)values.getValue(LIBRARY_ID_OPTION));
      properties.setLibraryDescription((String)values.getValue(LIBRARY_DESCRIPTION_OPTION));
      // Validation is on unless `-novalidate` is given.
      properties.setValidating(values.isAbsent(NOVALIDATE_OPTION));


      switch (type) {
        case GENERATE:
          // For generate, the flag defaults to true when absent. Every other command rejects the
          // option outright.
          properties.setFailOnClassPathError((Boolean)values.getValue(FAIL_ON_CLASSPATH_OPTION_OPTION, true));
          break;
        default:
          if (values.isPresent(FAIL_ON_CLASSPATH_OPTION_OPTION)) {
            // This is the exports `CommandException`, so the catch at the end prints a stack trace
            // for it when `-stacktrace` was given.
            throw new oracle.javatools.exports.command.CommandException("-" +
              FAIL_ON_CLASSPATH_OPTION_OPTION+ " option prohibited for %s operation",
              type.toString().toLowerCase());
          }
          break;
      }

      properties.setOfficial(values.isPresent(OFFICIAL_OPTION));
      properties.setCompareTo((Path)values.getValue(COMPARE_TO_OPTION));
      properties.setApprovals(Arrays.asList((Path[])values.getValue(APPROVALS_OPTION, new Path[0])));
      properties.setExports(Arrays.asList((Path[])values.getValue(EXPORTS_OPTION, new Path[0])));
      properties.setBootClassPath(Arrays.asList((Path[])values.getValue(BOOTCLASSPATH_OPTION, new Path[0])));


      properties.setTraces(values.isPresent(TRACES_OPTION));
      properties.setUses(values.isPresent(USES_OPTION));
      // Class output is on unless `-noclasses` is given.
      properties.setClasses(values.isAbsent(NOCLASSES_OPTION));


      switch (type) {
        case GENERATE:
          // No default is needed because the classpath parameter was marked as required for
          // generate.
          properties.setClassPath(Arrays.asList((Path[])values.getValue(CLASSPATH_PARAMETER)));
          break;
        case ANALYZE:
        case MERGE:
        case CAPTURE:
          List<ClassesSource> libraries = new ArrayList<>();
          // Each library entry is classified. "installation" or "[installation]" gives
          // INSTALLATION with neither a path nor a key. A bracketed entry is stripped and its
          // library: or extension: prefix sets the type; anything else is UNKNOWN. For example,
          // "[library:core]" becomes type LIBRARY, and "core" is used as a path if such a file
          // exists, otherwise as the key.
          for (String library : (String[])values.getValue(LIBRARIES_PARAMETER, new String[0])) {
            SourceType sourceType;
            String sourceKey = null;
            Path sourcePath = null;

            if (library.equals("installation") || library.equals("[installation]")) {
              if (properties.getMiddlewareHome() == null) {
                fatal("-middlewarehome required for [%s]", library);
              }
              sourceType = SourceType.INSTALLATION;
            } else {
              // Brackets demand a middleware home even when the inner text turns out to name an
              // existing file.
              if (library.charAt(0) == '[' && library.charAt(library.length()-1) == ']') {
                if (properties.getMiddlewareHome() == null) {
                  fatal("-middlewarehome required for id references like [%s]", library);
                }
                library = library.substring(1, library.length()-1);
                if (library.startsWith("library:")) {
                  sourceType = SourceType.LIBRARY;
                  library = library.substring("library:".length());
                } else if (library.startsWith("extension:")) {
                  sourceType = SourceType.EXTENSION;
                  library = library.substring("extension:".length());
                } else {
                  sourceType = SourceType.UNKNOWN;
                }
              } else {
                sourceType = SourceType.UNKNOWN;
              }

              // An existing path is used as is; anything else is an id.
              Path path = null;
              try {
                 // A conversion failure is not an error here; the entry simply falls through to be
                 // treated as an id.
                 path = (Path)parser.getConverter(Path.class).convert(library, Path.class);
              } catch(Exception e) {
                // not a path; treated as an id below
              }

              // Only a path that exists on disk is used as a path. Anything else becomes an id,
              // and ids can only be resolved with a middleware home.
              if (path != null && Files.exists(path)) {
                sourcePath = path;
              } else {
                if (properties.getMiddlewareHome() == null) {
                  fatal("-middlewarehome required for id references like [%s]", library);
                }
                sourceKey = library;
              }
            }

            libraries.add(new ClassesSource(sourcePath, sourceKey, sourceType)
            );
          }
          properties.setLibraries(libraries);
          break;
        case COMPARE:
          // `fatal` exits on any other count, so both indexes below are always in range.
          Path[] files = (Path[])values.getValue(BASELINES_PARAMETER, new Path[0]);
          if (files.length != 2) {
            fatal("compare operation requires exactly 2 baseline files to compare");
          }
          properties.setBaseline0(files[0]);
          properties.setBaseline1(files[1]);
          break;
        case CONVERT:
          properties.setFiles(Arrays.asList((Path[])values.getValue(FILES_PARAMETER, new Path[0])));
          properties.setAccess((CompatibilityAccess)values.getValue(ACCESS_OPTION));
          // When absent, the API format defaults to `SOURCE` and the CSV delimiter to a comma.
          properties.setApiFormat((NameFormat)values.getValue(API_FORMAT_OPTION, NameFormat.SOURCE));
          properties.setDelimiter((String)values.getValue(DELIMITER_OPTION, ","));
          properties.setLeft((Path)values.getValue(LEFT_OPTION));
          properties.setRight((Path)values.getValue(RIGHT_OPTION));
          properties.setToCsv((Path)values.getValue(TO_CSV_OPTION));
          properties.setToExport((Path)values.getValue(TO_EXPORT_OPTION));
          properties.setToSignature((Path)values.getValue(TO_SIGNATURE_OPTION));
          properties.setRules(Arrays.asList((String[])values.getValue(RULES_OPTION, new String[0])));
          properties.setExcludeEmpty(Arrays.asList((String[])values.getValue(EXCLUDE_EMPTY_OPTION, new String[0])));
          properties.setProperties(Arrays.asList((String[])values.getValue(PROPERTIES_OPTION, new String[0])));
          // The CSV header is written unless `-noheader` is given.
          properties.setHeader(values.isAbsent(NOHEADER_OPTION));
          properties.setRemoveAdeViewRoot(values.isPresent(REMOVE_AVR_OPTION));
          break;
        default:
          // Not reached for the six types the first switch produces; it guards against a new
          // `CommandType` being added without handling here.
          throw new IllegalStateException("unexpected commmand " + type);
      }

      // Dependencies follow the same classification rules as libraries, but apply to every command
      // type and may be empty.
      List<ClassesSource> dependencies = new ArrayList<>();
      for (String dependency : (String[])values.getValue(DEPENDENCIES_OPTION, new String[0])) {
        SourceType sourceType;
        String sourceKey = null;
        Path sourcePath = null;

        if (dependency.equals("installation") || dependency.equals("[installation]")) {
          if (properties.getMiddlewareHome() == null) {
            fatal("-middlewarehome required for [%s]", dependency);
          }
          sourceType = SourceType.INSTALLATION;
        } else {
          if (dependency.charAt(0) == '[' && dependency.charAt(dependency.length()-1) == ']') {
            if (properties.getMiddlewareHome() == null) {
              fatal("-middlewarehome required for id references like [%s]", dependency);
            }
            dependency = dependency.substring(1, dependency.length()-1);
            if (dependency.startsWith("library:")) {
              sourceType = SourceType.LIBRARY;
              dependency = dependency.substring("library:".length());
            } else if (dependency.startsWith("extension:")) {
              sourceType = SourceType.EXTENSION;
              dependency = dependency.substring("extension:".length());
            } else {
              sourceType = SourceType.UNKNOWN;
            }
          } else {
            sourceType = SourceType.UNKNOWN;
          }

          // An existing path is used as is; anything else is an id.
          Path path = null;
          try {
             path = (Path)parser.getConverter(Path.class).convert(dependency, Path.class);
          } catch(Exception e) {
            // not a path; treated as an id below
          }

          if (path != null && Files.exists(path)) {
            sourcePath = path;
          } else {
            if (properties.getMiddlewareHome() == null) {
              fatal("-middlewarehome required for id references like [%s]", dependency);
            }
            sourceKey = dependency;
          }
        }

        dependencies.add(new ClassesSource(sourcePath, sourceKey, sourceType)
        );
      }
      properties.setDependencies(dependencies);

      // Manage output files.
      properties.setDirectory((Path)values.getValue(DIRECTORY_OPTION));
      // The `-output` list is stored as given. Each output type whose own option is present also
      // gets an explicit path.
      properties.setOutput(Arrays.asList((String[])values.getValue(OUTPUT_OPTION, new String[0])));
      for (OutputType outputType : OutputType.class.getEnumConstants()) {
        String optionName = outputType.getOptionName();
        if (values.isPresent(optionName)) {
          properties.setOutputPath(outputType, (Path)values.getValue(optionName));
        }
      }


      // STEP 5: Validation properties with cross-property validation rules.
      properties.validate(this);


      // STEP 6: Execute command.
      int exitCode = Command.execute(
        properties, this);
      // Exit happens inside the try, so the catches below handle only exceptions raised while
      // parsing, validating or running.
      System.exit(exitCode);
    } catch(CommandException e) {
      // The util `CommandException` covers parse and conversion errors; only its message is shown
      // and the process exits with status 1.
      fatal(e.getMessage());
    } catch(oracle.javatools.exports.command.CommandException e) {
      // `values` stays null if parsing threw, so the stack-trace option can only be honoured once
      // parsing has succeeded.
      if (values != null && values.isPresent(STACK_TRACE_OPTION)) {
        e.printStackTrace();
      }
      fatal(e.getMessage());
    }
  }

  /**
   * Copyright text.
   */
  private static final String COPYRIGHT_TEXT =
      "Copyright (c) 2016, 2023, Example Corporation and/or its affiliates. All rights reserved.";

  /** Subcommand names. */
  private static final String GENERATE_SUBCOMMAND = "generate";
  /**
   * Matched exactly and case-sensitively against the first argument in `execute`.
   */
  private static final String ANALYZE_SUBCOMMAND = "analyze";
  private static final String MERGE_SUBCOMMAND = "merge";
  private static final String CAPTURE_SUBCOMMAND = "capture";
  private static final String COMPARE_SUBCOMMAND = "compare";
  private static final String CONVERT_SUBCOMMAND = "convert";

  /** Parameter names. */
  private static final String CLASSPATH_PARAMETER = "classpath";
  /**
   * Only one of these is defined in any one run, chosen by the command type.
   */
  private static final String LIBRARIES_PARAMETER = "libraries";
  private static final String BASELINES_PARAMETER = "baselines";
  private static final String FILES_PARAMETER = "files";

  /** Option names. */
  private static final String BOOTCLASSPATH_OPTION = "bootclasspath";
  /**
   * Names are given without the leading dash; `propertyDescription` adds it when describing an
   * option.
   */
  private static final String HELP_OPTION = "help";
  private static final String MIDDLEWARE_HOME_OPTION = "middlewarehome";
  private static final String SOURCE_OPTION = "source";
  private static final String OWNER_OPTION = "owner";
  private static final String CONSUMERS_OPTION = "consumers";
  private static final String DEPENDENCIES_OPTION = "dependencies";
  private static final String DOMAIN_OPTION = "domain";
  private static final String OFFICIAL_DOMAIN_OPTION = "officialdomain";
  private static final String PACKAGES_OPTION = "packages";
  private static final String SCOPE_OPTION = "scope";
  private static final String LIBRARY_NAME_OPTION = "libraryname";
  private static final String LIBRARY_ID_OPTION = "libraryid";
  private static final String LIBRARY_DESCRIPTION_OPTION = "librarydescription";
  private static final String VALIDATE_OPTION = "validate";
  private static final String NOVALIDATE_OPTION = "novalidate";
  /**
   * Accepted only by generate; any other command fails when this option is present.
   */
  private static final String FAIL_ON_CLASSPATH_OPTION_OPTION = "failonclasspatherror";
  private static final String OFFICIAL_OPTION = "official";
  private static final String COMPARE_TO_OPTION = "compareto";
  private static final String APPROVALS_OPTION = "approvals";
  private static final String EXPORTS_OPTION = "exports";
  private static final String TRACES_OPTION = "traces";
  /**
   * Also accepted under the synonym "recentuses".
   */
  private static final String USES_OPTION = "uses";
  private static final String CLASSES_OPTION = "classes";
  private static final String NOCLASSES_OPTION = "noclasses";
  private static final String STACK_TRACE_OPTION = "stacktrace";
  private static final String TO_CSV_OPTION = "tocsv";
  private static final String TO_EXPORT_OPTION = "toexport";
  private static final String TO_SIGNATURE_OPTION = "tosignature";
  private static final String ACCESS_OPTION = "access";
  private static final String DELIMITER_OPTION = "delimiter";
  private static final String HEADER_OPTION = "header";
  private static final String LEFT_OPTION = "left";
  private static final String API_FORMAT_OPTION = "apiformat";
  private static final String EXCLUDE_EMPTY_OPTION = "excludeempty";
  private static final String PROPERTIES_OPTION = "properties";
  private static final String NOHEADER_OPTION = "noheader";
  private static final String RIGHT_OPTION = "right";
  private static final String RULES_OPTION = "rules";
  /**
   * Maps to `setRemoveAdeViewRoot` and is read only by the convert command.
   */
  private static final String REMOVE_AVR_OPTION = "removeavr";
  private static final String OUTPUT_OPTION = "output";
  /**
   * Also accepted as "outputdir" and "d".
   */
  private static final String DIRECTORY_OPTION = "directory";

  /**
   * Utility to print out usage instructions.
   */
  private static void printUsage() {
    // Usage goes to standard output, while all diagnostics go to standard error.
    System.out.println(COPYRIGHT_TEXT);
    System.out.println();
    // The text is read from "usage.txt" found next to this class on the classpath, and is echoed
    // line by line.
    try (BufferedReader reader = new BufferedReader(
                                 new InputStreamReader(
                                     Exports.class.getResourceAsStream("usage.txt")))) {
      String line = reader.readLine();
      while (line != null) {
        System.out.println(line);
        line = reader.readLine();
      }
    } catch(IOException e) {
      // A read failure is printed but not rethrown, so the caller still exits with its chosen
      // status.
      e.printStackTrace();
    }
  }

  /**
   * Parser to use to command line property values.
   */
  private CommandParser parser;
}
