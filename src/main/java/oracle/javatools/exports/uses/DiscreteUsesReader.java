/*
 * Parses audit output XML files with SAX and gathers the recorded API uses of the selected rules
 * into one DiscreteUses result. readXml resets the result, and readInternal feeds each file
 * through a reused parser with this object as handler. Start and end callbacks track open elements
 * on a stack, build an indexed model list from file URLs, map rule reference ids to selected rule
 * names, and turn each violation message into a reference or extension use. The rules section must
 * close before violations are read, and per-parse state lives in fields, so one instance handles
 * one parse at a time. The compare methods read two exports and pass both to DiscreteUses.compare.
 */
package oracle.javatools.exports.uses;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oracle.javatools.exports.Access;
import oracle.javatools.exports.command.CommandException;
import oracle.javatools.exports.command.CommandOutput;
import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.NameSpace;
import oracle.javatools.exports.name.TypeName;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Read discrete used-API export from audit output XML.
 */
public class DiscreteUsesReader extends DefaultHandler {
    /** The namespace used for new name objects */
    private final NameSpace nameSpace = NameSpace.defaultNameSpace();

    /**
     * Rule names whose violations are recorded; violations of any other rule are skipped.
     */
    private final Set<String> rules;
    /**
     * When true, a leading "/ade/<name>/" segment is stripped from file URLs, leaving a relative
     * path.
     */
    private final boolean removeAdeViewRoot;

    /**
     * Supported rule names, also used as the selection when the constructor is given an empty set;
     * the linked set keeps their order.
     */
    private static final Set<String> RULES = new LinkedHashSet<>(
            Arrays.asList(
                    "oracle.jdeveloper.audit.export.concealed-api-hybrid",
                    "oracle.jdeveloper.audit.export.used-api-discrete"));

    /**
     * File being parsed, used in error locations and in the rule-not-found message.
     */
    private Path path;

    /**
     * Created on the first read and reused for every later file.
     */
    private SAXParser parser;
    /** The locator is used to track the parser location in the XML file */
    private Locator locator;
    /** The locator location saved for use in viewing source */
    private int locatorLine;
    /** The locator location saved for use in viewing source */
    private int locatorColumn;

    /**
     * Names of open elements, innermost at the head; it exists only between startDocument and
     * endDocument.
     */
    private Deque<String> stack;

    /**
     * Accumulator for uses found; each public readXml replaces it, so a multi-path read gathers
     * all files into one result.
     */
    private DiscreteUses uses;

    /**
     * Models in id order; a location's model index is its position in this list.
     */
    private List<DiscreteUses.Model> models;

    /** The current workspace */
    private Path workspace;
    /** The current project */
    private Path project;
    /** The current package */
    private Path directory;
    /** The current file */
    private Path file;

    /**
     * Maps a rule reference id in the file to its rule name, holding only selected rules.
     */
    private Map<String, String> ruleRefIds;
    private String ruleRefId;
    private String violationRuleRefId;
    private String variation;
    private DiscreteUses.Model model;
    /**
     * Position of the current violation, or -1 when its location gives none.
     */
    private int line;
    private int column;
    private String message;
    /**
     * Non-null only while the text of an element of interest is being collected.
     */
    private StringBuilder characters;

    /**
     * True when the innermost open elements match names from innermost outward, e.g. ("file",
     * "model") means the parent is file and its parent is model; callers use it before the push or
     * after the pop, so the closing or opening element itself is not on the stack.
     */
    private boolean parents(String ... names) {
        if (names.length == 1) {
            return names[0].equals(stack.peek());
        }
        Iterator<String> iterator = stack.iterator();
        for (String name : names) {
            if (!iterator.hasNext() || !name.equals(iterator.next()))
                return false;
        }
        return true;
    }

    /**
     * Construct a <code>DiscreteUsesReader</code> object that scans for the specified
     * rules.
     *
     * @param rules the rules to read
     * @param removeAdeViewRoot true if remove {@code /ade/*}
     */
    public DiscreteUsesReader(Set<String> rules, boolean removeAdeViewRoot) {
        // An empty set passes this check and is then replaced by all supported rules; otherwise
        // the caller's set is kept.
        if (!RULES.containsAll(rules))
            throw new IllegalArgumentException("Specified rule not supported");
        if (rules.isEmpty()) {
            rules = RULES;
        }
        this.rules = rules;
        this.removeAdeViewRoot = removeAdeViewRoot;
    }

