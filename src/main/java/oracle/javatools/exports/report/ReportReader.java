/*
 * Reads XML audit report files with a SAX handler and passes each violation to an IssuesReport.
 * ReportReader is both the driver and the handler: read resets per-file state and parses, while
 * startElement and endElement keep a stack of open element names that decides which element text
 * is captured. Each model URL adds a DocumentModel to a list indexed by model id, and the rules
 * section maps rule ids to names. Each violation then resolves its rule name and location model
 * before issueReported is called, so rules and models must come before the violations that use
 * them. Failures are wrapped with the file, line and column, and a report whose rules section is
 * empty is skipped without error.
 */
package oracle.javatools.exports.report;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oracle.javatools.exports.file.Paths;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReportReader extends DefaultHandler
{
    /**
     * Compiled once from the report's path-prefix pattern and reset with each URL's text; null
     * when the report gives no pattern, in which case URLs are used unstripped.
     */
    private final Matcher pathPrefixMatcher;
    private final IssuesReport report;

    /**
     * File currently being parsed; at() puts it in error messages.
     */
    private Path path;
    /**
     * Created on the first read and reused for every later file.
     */
    private SAXParser parser;
    private Locator locator;
    /**
     * Locator position cached at each element start and end; at() reports these cached values, so
     * messages point at the last element boundary seen.
     */
    private int locatorLine, locatorColumn;

    /**
     * Open element names, innermost first; created at startDocument and dropped at endDocument.
     */
    private Deque<String> stack;
    /**
     * DocumentModels in the order their URLs close, so a model's list index equals the number in
     * its id; non-null only between the start and end of the audit element.
     */
    private List<DocumentModel> models;
    /**
     * Current workspace, project, directory and file; each URL sets one level and clears the
     * deeper ones.
     */
    private Path workspace, project, directory, file;

    /**
     * Rule id attribute to rule name text, filled inside the rules element and looked up by each
     * violation.
     */
    private Map<String,String> ruleIds;
    /**
     * Id of the open rule, held until its name element closes.
     */
    private String ruleId;

    /**
     * Fields of the violation being built; they are reset at each violation start and again after
     * it is reported.
     */
    private String rule, variation;
    private boolean suppressed;
    private DocumentModel model;
    private int line, column;
    private String message;
    /**
     * Text buffer, non-null only while inside an element whose text is wanted, so characters()
     * ignores all other text.
     */
    private StringBuilder characters;

    public ReportReader(IssuesReport report)
    {
        this.report = report;

        String pattern = report.getPathPrefixPattern();
        // The matcher starts with empty input and is reset with each URL's text before use.
        pathPrefixMatcher = pattern != null ? Pattern.compile(pattern).matcher("") : null;
    }

    /**
     * Stops at the first file that fails and throws its exception; the remaining paths are not
     * read.
     */
    public void read(List<Path> paths)
        throws SAXException
    {
        for (Path path : paths) read(path);
    }

    /**
     * Keeps going after a failure, collecting one exception per failed file; a skipped report with
     * no rules adds nothing.
     */
    public void read(List<Path> paths, Collection<SAXException> exceptions)
    {
        for (Path path : paths)
        {
            try
            {
                read(path);
            }
            catch (SAXException e)
            {
                exceptions.add(e);
            }
        }
    }

    /**
     * Parses one report and turns each failure into a SAXException that names the file or carries
     * a position.
     */
    public void read(Path path)
        throws SAXException
    {
        // Per-file state is reset before parsing, so neither positions reported in messages nor
        // the workspace, project, directory and file levels carry over from the previous file; 0
        // means no position was seen yet.
        this.path = path;
        this.workspace = this.project = this.directory = this.file = null;
        this.locator = null;
        this.locatorLine = this.locatorColumn = 0;
        try
        {
            try (InputStream stream = Files.newInputStream(path))
            {
                // Lazily create the parser.
                if (this.parser == null)
                {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    // Turns off external general and parameter entities, so the parser does not
                    // fetch content referenced from outside a report.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    this.parser = factory.newSAXParser();
                }
                // This object receives the parse callbacks.
                this.parser.parse(new BufferedInputStream(stream), this);
            }
        }
        catch (ParserConfigurationException e)
        {
            // setFeature failures are SAXException subclasses, so they reach the generic
            // SAXException clause rather than this one.
            throw new SAXException(String.format("Report file %s not read: %s", path, e), e);
        }
        catch (NoSuchFileException e)
        {
            // This clause must come before the IOException clause, because NoSuchFileException is
            // an IOException subclass.
            throw new SAXException(String.format("Report file %s not found: %s", path, e), e);
        }
        catch (RuleNotFoundSAXException e)
        {
            // Report file contains no violations.
            // This exception is not an error.
        }
        catch (LocatorSAXException e)
        {
            // This SAXException already includes locator information.
            throw e;
        }
        catch (SAXException e)
        {
            // This SAXException does not include locator information.  Add it.
            throw new LocatorSAXException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            // Covers open and read failures other than a missing file.
            throw new SAXException(String.format("Report file %s not read: %s", path, e), e);
        }
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        // The parser may supply no locator, which is why every use checks for null.
        this.locator = locator;
    }

    @Override
    public void startDocument()
        throws SAXException
    {
        // A fresh stack for each document.
        stack = new ArrayDeque<>();
    }

    @Override
    public void endDocument()
        throws SAXException
    {
        stack = null;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes)
        throws SAXException
    {
        if (locator != null)
        {
            locatorLine = locator.getLineNumber();
            locatorColumn = locator.getColumnNumber();
        }
        switch (qualifiedName)
        {
            case "audit":
            {
                assert stack.isEmpty();
                // A fresh model list for each report.
                models = new ArrayList<>(1024);
                break;
            }
            case "url":
            {
                // <url> appears inside <file> inside <model>
                if (parents("file", "model")) characters = new StringBuilder();
                break;
            }
            case "model":
            {
                // The first character of the id is skipped and the rest is parsed as an unsigned
                // int that must equal the number of models listed so far. An id with tail 3 is
                // accepted only after three models have been added. A one-character id leaves an
                // empty tail, which is reported as invalid.
                String modelId = attributes.getValue("id");
                if (modelId == null || modelId.isEmpty()) throw new LocatorSAXException("<model> id attribute required");
                try
                {
                    int index = Integer.parseUnsignedInt(modelId.substring(1));
                    // The model is added only when its URL closes, so the next id checks against
                    // the updated size; this IllegalStateException is unchecked and leaves read()
                    // uncaught.
                    if (index != models.size()) throw new IllegalStateException("expected model id " + models.size() + "; got id " + index);
                }
                catch (NumberFormatException e)
                {
                    throw new LocatorSAXException("model id \"" + modelId + "\" invalid");
                }
                break;
            }
            case "rules":
            {
                // A fresh map for each rules element.
                ruleIds = new HashMap<>();
                break;
            }
            case "rule":
            {
                this.ruleId = attributes.getValue("id");
                if (this.ruleId == null || this.ruleId.isEmpty()) throw new LocatorSAXException("<rule> id attribute required");
                break;
            }
            case "name":
            {
                // <name> appears inside <rule>
                if (parents("rule")) characters = new StringBuilder();
                break;
            }
            case "violation":
            {
                assert models != null;
                String ruleId = attributes.getValue("rule");
                // A missing rule attribute looks up null, which finds no name and raises the same
                // error as an unknown id.
                this.rule = ruleIds.get(ruleId);
                if (this.rule == null) throw new LocatorSAXException("violation rule id " + ruleId + " not mapped by <rules> element");
                this.variation = attributes.getValue("variation");
                // An absent variation becomes "" and a present one is trimmed.
                this.variation = this.variation != null ? this.variation.trim() : "";
                // parseBoolean is true only for "true", ignoring case; an absent attribute gives
                // false.
                this.suppressed = Boolean.parseBoolean(attributes.getValue("suppressed"));
                // -1 means no line-number or column-offset child was seen.
                this.line = this.column = -1;
                this.message = null;
                break;
            }
            case "location":
            {
                // <location> appears inside <violation>
                if (parents("violation"))
                {
                    String modelIndex = attributes.getValue("model");
                    if (modelIndex == null || modelIndex.isEmpty()) throw new LocatorSAXException("<location> model attribute required");
                    try
                    {
                        // Uses the same one-character prefix as the model id, so this index
                        // selects the model whose id has the same tail.
                        int index = Integer.parseUnsignedInt(modelIndex.substring(1));
                        this.model = models.get(index);
                        assert this.model != null : "model " + index + " null" + at();
                    }
                    catch (NumberFormatException e)
                    {
                        throw new LocatorSAXException("model index \"" + modelIndex + "\" invalid");
                    }
                }
                break;
            }
            case "line-number":
            case "column-offset":
            {
                // <line-number> and <column-offset> appear inside <location> and <violation>
                if (parents("location", "violation")) characters = new StringBuilder();
                break;
            }
            case "message":
            {
                // <message> appears inside <violation>
                if (parents("violation")) characters = new StringBuilder();
                break;
            }
        }
        // The push comes after the switch, so parents() checks the enclosing elements and not the
        // element being opened.
        stack.push(qualifiedName);
    }

    /**
     * names[0] must be the innermost open element, names[1] the one enclosing it, and so on. At
     * the start of line-number, the stack top is location and then violation, so
     * parents("location", "violation") is true. A single name uses peek, which gives null on an
     * empty stack and so false.
     */
    private boolean parents(String... names)
    {
        if (names.length == 1) return names[0].equals(stack.peek());
        Iterator<String> iterator = stack.iterator();
        for (String name : names)
        {
            if (!iterator.hasNext() || !name.equals(iterator.next())) return false;
        }
        return true;
    }

    @Override
    public void characters(char[] text, int offset, int length)
        throws SAXException
    {
        // characters can appear inside <url>, <name>, <line-number>, <column-offset> and <message> elements.
        if (text != null && characters != null)
        {
            // SAX may deliver one element's text in several chunks, so each chunk is appended.
            characters.append(text, offset, length);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qualifiedName)
        throws SAXException
    {
        // Popping first lets parents() below see the same ancestors that startElement saw for this
        // element.
        String top = stack.pop();
        assert top.equals(qualifiedName);
        if (locator != null)
        {
            locatorLine = locator.getLineNumber();
            locatorColumn = locator.getColumnNumber();
        }
        switch (qualifiedName)
        {
            case "audit":
            {
                assert stack.isEmpty();
                models = null;
                break;
            }
            case "url":
            {
                if (parents("file", "model"))
                {
                    // The URL text is classified by its ending: .jws is a workspace, .jpr a
                    // project, a trailing "/" a directory, and anything else a file. The sequence
                    // w.jws, p.jpr, src/a/, src/a/B.java adds (w), (w,p), (w,p,src/a/) and
                    // (w,p,src/a/,B.java), each snapshot keeping the levels above it.
                    String text = characters.toString();
                    if (!text.startsWith("file:")) throw new IllegalArgumentException("expected \"file:\" protocol URL, got \"" + text + "\"");
                    // Drops the five characters of "file:".
                    text = text.substring(5);
                    // Removes only the first match of the prefix pattern.
                    if (pathPrefixMatcher != null) text = pathPrefixMatcher.reset(text).replaceFirst("");
                    Path path = Paths.get(text);
                    if (text.endsWith(".jws"))
                    {
                        assert workspace == null : "workspace " + workspace + " already set" + at();
                        workspace = path;
                        project = directory = file = null;
                    }
                    else if (text.endsWith(".jpr"))
                    {
                        assert workspace != null : "workspace null for project " + path + at();
                        assert !path.equals(project) : "project " + path + " duplicated" + at();
                        project = path;
                        directory = file = null;
                    }
                    else if (text.endsWith("/"))
                    {
                        assert workspace != null : "workspace null for package " + path + at();
                        assert !path.equals(directory) : "directory " + path + " duplicated" + at();
                        directory = path;
                        file = null;
                    }
                    else
                    {
                        assert workspace != null : "workspace null for file "+ path + at();
                        assert !path.equals(file) : "file " + path + " duplicated"  + at();
                        file = path;
                    }
                    // One model is added per URL, whatever its kind, so list positions stay in
                    // step with model ids.
                    models.add(new DocumentModel(workspace, project, directory, file));
                    characters = null;
                }
                break;
            }
            case "rules":
            {
                // A report file without any rules contains no violations; it is skipped.
                if (ruleIds.isEmpty()) throw new RuleNotFoundSAXException("No violations found in " + this.path);
                break;
            }
            case "name":
            {
                if (parents("rule"))
                {
                    String rule = characters.toString();
                    // A duplicate rule id overwrites the earlier name.
                    ruleIds.put(ruleId, rule);
                    ruleId = null;
                    characters = null;
                }
                break;
            }
            case "violation":
            {
                try
                {
                    // Any exception from reading the model or from issueReported is wrapped with
                    // the position, including a violation without a location, whose model is still
                    // null. Line and column stay -1 when their elements were absent.
                    this.report.issueReported(model.workspace, model.project, model.directory, model.file, line, column, rule, variation, suppressed, message);
                }
                catch (Exception e)
                {
                    throw new LocatorSAXException("exception adding issue to report: " + e, e);
                }
                // Clears the violation so nothing leaks into the next one.
                model = null;
                line = column = -1;
                rule = variation = message = null;
                break;
            }
            case "line-number":
            {
                if (parents("location", "violation"))
                {
                    try
                    {
                        // Negative line numbers clamp to 0, so "-5" gives 0.
                        line = Math.max(0, Integer.parseInt(characters.toString()));
                    }
                    catch (NumberFormatException e)
                    {
                        throw new LocatorSAXException("line number \"" + characters + "\" invalid", e);
                    }
                    characters = null;
                }
                break;
            }
            case "column-offset":
            {
                if (parents("location", "violation"))
                {
                    try
                    {
                        // The zero-based offset becomes a one-based column, so "0" gives 1 and
                        // "-3" gives 0. "2147483647" overflows to a negative sum and also clamps
                        // to 0.
                        column = Math.max(0, Integer.parseInt(characters.toString()) + 1);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new LocatorSAXException("column offset \"" + characters + "\" invalid", e);
                    }
                    characters = null;
                }
                break;
            }
            case "message":
            {
                if (parents("violation"))
                {
                    // Message text is kept as delivered, without trimming.
                    message = characters.toString();
                    characters = null;
                }
                break;
            }
        }
    }

    /**
     * An inner class, so its constructors can call at() for the current file and cached position.
     */
    private class LocatorSAXException extends SAXException
    {
        public LocatorSAXException(String message)
        {
            super(message + at());
        }

        public LocatorSAXException(String message, Exception e)
        {
            super(message + at(), e);
        }
    }

    /**
     * Marks a report with an empty rules section; read() catches it and treats it as no
     * violations.
     */
    private class RuleNotFoundSAXException extends SAXException
    {
        public RuleNotFoundSAXException(String message)
        {
            super(message + at());
        }
    }

    private String at()
    {
        return " (" + this.path + ", line " + this.locatorLine + ", column " + this.locatorColumn + ")";
    }

    /**
     * Immutable key for one level of the workspace, project, directory and file hierarchy. The
     * workspace is required, and deeper levels are null when absent.
     */
    public static class DocumentModel implements Comparable<DocumentModel>
    {
        private final Path workspace, project, directory, file;

        public DocumentModel(Path workspace, Path project, Path directory, Path file)
        {
            assert workspace != null : "workspace == null";
            this.workspace = workspace;
            this.project = project;
            this.directory = directory;
            this.file = file;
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

        @Override
        public int compareTo(DocumentModel that)
        {
            // Compares the workspace first, then project, directory and file, with null before
            // non-null at each level. A workspace-only entry therefore sorts ahead of its
            // projects, and its ordering agrees with equals.
            int comparison = this.workspace.compareTo(that.workspace);
            if (comparison != 0) return comparison;
            comparison = this.project == null ? (that.project == null ? 0 : -1) : (that.project == null ? 1 : this.project.compareTo(that.project));
            if (comparison != 0) return comparison;
            comparison = this.directory == null ? (that.directory == null ? 0 : -1) : (that.directory == null ? 1 : this.directory.compareTo(that.directory));
            if (comparison != 0) return comparison;
            comparison = this.file == null ? (that.file == null ? 0 : -1) : (that.file == null ? 1 : this.file.compareTo(that.file));
            return comparison;
        }

        @Override
        public boolean equals(Object object)
        {
            if (!(object instanceof DocumentModel that)) return false;
            if (!this.workspace.equals(that.workspace)) return false;
            if (this.project != null ? !this.project.equals(that.project) : that.project != null) return false;
            if (this.directory != null ? !this.directory.equals(that.directory) : that.directory != null) return false;
            if (this.file != null ? !this.file.equals(that.file) : that.file != null) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the levels with multiplier 31, with null levels adding 0, so objects that
            // are equal always hash alike.
            int result = this.workspace.hashCode();
            result = 31 * result + (this.project != null ? this.project.hashCode() : 0);
            result = 31 * result + (this.directory != null ? this.directory.hashCode() : 0);
            result = 31 * result + (this.file != null ? this.file.hashCode() : 0);
            return result;
        }
    }
}
