package oracle.javatools.exports.command;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.data.KnownFile;
import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.name.NameFormat;

/**
 * Collects the input to a command.
 */
public class CommandInput
{
    /**
     * Specifies the type of command.
     */
    public enum CommandType
    {
        /**
         * Scan export definitions on class path.
         */
        GENERATE,
        
        /**
         * Analyze classes.
         */
        ANALYZE,

        /**
         * Merge classes and existing baselines.
         */
        MERGE,
        
        /**
         * Capture baseline for existing data.
         */
        CAPTURE,
        
        /**
         * Compare baselines.
         */
        COMPARE, 
        
        /**
         * Convert exports to CSV or signature file format.
         */
        CONVERT;
        
        /**
         * Returns the lower-case name.
         *
         * @return the lower-case name
         */
        public String getName()
        {
            // Lower-case name used as the command word in validation messages, for example "merge
            // command prohibits ...".
            return toString().toLowerCase();
        }
        
        /**
         * Returns the output types allowed for the command in sorted order.
         *
         * @return the output types
         */
        public Set<OutputType> getAllowedOutputs()
        {
            // Each call builds a new EnumSet through set(), so callers may add to or remove from
            // the result without touching the shared constants below.
            switch (this) {
            case GENERATE:
                // GENERATE allows the same types as MERGE, CAPTURE and ANALYZE; its smaller
                // default comes from getDefaultOutputs.
                return set(PRODUCT, DATA, RECENT_USES, LOGS);
                
            case MERGE:
            case CAPTURE:
            case ANALYZE:
                return set(PRODUCT, DATA, RECENT_USES, LOGS);
                
            case COMPARE:
                return set(BASELINES, LOGS);
            case CONVERT:
                // This set is immutable. validate only adds to the sets after the compareto,
                // traces and uses checks, and for CONVERT each of those checks throws before any
                // add.
                return Collections.emptySet();
            }
            // Not reached for any constant; needed because the compiler does not treat an enum
            // switch as exhaustive.
            throw new IllegalStateException();

        }
        
        /**
         * Returns the output types produced by default for the command in sorted order.
         *
         * @return the default output types
         */
        public Set<OutputType> getDefaultOutputs()
        {
            Set<OutputType> result;
            switch (this) {
            // For GENERATE this leaves COMMENTS, CONCEALED, EXPORTED, EXPORTS, ISSUES, LIBRARY,
            // PROBLEMS and RESTRICTED once TRACES is also dropped below.
            case GENERATE:
                result = getAllowedOutputs();
                result.removeAll(set(OutputType.LIBRARIES, OutputType.PACKAGES, OutputType.TYPES,
                                     OutputType.BASELINE, RECENT_USES));
                break;
                
            case MERGE:
            case CAPTURE:
            case ANALYZE:
                result = getAllowedOutputs();
                break;
                
            case COMPARE:
                result = getAllowedOutputs();
                break;
 
            case CONVERT:
                result = Collections.emptySet();
                break;
                
            default:
                throw new IllegalStateException();
            }
            // TRACES is never a default type; it is selected only by the traces flag or by naming
            // it in the output list. For CONVERT, remove on the empty immutable set finds nothing
            // and returns without throwing.
            result.remove(OutputType.TRACES);
            return result;
        }
        
        /**
         * Accepts single OutputType values and collections of them in any mix, as in set(PRODUCT,
         * DATA, LOGS). Arguments of any other kind are ignored.
         */
        private static Set<OutputType> set(Object... outputTypes)
        {
            List<OutputType> types = new ArrayList<>();
            for (Object object : outputTypes) {
                if (object instanceof OutputType) {
                    types.add((OutputType) object);
                } else if (object instanceof Collection) {
                    types.addAll((Collection) object);
                }
            }
            
            // EnumSet.copyOf throws on an empty plain collection because it cannot tell the
            // element type, so the empty case uses noneOf. An EnumSet iterates in declaration
            // order, which gives the "sorted order" the getters promise.
            return types.isEmpty() ? EnumSet.noneOf(OutputType.class) : EnumSet.copyOf(types);
        }
        

        /**
         * These shared sets are mutable EnumSets. They are only ever passed into set(), which
         * copies their elements, so no caller receives them directly.
         */
        private static final Set<OutputType> PRODUCT = 
            set(OutputType.BASELINE, OutputType.COMMENTS, OutputType.EXPORTS, OutputType.LIBRARY);
        
        private static final Set<OutputType> DATA = 
                        set(OutputType.CONCEALED, OutputType.RESTRICTED, OutputType.EXPORTED,
                            OutputType.LIBRARIES, OutputType.PACKAGES, OutputType.PROBLEMS, OutputType.TYPES);
        
        private static final Set<OutputType> RECENT_USES = 
                        set(OutputType.RECENT_EXPORTED, OutputType.RECENT_COMMENTED, 
                            OutputType.RECENT_CONCEALED, OutputType.RECENT_UNCOMMENTED,
                            OutputType.RECENT_MIGRATED, OutputType.RECENT_MISSING);
        
        /**
         * Because LOGS holds TRACES, every command that allows LOGS also allows TRACES, even
         * though TRACES is never a default.
         */
        private static final Set<OutputType> LOGS = 
                        set(OutputType.ISSUES, OutputType.TRACES);
        private static final Set<OutputType> BASELINES = 
                        set(OutputType.NOTES, OutputType.WARNINGS, OutputType.ERRORS, OutputType.ERRORS_USED,
                            OutputType.MATCHED, OutputType.SUBMITTED, OutputType.UNMATCHED, OutputType.DIFFERENCES); 
    }
    
    /**
     * Enumerates the types of output file.
     */
    public enum OutputType
    {
        /** Enables generation of the compatibility signature file. */
        BASELINE("baseline.xsig.zip"),
        
        /** Enables generation of the remediation comments file. */
        COMMENTS("lib-comments.xml"),
        
        /** Enables generation of list of concealed signatures. */
        CONCEALED("concealed-signatures.lis"),
        
        /** Enables generation of list of differences between two baselines. */
        DIFFERENCES("differences.lis"),

        /** Enables generation of list of validation errors. */
        ERRORS("baseline-errors.lis"),

        /** Enables generation of list of errors in used approvals. */
        ERRORS_USED("baseline-errors-used.lis"),

        /** Enables generation of list of exported signatures. */
        EXPORTED("exported-signatures.lis"),
        
        /** Enables generation of a library export XML file. */
        EXPORTS("lib-exports.xml"),

        /** Enables generation of a log of issues. */
        ISSUES("exports.log"),

        /** Enables generation of a list of libraries used to generate the baseline. */
        LIBRARIES("libraries.lis"),
        
        /** Enables generation of a library descriptor file. */
        LIBRARY("lib-exports.library"),

        /** Enables generation of list of matched approvals. */
        MATCHED("matched-approvals.lis"),

        /** Enables generation of a list of validation notes. */
        NOTES("baseline-notes.lis"),
        
        /** Enables generation of the comma-separated list of packages. */
        PACKAGES("packages.csv"),

        /** Enables generation of a list of problems grouped by type. */
        PROBLEMS("problem-types.lis"),

        /** Enables generation of a list of recently used signatures matching exported, unused signatures. */
        RECENT_EXPORTED("recent-uses-exported-unused.lis"),

        /** Enables generation of a list of recently used signatures matching concealed but commented signatures. */
        RECENT_COMMENTED("recent-uses-concealed-commented.lis"),