    /**
     * Read the specified XML files.
     *
     * @param paths the paths
     * @param output for message or {@code null} to throw an exception on error
     * @return the discrete API uses
     * @throws CommandException if an error occurs reading a file and no output specified
     */
    public DiscreteUses readXml(List<Path> paths, CommandOutput output) throws CommandException {
        // A failing file is reported to output and the loop moves on; uses added from it before
        // the failure stay in the result.
        uses = new DiscreteUses();
        for (Path p : paths) {
            try {
                readInternal(p);
            }
            catch (CommandException x) {
                if (output != null) {
                    output.error(x.getMessage());
                }
                else {
                    throw x;
                }
            }
        }
        return uses;
    }

    /**
     * Read the specified audit output XML file.
     *
     * @param path the path of the audit output XML file
     * @return the discrete API uses
     * @throws CommandException if an error occurs reading the file
     */
    public DiscreteUses readXml(Path path) throws CommandException {
        uses = new DiscreteUses();
        readInternal(path);
        return uses;
    }

    /**
     * Read the specified audit output XML file.
     *
     * @param path the audit output file
     * @throws CommandException if an exception occurs reading the file
     */
    private void readInternal(Path path) throws CommandException {
        // Location fields are reset so messages never show the previous file's position.
        this.path = path;
        locator = null;
        locatorLine = 0;
        locatorColumn = 0;

        try (InputStream in = Files.newInputStream(path)) {
            if (parser == null) {
                parser = SAXParserFactory.newInstance().newSAXParser();
            }
            // This object receives all SAX callbacks, filling uses as it goes.
            parser.parse(new BufferedInputStream(in), this);
        }
        catch (ParserConfigurationException x) {
            throw new CommandException(x, "Uses XML file %s not read : %s", path, x);
        }
        catch (NoSuchFileException x) {
            throw new CommandException(x, "Uses XML file %s not found : %s", path, x);
        }
        catch (RuleNotFoundSAXException x) {
            // ignore, nothing to do when no rules in file
        }
        catch (SAXException x) {
            // RuleNotFoundSAXException, a SAXException subclass, is caught earlier, so a file
            // without the selected rules yields no uses rather than an error; other parse errors
            // get the file location appended.
            throw new CommandException(x.getMessage() + at(), x);
        }
        catch (IOException x) {
            throw new CommandException(x, "Uses XML file %s not read : %s", path, x);
        }
    }

    /**
     * Compare two API use exports produced from audit output ruleXML output files. Only
     * those elements found under the specified root path are processed.
     *
     * @param root1 the first root path
     * @param root2 the second root path
     * @param paths the list of relative paths
     * @return a <code>Collection</code> of <code>Difference</code>
     * @throws CommandException if an exception occurs reading the elements
     */
    public Collection<DiscreteUses.Difference> compare(Path root1, Path root2, List<Path> paths, UsesProperties... properties) throws CommandException {
        List<DiscreteUses.Difference> differences = new ArrayList<>();
        // The shared root is chosen by where the first path lies, and every path must lie under it
        // or relativize throws; an empty list fails here on get(0).
        Path root = paths.get(0).startsWith(root1) ? root1 : root2;
        // The tree set both sorts the relative paths and drops duplicates.
        Set<Path> files = new TreeSet<>(relativize(root, paths)); // sort
        for (Path file : files) {
            // Each relative file is read under both roots; every readXml call starts a new result,
            // so the two sides stay separate.
            differences.addAll(
                    DiscreteUses.compare(
                            readXml(root1.resolve(file)),
                            readXml(root2.resolve(file)),
                            properties));
        }
        return differences;
    }

    /**
     * Compare two API use exports produced from audit output ruleXML output files.
     *
     * @param file1 the first file to compare
     * @param file2 the second file to compare
     * @return a <code>Collection</code> of <code>Difference</code>
     * @throws CommandException if an exception occurs reading the elements
     */
    public Collection<DiscreteUses.Difference> compare(Path file1, Path file2, UsesProperties... properties) throws CommandException {
        // Reads file1 completely before file2, each into its own result.
        return DiscreteUses.compare(readXml(file1), readXml(file2), properties);
    }

    /**
     * Make the specified paths relative to the specified root.
     *
     * @param root the root path for which elements are relative
     * @param files the list of absolute paths
     * @return a <code>List</code> of relative <code>Path</code>
     * @throws CommandException if an absolute path not related to the specified path
     */
    private static List<Path> relativize(Path root, List<Path> files) throws CommandException {
        List<Path> paths = new ArrayList<>(files.size());
        for (Path file : files) {
            // Path.startsWith matches whole name elements, not string prefixes.
            if (file.startsWith(root)) {
                paths.add(root.relativize(file));
            }
            else {
                throw new CommandException("uses-not-relative", "Path %s not relative to root %s", file, root);
            }
        }
        return paths;
    }

    //
    // SAX API
    //

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    @Override
    public void startDocument() throws SAXException {
        stack = new ArrayDeque<>();
    }

    @Override
    public void endDocument() throws SAXException {
        stack = null;
    }

    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
        // Position is saved at every element so errors point near the element being handled.
        if (locator != null) {
            locatorLine = locator.getLineNumber();
            locatorColumn = locator.getColumnNumber();
        }

        switch (qName) {
        case "audit":
            assert stack.isEmpty();
            // A fresh model list per audit document.
            models = new ArrayList<>(1024);
            break;
        case "model":
            String id = atts.getValue("id");
            if (id == null || id.isEmpty())
                throw new LocatorSAXException("<model> id attribute required");
            try {
                // The first character of the id is skipped and the rest parsed; ids must run 0, 1,
                // 2 in order because the model is appended at this element's url end and must land
                // at that index.
                int modelId = Integer.parseUnsignedInt(id.substring(1));
                if (modelId != models.size())
                    throw new IllegalStateException("expected model id " + models.size() + "; got id " + modelId);
            }
            catch (NumberFormatException x) {
                throw new LocatorSAXException("model id \"" + id + "\" invalid");
            }
            break;
        case "url":
            // Text is collected only for a url directly inside file inside model.
            if (parents("file", "model")) {
                characters = new StringBuilder();
            }
            break;
        case "rules":
            ruleRefIds = new HashMap<>();
            break;
        case "rule":
            // Held until the rule's name child closes and is paired with it.
            ruleRefId = atts.getValue("id");
            if (ruleRefId == null || ruleRefId.isEmpty())
                throw new LocatorSAXException("<rule> id attribute required");
            break;
        case "name":
            if (parents("rule")) {
                characters = new StringBuilder();
            }
            break;
        case "violation":
            assert models != null;
            // Fields are reset per violation so a missing line, column or message never carries
            // over from the previous one.
            violationRuleRefId = atts.getValue("rule");
            variation = atts.getValue("variation");
            if (variation != null) {
                variation = variation.trim();
            }
            column = -1;
            line = -1;
            message = null;
            break;
        case "location":
            if (parents("violation")) {
                String index = atts.getValue("model");
                if (index == null || index.isEmpty())
                    throw new LocatorSAXException("<location> model attribute required");
                try {
                    int modelId = Integer.parseUnsignedInt(index.substring(1));
                    // The index selects a model built earlier; an index past the list end makes
                    // get throw.
                    model = models.get(modelId);
                    assert model != null : "model " + modelId + " null" + at();
                }
                catch (NumberFormatException x) {
                    throw new LocatorSAXException("model index \"" + index + "\" invalid");
                }
            }
            break;
        case "line-number":
        case "column-offset":
            // Only the location directly under violation is read.
            if (parents("location", "violation")) {
                characters = new StringBuilder();
            }
            break;
        case "message":
            if (parents("violation")) {
                characters = new StringBuilder();
            }
            break;
        }
        // Pushed after the switch so parents() above sees only enclosing elements.
        stack.push(qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split an element's text over several calls, so pieces are appended.
        if (ch != null && characters != null) {
            characters.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String name, String qName) throws SAXException {
        // Popped first so parents() in the switch checks the ancestors of the closing element.
        final String element = stack.pop();
        assert element.equals(qName);

        if (locator != null) {
            locatorLine = locator.getLineNumber();
            locatorColumn = locator.getColumnNumber();
        }

        switch (qName) {
        case "audit":
            assert stack.isEmpty();
            models = null;
            break;
        case "url":
            if (parents("file", "model")) {
                String filename = characters.toString();
                // Only file: URLs are accepted; anything else throws IllegalArgumentException.
                if (!filename.startsWith("file:")) {
                    throw new IllegalArgumentException("expected \"file:\" protocol URL, got \"" + filename + '"');
                }
                filename = filename.substring("file:".length());
                if (removeAdeViewRoot && filename.startsWith("/ade/")) {
                    // strip the /ade/<name>/ prefix
                    for (int i = "/ade/".length(); i < filename.length(); i++) {
                        char ch = filename.charAt(i);
                        if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '-') {
                            if (ch == '/' && i > "/ade/".length()) {
                                filename = filename.substring(i + 1);
                            }
                            break;
                        }
                    }
                }
                Path path = Paths.get(filename);
                // The suffix sets the context level and clears deeper levels, so each model
                // carries its enclosing workspace, project and directory.
                if (filename.endsWith(".jws")) {
                    assert workspace == null : "workspace " + workspace + " already set" + at();
                    workspace = path;
                    file = null;
                    directory = null;
                    project = null;
                }
                else if (filename.endsWith(".jpr")) {
                    assert workspace != null : "workspace null for project " + path + at();
                    assert !path.equals(project) : "project " + path + " duplicated" + at();
                    project = path;
                    file = null;
                    directory = null;
                }
                else if (filename.endsWith("/")) {
                    assert workspace != null : "workspace null for package " + path + at();
                    assert !path.equals(directory) : "directory " + path + " duplicated" + at();
                    directory = path;
                    file = null;
                }
                else {
                    assert workspace != null : "workspace null for file " + path + at();
                    assert !path.equals(file) : "file " + path + " duplicated" + at();
                    file = path;
                }
                // The model is appended at the index its id was checked against.
                models.add(new DiscreteUses.Model(workspace, project, directory, file));
                characters = null;
            }
            break;
        case "rules":
            // No selected rule in this file ends the parse, which readInternal treats as an empty
            // result.
            if (ruleRefIds.isEmpty()) {
                throw new RuleNotFoundSAXException("Rule " + rules + " not found in " + path);
            }
            break;
        case "name":
            if (parents("rule")) {
                String rule = characters.toString();
                // Unselected rules are left out of the map, so their violations find no rule below
                // and are skipped.
                if (rules.contains(rule)) {
                    ruleRefIds.put(ruleRefId, rule);
                }
                ruleRefId = null;
                characters = null;
            }
            break;
        case "violation":
            String rule = ruleRefIds.get(violationRuleRefId);
            if (rule == null)
                break;
            // Expected shape: kind, name, then "is", "used" or "extended", then access, with
            // "extended" taking an extra word before the access; the kind is matched in lower
            // case, the third word exactly.
            String[] words = message.split(" "); // separates kind name is? access
            switch (words[0].toLowerCase()) {
            case "class":
            case "interface":
            case "type":
                TypeName typeName = nameSpace.typeNameHybrid(words[1]);
                switch (words[2]) {
                case "is":
                    Access access = getAccess(words[3]);
                    uses.addReferenceUse(rule, typeName, model, line, column, access);
                    break;
                case "used":
                    access = getAccess(words[3]);
                    uses.addReferenceUse(rule, typeName, model, line, column, access);
                    break;
                case "extended":
                    // Concrete only for the exact word "(concrete)"; either way the access is read
                    // from the fifth word.
                    boolean concrete = "(concrete)".equals(words[3]);
                    access = getAccess(words[4]);
                    uses.addExtensionUse(rule, typeName, model, line, column, concrete, access);
                    break;
                default:
                    throw new LocatorSAXException("unexpected use kind \"" + words[2] + '"');
                }
                break;
            case "constructor":
            case "method":
            case "field":
                // Member messages skip the third word and always take the access from the fourth.
                MemberName memberName = nameSpace.memberNameHybrid(words[1]);
                Access access = getAccess(words[3]);
                uses.addReferenceUse(rule, memberName, model, line, column, access);
                break;
            default:
                throw new LocatorSAXException("unexpected element kind \"" + words[0] + '"');
            }
            break;
        case "line-number":
            if (parents("location", "violation")) {
                try {
                    // Parsed as unsigned, so a negative or non-numeric value throws.
                    line = Integer.parseUnsignedInt(characters.toString());
                }
                catch (NumberFormatException x) {
                    throw new LocatorSAXException("line number \"" + characters + "\" invalid", x);
                }
                characters = null;
            }
            break;
        case "column-offset":
            if (parents("location", "violation")) {
                try {
                    // column-offset is column index, column is column offset
                    column = Integer.parseUnsignedInt(characters.toString()) + 1;
                }
                catch (NumberFormatException x) {
                    throw new LocatorSAXException("column offset \"" + characters + "\" invalid", x);
                }
                characters = null;
            }
            break;
        case "message":
            if (parents("violation")) {
                message = characters.toString();
                characters = null;
            }
            break;
        }
    }

    Access getAccess(String s) throws LocatorSAXException {
        // A trailing colon is dropped, e.g. "x:" becomes "x", before the case-insensitive lookup.
        if (s.endsWith(":")) {
            s = s.substring(0, s.length() - 1);
        }
        try {
            return Access.valueOfIgnoreCase(s);
        }
        catch (IllegalArgumentException x) {
            throw new LocatorSAXException("compatibility access \"" + s + "\" invalid", x);
        }
    }

    /**
     * Appends the current file and last saved position to every message.
     */
    private class LocatorSAXException extends SAXException {
        public LocatorSAXException(String msg) {
            super(msg + at());
        }

        public LocatorSAXException(String msg, Exception x) {
            super(msg + at(), x);
        }
    }

    /**
     * Thrown to abort a parse when the file has none of the selected rules.
     */
    private class RuleNotFoundSAXException extends SAXException {
        public RuleNotFoundSAXException(String msg) {
            super(msg + at());
        }
    }

    /**
     * Uses the position saved at the last start or end element, not the live locator.
     */
    private String at() {
        return " (" + path + ", line " + locatorLine + ", column " + locatorColumn + ')';
    }
}