        /** Enables generation of a list of recently used signatures matching concealed signatures. */
        RECENT_CONCEALED("recent-uses-concealed.lis"),

        /** Enables generation of a list of recently used signatures matching concealed, uncommented signatures. */
        RECENT_UNCOMMENTED("recent-uses-concealed-uncommented.lis"),

        /** Enables generation of a list of recently used signatures matching migrated signatures. */
        RECENT_MIGRATED("recent-uses-migrated.lis"),

        /** Enables generation of a list of recently used signatures matching missing signatures. */
        RECENT_MISSING("recent-uses-missing.lis"),
                
        /** Enables generation of list of restricted signatures. */
        RESTRICTED("restricted-signatures.lis"),

        /** Enables generation of list of provided approvals. */
        SUBMITTED("submitted-approvals.lis"),

        /** Enables generation of a log of processing traces. */
        TRACES("traces.log"),

        /** Enables generation of the type grouping file.  */
        TYPES("types.csv"),

        /** Enables generation of list of unmatched, provided approvals. */
        UNMATCHED("unmatched-approvals.lis"),

        /** Enables generation of a XML representation of used signatures. */
        USED("used.xml"),

        /** Enables generation of a comma-separated list of used signatures. */
        USES("uses.csv"),

        /** Enables generation of a list of validation warnings. */
        WARNINGS("baseline-warnings.lis");
        
        /**
         * Map from simple name to output type.
         */
        private static final Map<String, OutputType> typeForName = new HashMap<>();
        
        /**
         * Creates the output type.
         * @param fileName default file name
         */
        private OutputType(String fileName)
        {
            // Default file name, resolved against the output directory in validate when no
            // explicit path is given.
            this.fileName = fileName;
        }

        /**
         * Returns the lower-case name of the type with underscores removed.
         * This is the string accepted to name this output type on command
         * lines.
         * 
         * @return type name
         */
        public String getTypeName()
        {
            // For example, ERRORS_USED gives "errorsused".
            return toString().toLowerCase().replace("_", "");
        }

        /**
         * Returns the name of the option to define the file for this output 
         * type, the type name with underscores removed followed by "file".
         * 
         * @return option name
         */
        public String getOptionName()
        {
            // For example, ERRORS_USED gives "errorsusedfile". validate uses this name in the
            // error it raises for an explicit path whose type the command does not allow.
            return toString().toLowerCase().replace("_", "") + "file";
        }

        /**
         * The BASELINE name also drives the zipped and unzipped lookups in resolveBaselinePath.
         */
        public String getFileName()
        {
            return fileName;
        }
        
        /**
         * Returns the output type indicated by the given name, ignoring case,
         * dashes and underscores.
         *
         * @param name name of the output type, not null
         * @return corresponding type, null if invalid name
         */
        public static OutputType toOutput(String name)
        {
            // The map is filled on the first call, not at class initialization, using the same key
            // form as getTypeName.
            if (typeForName.isEmpty()) {
                for (OutputType type : OutputType.values()) {
                    typeForName.put(type.toString().toLowerCase().replace("_", ""), type);
                }
            }
            
            // Dashes become underscores and then all underscores are removed, so "Errors-Used",
            // "errors_used" and "errorsused" all map to ERRORS_USED. An unknown name gives null,
            // and a null name throws NullPointerException.
            return typeForName.get(name.toLowerCase().replace('-', '_').replace("_", ""));
            
        }
        
        private final String fileName;
        
    }
    
    /**
     * Resolves the baseline path, handling common variations
     * of the file name and directory.
     *
     * @param baseline as provided
     * @return as resolved
     */
    private Path resolveBaselinePath(Path baseline)
    {
        // Null passes through unchanged, so the baseline setters can clear a value.
        if (baseline == null) {
            return null;
        }
        
        // "baseline.xsig.zip" becomes "baseline.xsig", so both the unzipped and the zipped form
        // can be tried.
        String baselineName = OutputType.BASELINE.getFileName();
        if (baselineName.endsWith(".zip")) {
            baselineName = baselineName.substring(0, baselineName.length() - 4);
        }
        
        // For a directory, the unzipped baseline.xsig inside it is preferred over
        // baseline.xsig.zip. If neither is a regular file, the directory itself is returned.
        if (Files.isDirectory(baseline)) {
            Path resolution;
            if (Files.isRegularFile(resolution = baseline.resolve(baselineName))) {
                baseline = resolution;
            } else if (Files.isRegularFile(resolution = baseline.resolve(baselineName + ".zip"))) {
                baseline = resolution;
            }
        } else if (!Files.isRegularFile(baseline)){
            
            // For a missing path, the sibling with ".zip" toggled is tried: a missing "out/b.xsig"
            // becomes "out/b.xsig.zip" if that file exists, and a missing "out/b.zip" becomes
            // "out/b". An existing regular file is never replaced, and a path whose sibling is
            // also missing is returned unchanged.
            String baselineFileName = baseline.getFileName().toString();
            Path siblingFile;
            if (baselineFileName.endsWith(".zip")) {
                siblingFile = baseline.resolveSibling(baselineFileName.substring(0, baselineFileName.length() - 4));
            } else {
                siblingFile = baseline.resolveSibling(baselineFileName + ".zip");
            }
            
            if (Files.isRegularFile(siblingFile)) {
                baseline = siblingFile;
            }
        }
        return baseline;
    }
    
    /** Creates the input. */
    public CommandInput()
    {
        // The command type stays null until setCommandType is called. validate switches on it, so
        // a null type there throws NullPointerException.
        this(null);
        
    }
    
    /** Creates the input.
     * 
     * @param commandType command type
     */
    public CommandInput(CommandType commandType)
    {
        this.commandType = commandType;
        
    }
    
    /**
     * Validates the input.
     * 
     * @param commandOutput command output
     * @throws CommandException if illegal input detected
     */
    public void validate(CommandOutput commandOutput)
                    throws CommandException
    {
        // The FMW domain is filled in only when no domain was set, and before any check can fail,
        // so an explicit domain always wins.
        if (isOfficial()) {
            if (getDomain() == null) {
                setDomain(FMW_DOMAIN);
            }
        }
    
        if (getCopyrightText() != null) {
            commandOutput.note(getCopyrightText());
        }
        
        // Each property is checked in turn and the first violation throws, so this order decides
        // which error is reported. A list-valued property counts as set only when it is non-empty.
        switch (commandType) {
        case GENERATE:
            prohibit("access", getAccess(), commandType, commandOutput);
            prohibit("baseline0", getBaseline0(), commandType, commandOutput);
            prohibit("baseline1", getBaseline1(), commandType, commandOutput);
            prohibit("compareto", getCompareTo(), commandType, commandOutput);
            prohibit("approvals", getApprovals(), commandType, commandOutput);
            prohibit("libraries", getLibraries(), commandType, commandOutput);
            // itemsImage below throws on an empty list, so the class path must be checked before
            // the note is built.
            require("classpath", getClassPath(), commandType, commandOutput);
            
            commandOutput.note("Generating export specification from annotations in%s", 
                               itemsImage(getClassPath()));
            break;
            
        case ANALYZE:
            prohibit("access", getAccess(), commandType, commandOutput);
            prohibit("baseline0", getBaseline0(), commandType, commandOutput);
            prohibit("baseline1", getBaseline1(), commandType, commandOutput);
            prohibit("compareto", getCompareTo(), commandType, commandOutput);
            prohibit("exports", getExports(), commandType, commandOutput);
            prohibit("approvals", getApprovals(), commandType, commandOutput);
            prohibit("messages", getFiles(), commandType, commandOutput);
            // Exactly one of libraries and classpath must be non-empty. This also guarantees that
            // the two-list itemsImage call finds a non-empty list.
            requireExactlyOne("libraries", getLibraries(), "classpath", getClassPath(), commandType, commandOutput);
            
            commandOutput.note("Analyzing%s", itemsImage(getLibraries(), getClassPath()));
            break;
                        
        case MERGE:
            prohibit("access", getAccess(), commandType, commandOutput);
            prohibit("baseline0", getBaseline0(), commandType, commandOutput);
            prohibit("baseline1", getBaseline1(), commandType, commandOutput);
            prohibit("exports", getExports(), commandType, commandOutput);
            prohibit("messages", getFiles(), commandType, commandOutput);
            requireExactlyOne("libraries", getLibraries(), "classpath", getClassPath(), commandType, commandOutput);
            require("source", getSource(), commandType, commandOutput);
            // Approvals are accepted only together with compareto.
            if (getCompareTo() != null) {
                commandOutput.note("Comparing %s to merge and capture of%s", 
                                    Paths.toString(getCompareTo()),
                               itemsImage(getLibraries(), getClassPath()));
            } else {
                prohibit("approvals", getApprovals(), commandType, commandOutput);
                commandOutput.note("Merging%s", 
                               itemsImage(getLibraries(), getClassPath()));
            }
            break;
        
        case CAPTURE:
            prohibit("access", getAccess(), commandType, commandOutput);
            prohibit("baseline0", getBaseline0(), commandType, commandOutput);
            prohibit("baseline1", getBaseline1(), commandType, commandOutput);
            prohibit("exports", getExports(), commandType, commandOutput);
            prohibit("messages", getFiles(), commandType, commandOutput);
            requireExactlyOne("libraries", getLibraries(), "classpath", getClassPath(), commandType, commandOutput);
            require("source", getSource(), commandType, commandOutput);
            if (getCompareTo() != null) {
                commandOutput.note("Comparing %s to merge and capture of%s", 
                                   Paths.toString(getCompareTo()),
                       itemsImage(getLibraries(), getClassPath()));
            } else {
                // Approvals are accepted only together with compareto, as for MERGE.
                prohibit("approvals", getApprovals(), commandType, commandOutput);
                commandOutput.note("Capture baseline for%s", 
                                   itemsImage(getLibraries(), getClassPath()));
            }
            break;
            
        case COMPARE:
            prohibit("access", getAccess(), commandType, commandOutput);
            prohibit("compareto", getCompareTo(), commandType, commandOutput);
            prohibit("exports", getExports(), commandType, commandOutput);
            
            prohibit("classpath", getClassPath(), commandType, commandOutput);
            prohibit("libraries", getLibraries(), commandType, commandOutput);
            prohibit("messages", getFiles(), commandType, commandOutput);
            
            require("baseline0", getBaseline0(), commandType, commandOutput);
            require("baseline1", getBaseline1(), commandType, commandOutput);
            commandOutput.note("Comparing baselines %s and %s", getBaseline0(), getBaseline1());
            break;
        
        case CONVERT:
            
            prohibit("baseline0", getBaseline0(), commandType, commandOutput);
            prohibit("baseline1", getBaseline1(), commandType, commandOutput);

            prohibit("classpath", getClassPath(), commandType, commandOutput);
            prohibit("compareto", getCompareTo(), commandType, commandOutput);
            prohibit("exports", getExports(), commandType, commandOutput);
            prohibit("approvals", getApprovals(), commandType, commandOutput);
            prohibit("libraries", getLibraries(), commandType, commandOutput);
            
            // XOR: fails when exactly one of left and right is set.
            if (getLeft() != null ^ getRight() != null) {
               throw new CommandException("%s command requires both or neither of %s and %s",
                                          commandType.getName(), 
                                          commandOutput.propertyDescription("left"),
                                          commandOutput.propertyDescription("right"));
            }
            if (getAccess() == CompatibilityAccess.CONCEALED) {
               throw new CommandException("%s command prohibits value of \"concealed\" for %s",
                                          commandType.getName(), 
                                          commandOutput.propertyDescription("access"));
                
            }
            
            // When several targets are set, the description follows this precedence: CSV list,
            // then export specification, then signature list.
            String to = "nothing";
            if (getToCsv() != null) {
                to = "CSV list";
            } else if (getToExport() != null) {
                to = "export specification";
            } else if (getToSignature() != null) {
                to = "signature list";
            }
            
            // The count decides the plural: 1 gives "file", while 0 or more than 1 gives "files".
            int files = getFiles().size();
            if (getLeft() == null) {
                commandOutput.note("Converting uses in %s file%s to %s", getFiles().size(), files != 1 ? "s" : "",  to);
            } else if (files > 0) {
                commandOutput.note("Converting and comparing 2 sets of %s file%s to %s", getFiles().size(), files != 1 ? "s" : "", to);
            } else {
                commandOutput.note("Converting and comparing 2 files to %s", to);
            }
            break;
        }

        // This local variable shadows the field but holds the same value.
        CommandType commandType = getCommandType();
        // Both sets are fresh copies, so the additions below affect only this run of validate.
        Set<OutputType> allowedOutputTypes = commandType.getAllowedOutputs();
        Set<OutputType> defaultOutputTypes = commandType.getDefaultOutputs();

        // compareto is accepted only by commands that allow BASELINE. It adds BASELINE to the
        // defaults and adds the comparison lists to both sets, so they can be selected by default,
        // by name, by "all" or removed by a "no" item.
        if (getCompareTo() != null) {
            if (!allowedOutputTypes.contains(OutputType.BASELINE)) {
                throw new CommandException("%s command prohibits %s", 
                                           commandType.toString().toLowerCase(), 
                                           commandOutput.propertyDescription("compareto"));                
            }
            
            defaultOutputTypes.add(OutputType.BASELINE);
            defaultOutputTypes.add(OutputType.NOTES);
            allowedOutputTypes.add(OutputType.NOTES);
            defaultOutputTypes.add(OutputType.WARNINGS);
            allowedOutputTypes.add(OutputType.WARNINGS);
            defaultOutputTypes.add(OutputType.ERRORS);
            allowedOutputTypes.add(OutputType.ERRORS);
            defaultOutputTypes.add(OutputType.ERRORS_USED);
            allowedOutputTypes.add(OutputType.ERRORS_USED);
            defaultOutputTypes.add(OutputType.SUBMITTED);
            allowedOutputTypes.add(OutputType.SUBMITTED);            
            defaultOutputTypes.add(OutputType.MATCHED);
            allowedOutputTypes.add(OutputType.MATCHED);
            defaultOutputTypes.add(OutputType.UNMATCHED);
            allowedOutputTypes.add(OutputType.UNMATCHED);
            defaultOutputTypes.add(OutputType.DIFFERENCES);
            allowedOutputTypes.add(OutputType.DIFFERENCES);
        }

        // The traces flag is rejected by commands that do not allow TRACES, which among the shown
        // types is only CONVERT.
        if (isTraces()) {
            if (!allowedOutputTypes.contains(OutputType.TRACES)) {
                throw new CommandException("%s command prohibits %s", 
                                           commandType.toString().toLowerCase(), 
                                           commandOutput.propertyDescription("traces"));                
            }
            
            defaultOutputTypes.add(OutputType.TRACES);
        }
        
        // RECENT_CONCEALED stands in for the whole recent-uses group, because set() only ever adds
        // all six of those types together.
        if (isUses()) {
            if (!allowedOutputTypes.contains(OutputType.RECENT_CONCEALED)) {
                throw new CommandException("%s command prohibits %s", 
                                           commandType.toString().toLowerCase(), 
                                           commandOutput.propertyDescription("uses"));                
            }
            
            defaultOutputTypes.add(OutputType.RECENT_EXPORTED);
            defaultOutputTypes.add(OutputType.RECENT_CONCEALED);
            defaultOutputTypes.add(OutputType.RECENT_COMMENTED);
            defaultOutputTypes.add(OutputType.RECENT_UNCOMMENTED);
            defaultOutputTypes.add(OutputType.RECENT_MIGRATED);
            defaultOutputTypes.add(OutputType.RECENT_MISSING);
        }
        

        // Rebuilt on every validate. Keys are the selected types, and a null value is a
        // placeholder for the default file name, filled in at the end.
        outputFiles = new EnumMap<>(OutputType.class);
        
        // An empty output list selects exactly the default types.
        if (getOutput().isEmpty()) {
            for (OutputType type : defaultOutputTypes) {
                outputFiles.put(type, null);
            }
        } else {
            // Items are applied left to right, each adding to or removing from what earlier items
            // built. For example, "none,baseline" selects only BASELINE. Keywords and names are
            // matched after trimming and lower-casing.
            for (String output : getOutput()) {
                output = output.trim().toLowerCase();
                
                if (output.equals("default")) {

                    for (OutputType type : defaultOutputTypes) {
                        outputFiles.put(type, null);
                    }                    
                    
                } else if (output.equals("all")) {
                    
                    for (OutputType type : allowedOutputTypes) {
                        outputFiles.put(type, null);
                    }
                    
                } else if (output.equals("none")) {
                    
                    // Clears everything selected by earlier items. Explicit output paths, official
                    // mode and the traces flag can still add types after the list is processed.
                    outputFiles.clear();
                    
                } else if (output.equals("uses")) {
                    // The "uses" keyword selects only four of the six recent-uses types.
                    // RECENT_MIGRATED and RECENT_MISSING come only from the defaults, "all", their
                    // own names or official mode.
                    if (allowedOutputTypes.contains(OutputType.RECENT_CONCEALED)) {
                        outputFiles.put(OutputType.RECENT_EXPORTED, null);
                        outputFiles.put(OutputType.RECENT_CONCEALED, null);
                        outputFiles.put(OutputType.RECENT_COMMENTED, null);
                        outputFiles.put(OutputType.RECENT_UNCOMMENTED, null);
                    } else {
                        throw new CommandException("%s command prohibits %s", 
                                                   commandType.toString().toLowerCase(), 
                                                   commandOutput.propertyDescription("uses"));                
                    }
                } else {
                    // An item that begins with "no" and is not itself a type name is read as a
                    // negation of the rest of the item; for example, "noissues" removes ISSUES.
                    boolean negated = output.startsWith("no") && OutputType.toOutput(output) == null;
                    if (negated) {
                        output = output.substring(2);
                    }
                    
                    OutputType selectedType = OutputType.toOutput(output);
                    if (selectedType == null) {
                       // The prefix is restored so the error shows the item as it was given, in
                       // lower case.
                       if (negated) {
                           output = "no" + output;
                       }
                       
                       throw new CommandException("unrecognized type \"%s\" in %s", 
                                                  output, 
                                                  commandOutput.propertyDescription("output"));
                    } else if (!allowedOutputTypes.contains(selectedType)) {
                        throw new CommandException("%s command prohibits type \"%s\" in %s", 
                                                   commandType.toString().toLowerCase(), 
                                                   selectedType.getTypeName(),
                                                   commandOutput.propertyDescription("output"));                
                    } else if (negated) {
                       // A leading negation starts from the default output types
                       if (outputFiles.isEmpty()) {
                           // "noissues" on its own yields the defaults minus ISSUES.
                           // "none,noissues" yields the same, because "none" empties the map
                           // first.
                           for (OutputType type : defaultOutputTypes) {
                               outputFiles.put(type, null);
                           }
                       }
                       
                       outputFiles.remove(selectedType);
                    } else {
                        outputFiles.put(selectedType, null);
                    }
                }
            }
        }
        
        // Explicit paths are applied after the output list, so they select their type even when
        // "none" or a negation removed it, and they replace the null placeholder. A path stored as
        // null is skipped here.
        for (OutputType type : OutputType.values()) {
            Path controlledFile = outputPaths.get(type);
            if (controlledFile != null) {
               
                if (!allowedOutputTypes.contains(type)) {
                    throw new CommandException("%s command prohibits %s", 
                                               commandType.toString().toLowerCase(), 
                                               commandOutput.propertyDescription(type.getOptionName()));                
                }
                
                outputFiles.put(type, controlledFile);
                
            }
        }

        // In official mode, RECENT_MIGRATED and RECENT_MISSING are put back whenever the defaults
        // contain them, even after "none" or a negation. putIfAbsent keeps an explicit path that
        // is already present.
        if (isOfficial()) {
            if (defaultOutputTypes.contains(OutputType.RECENT_MIGRATED)) {
                outputFiles.putIfAbsent(OutputType.RECENT_MIGRATED, null);
            }
            
            if (defaultOutputTypes.contains(OutputType.RECENT_MISSING)) {
                outputFiles.putIfAbsent(OutputType.RECENT_MISSING, null);
            }

            // Only a null placeholder is overridden, so an explicit exports file path is kept. The
            // directory is checked here because the override needs it immediately.
            if (outputFiles.containsKey(OutputType.EXPORTS) &&
                outputFiles.get(OutputType.EXPORTS) == null) {
                commandOutput.note("Overriding export specification file name to fmw-documented-exports.xml for FA");
                
                Path outputDirectory = getDirectory();
                if (outputDirectory == null) {
                    throw new CommandException("%s required for output files indicated by %s", 
                                               commandOutput.propertyDescription("directory"),
                                               commandOutput.propertyDescription("output"));
                }
                outputFiles.put(OutputType.EXPORTS, outputDirectory.resolve("fmw-documented-exports.xml"));
            }
            
            if (outputFiles.containsKey(OutputType.COMMENTS) &&
                outputFiles.get(OutputType.COMMENTS) == null) {
                commandOutput.note("Overriding remediation comments file name to %s for FA", 
                                   KnownFile.FMW_COMMENTS.getName());
                
                Path outputDirectory = getDirectory();
                if (outputDirectory == null) {
                    throw new CommandException("%s required for output files indicated by %s", 
                                               commandOutput.propertyDescription("directory"),
                                               commandOutput.propertyDescription("output"));
                }
                outputFiles.put(OutputType.COMMENTS, outputDirectory.resolve(KnownFile.FMW_COMMENTS.getName()));
            }

            if (outputFiles.containsKey(OutputType.RECENT_MIGRATED) &&
                outputFiles.get(OutputType.RECENT_MIGRATED) == null) {
                commandOutput.note("Overriding migrated members file name to %s for FA", 
                                   KnownFile.FMW_MIGRATED_MEMBERS.getName());
                
                Path outputDirectory = getDirectory();
                if (outputDirectory == null) {
                    throw new CommandException("%s required for output files indicated by %s", 
                                               commandOutput.propertyDescription("directory"),
                                               commandOutput.propertyDescription("output"));
                }
                outputFiles.put(OutputType.RECENT_MIGRATED, outputDirectory.resolve(KnownFile.FMW_MIGRATED_MEMBERS.getName()));
            }
        
        }
        
        // The traces flag wins over the output list: TRACES is added back if "none" or "notraces"
        // removed it.
        if (isTraces() && !outputFiles.containsKey(OutputType.TRACES)) {
            commandOutput.note("Enabling traces output file for %s", commandOutput.propertyDescription("traces"));
            
            outputFiles.put(OutputType.TRACES, null);
        }
        
        // Every remaining placeholder becomes directory plus default name; for example, directory
        // "out" with ERRORS gives "out/baseline-errors.lis". After this loop no value is null. A
        // directory is required only when some placeholder remains, so a run whose outputs all
        // have explicit paths needs none. setValue on an EnumMap entry writes through to the map.
        for (Map.Entry<OutputType, Path> entry : outputFiles.entrySet()) {
            if (entry.getValue() != null) {
                continue;
            }
            
            OutputType type = entry.getKey();
            
            Path outputDirectory = getDirectory();
            if (outputDirectory == null) {
                throw new CommandException("%s required for output files indicated by %s", 
                                           commandOutput.propertyDescription("directory"),
                                           commandOutput.propertyDescription("output"));
            }
            
            entry.setValue(outputDirectory.resolve(type.getFileName()));
        }
        
        // A home that was provided must be a directory. Missing subdirectories only produce
        // warnings.
        if (middlewareHome != null) {
            if (!Files.isDirectory(middlewareHome)) {
                throw new CommandException("Middleware home %s not a directory", middlewareHome);
            }
            commandOutput.note("Middleware home %s", middlewareHome);
            
            Path oracleCommonHome = middlewareHome.resolve("oracle_common");
            if (!Files.exists(oracleCommonHome)) {
                commandOutput.warning("Middleware oracle_common directory %s not present", oracleCommonHome);
            }

            Path wlsHome = middlewareHome.resolve("wlserver");
            if (!Files.exists(wlsHome)) {
                commandOutput.warning("Middleware wlserver directory %s not present", wlsHome);
            }

            Path jdevHome = middlewareHome.resolve("jdeveloper");
            if (!Files.exists(jdevHome)) {
                commandOutput.warning("Middleware jdeveloper directory %s not present", jdevHome);
            } else { 
                Path jdevMacros = jdevHome.resolve("ide/macros");
                if (!Files.isDirectory(jdevMacros)) {
                    commandOutput.warning("Middleware jdeveloper macros directory %s not present", jdevMacros);
                }
            }
                
        } else {
            try {
                // Without a home, a new temporary directory whose name starts with the command
                // type becomes the home, so getMiddlewareHome is non-null once validate succeeds.
                // A second validate then treats that directory as a provided home and warns about
                // its missing subdirectories.
                middlewareHome = Files.createTempDirectory(commandType.toString());
            } catch (IOException e) {
                throw new CommandException(e, "temporary directory not created: %s", e);
            }
            commandOutput.note("No middleware home defined");

        }
    }
    
    /**
     * Returns the command type.
     *
     * @return the command type
     */
    public CommandType getCommandType()
    {
        return commandType;
    }
    
    /**
     * Tests whether the given output file was requested to be produced.
     * 
     * @param outputType type of output file
     * @return true if requested
     */
    public boolean hasOutput(OutputType outputType)
    {
        // outputFiles is assigned only by validate; calling this before validate throws
        // NullPointerException.
        return outputFiles.containsKey(outputType);
    }
    
    /**
     * Tests whether the given output file was requested to be produced.
     * 
     * @param outputTypes types of output file to check
     * @return true if at least one requested
     */
    public boolean hasOutput(OutputType... outputTypes)
    {
        // True when any of the listed types was selected. With no arguments it returns false.
        for (OutputType outputType : outputTypes) {
            if (outputFiles.containsKey(outputType)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Retrieves path to the given output type.
     * 
     * @param outputType type of output file
     * @return corresponding path
     */
    public Path getOutputPath(OutputType outputType)
    {
        // After validate, every selected type maps to a non-null path, and an unselected type
        // gives null.
        return outputFiles.get(outputType);
    }
    
    /**
     * Type of command.
     */
    private CommandType commandType;
    
    /**
     * Paths for requested output.
     * Key is type of file, and value is path to file, which can be null.
     */
    private EnumMap<OutputType, Path> outputFiles;

    /**
     * Retrieves the text to emit the first thing upon running the command.
     *
     * @return optional copyright text
     */
    public String getCopyrightText()
    {
        return copyrightText;
    }
    
    /**
     * Defines the text to emit the first thing upon running the command.
     *
     * @param copyrightText optional copyright text
     */
    public void setCopyrightText(String copyrightText)
    {
        this.copyrightText = copyrightText;
    }
    
    /**
     * Defines the command type.
     *
     * @param command command type
     */
    public void setCommandType(CommandType command)
    {
        this.commandType = command;
    }

    /**
     * Returns the file system path to a middleware home, used for analysis of FMW libraries.
     *
     * @return middleware home directory
     */
    public Path getMiddlewareHome()
    {
        return middlewareHome;
    }

    /**
     * Defines the file system path to a middleware home, used for analysis of FMW libraries.
     *
     * @param middlewareHome middleware home directory
     */
    public void setMiddlewareHome(Path middlewareHome)
    {
        this.middlewareHome = middlewareHome;
    }

    /**
     * Returns the source location of the input libraries.
     *
     * @return source location
     */
    public String getSource()
    {
        return source;
    }

    /**
     * Defines the source location of the input libraries.
     *
     * @param source source location
     */
    public void setSource(String source)
    {
        this.source = source;
    }

    /**
     * Returns the owner of the input libraries.
     *
     * @return owner
     */
    public String getOwner()
    {
        return owner;
    }
    
    

    /**
     * Defines the owner of the input libraries.
     *
     * @param owner owner
     */
    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    /** Identifies the consumers of the signatures to audit. If not specified, then no audits performed. */
    private Set<String> consumers = Collections.emptySet();
    
    /**
     * Retrieves defined consumers of the signatures to audit.
     *
     * @return consumers
     */
    public Set<String> getConsumers()
    {
        return consumers;
    }

    
    /**
     * Defines consumers of the signatures to audit. If not specified, then no audits performed.
     *
     * @param consumers consumers
     */
    public void setConsumers(Set<String> consumers)
    {
        // Null is normalized to an empty set so the getter never returns null. The given set is
        // stored as it is, not copied.
        if (consumers == null) {
            consumers = Collections.emptySet();
        }
        
        this.consumers = consumers;
    }
    
    /** Classification domain of the name-binding conventions used in the libraries. */
    private Path domain;
    
    /** Universal classification domain of the name-binding conventions. */
    public static final Path UNIVERSAL_DOMAIN = Paths.get("ALL");

    /**
     * Returns the domain for classification of the generated signatures.
     * If unspecified, then it is the universal domain.
     *
     * @return optional classification domain
     */
    public Path getDomain()
    {
        return domain;
    }

    /**
     * Defines the domain for classification of the generated signatures.
     * If unspecified, then it is the universal domain.
     *
     * @param domain classification domain
     */
    public void setDomain(Path domain)
    {
        this.domain = domain;
    }
    
    /**
     * Returns the name of the library. Outside Oracle, use to distinguish between different libraries in the same JAR file.
     *
     * @return name of library
     */
    public String getLibraryName()
    {
        return libraryName;
    }
    
    /**
     * Defines the name of the library.  Outside Oracle, use to distinguish between different libraries in the same JAR file.
     *
     * @param libraryName name of library
     */
    public void setLibraryName(String libraryName)
    {
        this.libraryName = libraryName;
    }
    
    /**
     * Returns the ID of the library. For use with FMW libraries only.
     *
     * @return id of library
     */
    public String getLibraryId()
    {
        return libraryId;
    }
    
    /**
     * Defines the ID of the library. For use with FMW libraries only.
     *
     * @param libraryId id of library
     */
    public void setLibraryId(String libraryId)
    {
        this.libraryId = libraryId;
    }
    
    /**
     * Returns the description of the library.
     *
     * @return description of library
     */
    public String getLibraryDescription()
    {
        return libraryDescription;
    }
    
    /**
     * Defines the description of the library.
     *
     * @param libraryDescription short, plain-text, human-readable description of library
     */
    public void setLibraryDescription(String libraryDescription)
    {
        this.libraryDescription = libraryDescription;
    }
    
    /** 
     * Identifier for the classification domain for the generated signatures.
     */
    public static final Path FMW_DOMAIN = Paths.get("FMW");
    
    /**
     * Name of the library. Outside Oracle, use to distinguish between different libraries in the same JAR file.
     */
    private String libraryName;
    
    /**
     * Identifier of the library. For use with FMW libraries only.
     */
    private String libraryId;
    
    /** 
     * Description of the library, short plain-language description.
     */
    private String libraryDescription;
    
    /**
     * Whether output is validated for correctness.
     */
    private boolean validating = true;
    
    /**
     * Tests whether this command is validating output for correctness (but may still generate output).
     *
     * @return true if validating
     */
    public boolean isValidating()
    {
        return validating;
    }

    /**
     * Defines whether this command is validating output for correctness (but may still generate output).
     *
     * @param validating true if validating
     */
    public void setValidating(boolean validating)
    {
        this.validating = validating;
    }

    /**
     * Requests failure if there is a class path entry that cannot be found.
     */
    private boolean failOnClassPathError;
    
    /**
     * Returns whether failure is requested if there is a class path entry that cannot be found.
     *
     * @return true if failing on missing entry
     */
    public boolean isFailOnClassPathError()
    {
        return failOnClassPathError;
    }

    /**
     * Defines whether failure is requested if there is a class path entry that cannot be found.
     *
     * @param failOnClassPathError true if failing on missing entry
     */
    public void setFailOnClassPathError(boolean failOnClassPathError)
    {
        this.failOnClassPathError = failOnClassPathError;
    }

    /** Official mode for FMW. */
    private boolean official;
    
    /**
     * Returns whether to run under official.
     *
     * @return true if official
     */
    public boolean isOfficial()
    {
        return official;
    }

    /**
     * Defines whether to run under official.
     *
     * @param official true if official
     */
    public void setOfficial(boolean official)
    {
        this.official = official;
    }

    /**
     * Returns whether processing traces were requested.
     *
     * @return true if traces requested.
     */
    public boolean isTraces()
    {
        return traces;
    }

    /**
     * Defines whether processing traces were requested.
     *
     * @param traces true if traces requested.
     */
    public void setTraces(boolean traces)
    {
        this.traces = traces;
    }

    /** 
     * Whether to capture past uses of signatures.
     */   
    private boolean uses;

    /**
     * Returns whether to capture the past uses of signatures.
     *
     * @return true to capture past uses
     */
    public boolean isUses()
    {
        return uses;
    }

    /**
     * Defines whether to capture the past uses of signatures.
     *
     * @param uses true to capture past uses
     */
    public void setUses(boolean uses)
    {
        this.uses = uses;
    }

    /**
     * Defines whether traces were requested.
     */
    private boolean traces;
    
    /**
     * Defines whether to capture signatures from classes.
     */
    private boolean classes = true;
    
    /**
     * Tests whether to capture signatures from classes.
     *
     * @return true if capturing signatures from classes
     */
    public boolean isClasses()
    {
        return classes;
    }

    /**
     * Defines whether to capture signatures from classes.
     *
     * @param classes true if capturing signatures from classes
     */
    public void setClasses(boolean classes)
    {
        this.classes = classes;
    }

    /** Path for class files and processors. */
    private List<Path> classPath = Collections.emptyList();
    
    /**
     * Retrieves the path to for class files and processors.
     *
     * @return files or directories containing class files and processors
     */
    public List<Path> getClassPath()
    {
        return classPath;
    }

    /**
     * Defines the path to for class files and processors.
     *
     * @param classPath   files or directories containing class files and processors
     */
    public void setClassPath(List<Path> classPath)
    {
        // Null becomes an empty list. require(List) and itemsImage call isEmpty or size without a
        // null check and rely on this.
        if (classPath == null) {
            classPath = Collections.emptyList();
        }
        this.classPath = classPath;
    }
    
    /** Location of libraries and classes to annotate. */
    private List<ClassesSource> libraries = Collections.emptyList();
    
    /**
     * Retrieves the locations of libraries and classes to annotate.
     *
     * @return libraries and classes
     */
    public List<ClassesSource> getLibraries()
    {
        return libraries;
    }

    /**
     * Defines the locations of libraries and classes to annotate.
     *
     * @param libraries  libraries and classes
     */
    public void setLibraries(List<ClassesSource> libraries)
    {
        // Null becomes an empty list, as the list checks in validate assume.
        if (libraries == null) {
            libraries = Collections.emptyList();
        }
        this.libraries = libraries;
    }
    
    /** Location of libraries and classes depended upon in validating exports. */
    private List<ClassesSource> dependencies = Collections.emptyList();
    
    /** Path to matching compatibility baseline file for two-way comparisons. */
    private Path baseline0;
    
    /**
     * Returns the location of libraries and classes depended upon in validating exports.
     *
     * @return libraries and classes
     */
    public List<ClassesSource> getDependencies()
    {
        return dependencies;
    }

    /**
     * Defines the location of libraries and classes depended upon in validating exports.
     *
     * @param dependencies  libraries and classes
     */
    public void setDependencies(List<ClassesSource> dependencies)
    {
        if (dependencies == null) {
            dependencies = Collections.emptyList();
        }

        this.dependencies = dependencies;
    }
    
    /**
     * Returns the path to use for the first of two sets of baseline artifacts for comparison.
     *
     * @return path to export file
     */
    public Path getBaseline0()
    {
        return baseline0;
    }

    /**
     * Defines the path to use for the first of two sets of baseline artifacts for comparison.
     *
     * @param baseline0 path to export file
     */
    public void setBaseline0(Path baseline0)
    {
        // Resolved when set, so the result depends on which files exist at that moment.
        this.baseline0 = resolveBaselinePath(baseline0);
    }

    /** Path to the second matching compatibility baseline for two-way comparisons. */
    private Path baseline1;

    /**
     * Returns the path to use for the second of two compatibility baseline artifacts for comparison.
     *
     * @return path to export file
     */
    public Path getBaseline1()
    {
        return baseline1;
    }
    
    /**
     * Defines the path to use for the second of two compatibility baseline artifacts for comparison.
     *
     * @param baseline1 path to export file
     */
    public void setBaseline1(Path baseline1)
    {
        this.baseline1 = resolveBaselinePath(baseline1);
    }

    /** Paths of export files. */
    private List<Path> exports = Collections.emptyList();
    
    /** Path of the baseline to compare to the generated baseline. */
    private Path compareTo;

    /**
     * Returns the paths of the export files.
     *
     * @return paths of export files
     */
    public List<Path> getExports()
    {
        return exports;
    }

    /**
     * Defines the paths of the export files.
     *
     * @param exports paths of export files
     */
    public void setExports(List<Path> exports)
    {
        if (exports == null) {
            exports = Collections.emptyList();
        }
        this.exports = exports;
    }

    /**
     * Returns the path to use for the baseline to compare to the generated baseline.
     *
     * @return path to export file
     */
    public Path getCompareTo()
    {
        return compareTo;
    }

    /**
     * Defines the path to use for the baseline to compare to the generated baseline.
     *
     * @param compareTo path to export file
     */
    public void setCompareTo(Path compareTo)
    {
        // Resolved when set, in the same way as the two comparison baselines.
        this.compareTo = resolveBaselinePath(compareTo);
    }

    /** Paths of the approval files used in the compatibility baseline. */
    private List<Path> approvals = Collections.emptyList();
    
    /**
     * Returns the paths of the approval files used in the compatibility baseline.
     *
     * @return path of approval files
     */
    public List<Path> getApprovals()
    {
        return approvals;
    }

    /**
     * Defines the paths of the approval files used in the compatibility baseline.
     *
     * @param approvals paths of approval files
     */
    public void setApprovals(List<Path> approvals)
    {
        // Null becomes an empty list, so prohibit treats an absent value the same as an empty one.
        if (approvals == null) {
            approvals = Collections.emptyList();
        }
        this.approvals = approvals;
    }
    
    /** Packages to exclude from analysis. */
    List<String> packages = Collections.emptyList();
    
    /**
     * Retrieves a list of packages to exclude entirely from analysis.
     * @return package names of classes to exclude, can be empty
     */
    public List<String> getPackages()
    {
        return packages;
    }
    
    /**
     * Defines a list of packages to exclude entirely from analysis.
     * @param packages package names of classes to exclude, can be null
     */
    public void setPackages(List<String> packages)
    {
        if (packages == null) {
            packages = Collections.emptyList();
        }
        
        this.packages = packages;
    }
    
    private List<Path> scope = Collections.emptyList();

    public List<Path> getScope()
    {
        return scope;
    }

    public void setScope(List<Path> scope)
    {
        if (scope == null) {
            scope = Collections.emptyList();
        }
        this.scope = scope;
    }

    /** Paths of the base class path. */
    private List<Path> bootClassPath = Collections.emptyList();
    
    /**
     * Returns the paths of the base class path.
     *
     * @return path of base class path files
     */
    public List<Path> getBootClassPath()
    {
        return bootClassPath;
    }

    /**
     * Defines the paths of the base class path.
     *
     * @param bootClassPath paths of base class path
     */
    public void setBootClassPath(List<Path> bootClassPath)
    {
        if (bootClassPath == null) {
            bootClassPath = Collections.emptyList();
        }
        this.bootClassPath = bootClassPath;
    }

    /** Paths of file or directories. */
    private List<Path> files = Collections.emptyList();
    
    public List<Path> getFiles()
    {
        return files;
    }

    public void setFiles(List<Path> files)
    {
        // Null becomes an empty list; validate calls size() on it for CONVERT.
        if (files == null) {
            files = Collections.emptyList();
        }
        this.files = files;
    }

    /** Access perspective for conversion. */
    private CompatibilityAccess access;

    public CompatibilityAccess getAccess()
    {
        return access;
    }

    public void setAccess(CompatibilityAccess access)
    {
        this.access = access;
    }

    /** Left path to the existing compatibility baseline for other comparison. */
    private Path left;
    
    public Path getLeft()
    {
        return left;
    }

    public void setLeft(Path left)
    {
        this.left = left;
    }
    
    /** API format for use with signature lists and comparisons. */
    private NameFormat apiFormat;
    
    /**
     * Returns the API format to use in reading or writing a signature list.
     *
     * @return API format
     */
    public NameFormat getApiFormat()
    {
        return apiFormat;
    }

    /**
     * Defines the API format to use in reading or writing a signature list.
     *
     * @param format  API format
     */
    public void setApiFormat(NameFormat format)
    {
        this.apiFormat = format;
    }

    /** Right path to the existing compatibility baseline for other comparison. */
    private Path right;
    
    public Path getRight()
    {
        return right;
    }

    public void setRight(Path right)
    {
        this.right = right;
    }

    /** Path to the CSV file to generate. */
    private Path toCsv;
    
    public Path getToCsv()
    {
        return toCsv;
    }

    public void setToCsv(Path toCsv)
    {
        this.toCsv = toCsv;
    }

    /** Path to export file to generate. */
    private Path toExport;
    
    public Path getToExport()
    {
        return toExport;
    }

    public void setToExport(Path toExport)
    {
        this.toExport = toExport;
    }

    /** Path to signature file to generate. */
    private Path toSignature;
    
    public Path getToSignature()
    {
        return toSignature;
    }

    public void setToSignature(Path toSignature)
    {
        this.toSignature = toSignature;
    }

    private String delimiter;

    public String getDelimiter()
    {
        return delimiter;
    }

    public void setDelimiter(String delimiter)
    {
        this.delimiter = delimiter;
    }
    
    /** Limiting rules in the report. */
    private Set<String> rules = Collections.emptySet();
    
    public Set<String> getRules()
    {
        return rules;
    }
    
    public void setRules(List<String> rules)
    {
        if (rules == null) {
            rules = Collections.emptyList();
        }
        
        this.rules = new TreeSet<>();
        
        // A bracketed suffix is dropped: "ruleA[x,y]" becomes "ruleA". A '[' at index 0 leaves the
        // whole string. The TreeSet sorts the names and drops duplicates, and a null element
        // throws NullPointerException.
        for (String rule : rules) {
            int bracket = rule.indexOf('[');
            if (bracket > 0) {
                rule = rule.substring(0, bracket);
            }
            
            this.rules.add(rule);
        }
    }

    /** Preferred properties for output. */
    private Set<String> properties = Collections.emptySet();
    
    public Set<String> getProperties()
    {
        return properties;
    }
    
    public void setProperties(List<String> properties)
    {
        if (properties == null) {
            properties = Collections.emptyList();
        }
        
        // LinkedHashSet keeps the order in which properties first appear and drops repeats.
        this.properties = new LinkedHashSet<>(properties);
    }

    /** Properties for which if the value is empty the annotation is not used. */
    private Set<String> excludeEmpty = Collections.emptySet();
    
    public Set<String> getExcludeEmpty()
    {
        return excludeEmpty;
    }
    
    public void setExcludeEmpty(List<String> excludeEmpty)
    {
        if (excludeEmpty == null) {
            excludeEmpty = Collections.emptyList();
        }
        
        // Stored sorted and without duplicates.
        this.excludeEmpty = new TreeSet<>(excludeEmpty);
    }

    private boolean header;

    public boolean isHeader()
    {
        return header;
    }

    public void setHeader(boolean header)
    {
        this.header = header;
    }
    
    private boolean removeAdeViewRoot;

    public boolean isRemoveAdeViewRoot()
    {
        return removeAdeViewRoot;
    }

    public void setRemoveAdeViewRoot(boolean removeAdeViewRoot)
    {
        this.removeAdeViewRoot = removeAdeViewRoot;
    }
    
    /**
     * Captures past uses across reference baselines into aggregation baseline.
     */        
    private Path usesAggregate;

    public Path getUsesAggregate()
    {
        return usesAggregate;
    }

    public void setUsesAggregate(Path usesAggregate)
    {
        this.usesAggregate = usesAggregate;
    }
    
    /**
     * Main destination directory for command output.
     */
    private Path directory;
    
    /**
     * Retrieves the main destination directory for command output.
     *
     * @return destination directory for command output, can be null
     */
    public Path getDirectory()
    {
        return directory;
    }

    /**
     * Defines the main destination directory for command output.
     *
     * @param directory destination directory for command output, can be null
     */
    public void setDirectory(Path directory)
    {
        this.directory = directory;
    }

    /**
     * Names of the output types to produce.
     */
    private List<String> output = Collections.emptyList();

    /**
     * Retrieves the names of the output types to produce.
     *
     * @return output type names
     */
    public List<String> getOutput()
    {
        return output;
    }

    /**
     * Defines the names of the output types to produce.
     *
     * @param output output type names
     */
    public void setOutput(List<String> output)
    {
        if (output == null) {
            output = Collections.emptyList();
        }
        this.output = output;
    }
    
    /**
     * Map from type to file name that may be specifically defined via command line or ant task.
     */
    private final Map<OutputType, Path> outputPaths = new EnumMap<>(OutputType.class);
    
    /**
     * Defines the file path for an output file.
     *
     * @param type output type
     * @param path file path
     */
    public void setOutputPath(OutputType type, Path path)
    {
        // A null path is stored but ignored by validate, so it does not select the type.
        outputPaths.put(type, path);
    }

    /**
     * Source location of the input libraries.
     */
    private String source;

    

    private String owner;
    
    /**
     * Defines the middleware home to use for analysis. 
     */
    private Path middlewareHome;
    

    
    /**
     * Checks that the given property value is not set.
     *
     * @param id property name
     * @param value property value
     * @param commandType command type
     * @param commandOutput command output
     * @throws CommandException if the property value is not null
     */
    private static void prohibit(String id, Object value, CommandType commandType, CommandOutput commandOutput) throws CommandException
    {
        // Used for scalar values. List arguments bind to the List overload at compile time, where
        // an empty list also counts as unset.
        if (value == null) {
            return;
        }
        
        throw new CommandException("%s command prohibits %s", commandType.getName(), commandOutput.propertyDescription(id));
    }
    
    /**
     * Checks that the given property value is not set.
     *
     * @param id property name
     * @param value property value
     * @param commandType command type
     * @param commandOutput command output
     * @throws CommandException if the property value is not null or empty
     */
    private static void prohibit(String id, List<?> value, CommandType commandType, CommandOutput commandOutput) throws CommandException
    {
        // An empty list counts as not set.
        if (value == null || value.isEmpty()) {
            return;
        }
        
        throw new CommandException("%s command prohibits %s", commandType.getName(), commandOutput.propertyDescription(id));
    }
    
    /**
     * Checks that exactly one of the named properties is set.
     *
     * @param id1 first property name
     * @param value1 first property value
     * @param id2 second property name
     * @param value2 second property value
     * @param commandType command type
     * @param commandOutput command output
     * @throws CommandException if neither or both of the named values are set
     */
    private static void requireExactlyOne(String id1, List<?> value1, String id2, List<?> value2, CommandType commandType, CommandOutput commandOutput) throws CommandException
    {
        boolean value1Empty = value1 == null || value1.isEmpty();
        boolean value2Empty = value2 == null || value2.isEmpty();
        // Passes only when exactly one of the two lists is non-empty. It throws both when both are
        // set and when both are empty.
        if (value1Empty != value2Empty) {
            return;   
        }
        
        throw new CommandException((value1Empty ? "%s command requires one of %s or %s" : "%s command prohibits %s and %s"), commandType.getName(), commandOutput.propertyDescription(id1), commandOutput.propertyDescription(id2));
    }
    
    /**
     * Checks that the given property value is defined.
     *
     * @param id property name
     * @param value property value
     * @param commandType command type
     * @param commandOutput command output
     * @throws CommandException if the property value is null
     */
    private static void require(String id, Object value, CommandType commandType, CommandOutput commandOutput) throws CommandException
    {
        // Used for scalar values such as paths and strings. Lists bind to the overload below.
        if (value != null) {
            return;
        }
        
        throw new CommandException("%s command requires %s", commandType.getName(), commandOutput.propertyDescription(id));
    }
    
    /**
     * Checks that the given property value is defined with at least one element.
     *
     * @param id property name
     * @param value property value
     * @param commandType command type
     * @param commandOutput command output
     * @throws CommandException if the property value is empty
     */
    private static void require(String id, List<?> value, CommandType commandType, CommandOutput commandOutput) throws CommandException
    {
        // The list must not be null; the list setters ensure this by replacing null with an empty
        // list.
        if (!value.isEmpty()) {
            return;
        }
        
        throw new CommandException("%s command requires %s", commandType.getName(), commandOutput.propertyDescription(id));
    }
    
    /**
     * Copies a print image of the items to annotate.
     *
     * @param items1   items to annotate in first priority order
     * @param items2   items to annotate in second priority order
     * @return          component print image
     */
    private StringBuilder itemsImage(List<?> items1, List<?> items2)
    {
        // The first non-empty list wins. When both are empty the result is an empty builder, so
        // the note gets no suffix.
        if (items1 != null && !items1.isEmpty()) {
            return itemsImage(items1);
        } else if (items2 != null && !items2.isEmpty()) {
            return itemsImage(items2);
        } else {
            return new StringBuilder();
        }
    }
    
    /**
     * Copies a print image of the specified items.
     *
     * @param messageItems items to print
     * @return                 component print image
     */
    private StringBuilder itemsImage(List<?> messageItems)
    {
        StringBuilder builder = new StringBuilder();
        
        // The format strings in validate put no separator before %s. One item therefore gets a
        // leading space ("Analyzing a.jar"), and several get a colon with one indented line each
        // ("Analyzing:\n    a.jar\n    b.jar"). An empty list throws, so callers first ensure a
        // non-empty list through require or requireExactlyOne.
        switch(messageItems.size()) {
        case 0:
            throw new IllegalStateException();
        case 1:
            builder.append(' ');
            appendItem(messageItems.get(0), builder);
            break;
        default:
            builder.append(':');
            for (Object item : messageItems) {
                builder.append("\n    ");
                appendItem(item, builder);
            }
            break;
        }
        
        return builder;
    }
    
    private StringBuilder appendItem(Object item, StringBuilder builder)
    {
        builder.append(item);
        
        if (item instanceof ClassesSource) {
            if (((ClassesSource) item).getType() == ClassesSource.SourceType.INSTALLATION) {
                // The home is read as it stands when the note is built. validate emits these notes
                // before it checks the home or replaces a null one.
                builder.append(" at ").append(middlewareHome);
            }
        }
        
        return builder;
    }
    
    /**
     * Holds the text to emit the first thing upon running the command.
     */
    private String copyrightText;
}
