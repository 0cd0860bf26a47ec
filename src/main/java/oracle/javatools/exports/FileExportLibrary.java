/*
 * Holds one library's data and reads it from, or writes it to, an XML library file. The outer
 * class keeps the values it is given. The nested ReaderWriter is a SAX handler: startDocument
 * clears the per-parse state, the start, characters and end element events gather text into lists,
 * and create then maps each classpath entry's export kind to an ExportModel before building the
 * library. write goes the other way, turning URLs into paths relative to the file's own directory,
 * which is the same directory create resolves against. Each create call overwrites the handler's
 * fields, so calls must not overlap.
 */
package oracle.javatools.exports;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLKey;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * File-based implementation of {@link ExportLibrary}, with XML input and output.
 */
public class FileExportLibrary implements ExportLibrary {

    /**
     * Creates a library.
     *
     * @param id            identifier
     * @param name          name
     * @param deployed      deployed
     * @param locked        locked
     * @param description   description
     * @param classPath     class path
     * @param sourcePath    source path
     * @param docPath       documentation path
     * @param dependencies  dependencies
     */
    public FileExportLibrary(String id, String name, boolean deployed, boolean locked, String description,
                             Map<URLKey, ExportModel<?>> classPath,
                             List<URL> sourcePath, List<URL> docPath, List<Dependency> dependencies) {
        // The references are stored exactly as passed, and the getters below return these same
        // objects.
        this.id = id;
        this.name = name;
        this.deployed = deployed;
        this.locked = locked;
        this.description = description;
        this.classPath = classPath;
        this.sourcePath = sourcePath;
        this.docPath = docPath;
        this.dependencies = dependencies;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Map<URLKey, ExportModel<?>> getClassPath() {
        return classPath;
    }

    @Override
    public List<URL> getSourcePath() {
        return sourcePath;
    }

    @Override
    public List<URL> getDocPath() {
        return docPath;
    }

    @Override
    public List<Dependency> getDependencies() {
        return dependencies;
    }

    @Override
    public boolean isDeployed() {
        return deployed;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    /**
     * These fields are assigned only in the constructor, since the class has no setters.
     */
    private String id;
    private String name;
    private String description;
    private Map<URLKey, ExportModel<?>> classPath;
    private List<URL> sourcePath;
    private List<URL> docPath;
    private List<Dependency> dependencies;
    private boolean deployed;
    private boolean locked;

    /**
     * XML reader and writer.
     */
    public static class ReaderWriter extends DefaultHandler {

        /**
         * Returns true if reading is XML schema validating.
         *
         * @return  schema validating.
         */
        public boolean isSchemaValidating() {
            return schemaValidating;
        }

        /**
         *  <p>Sets whether reading is XML schema validating.</p>
         *  <p>The default is false.</p>
         */
        public void setSchemaValidating(boolean schemaValidating) {
            // Clearing the cached parser makes the next create build one that matches the new
            // setting. Setting the same value again keeps the cached parser.
            if (schemaValidating != this.schemaValidating) {
                this.schemaValidating = schemaValidating;
                parser = null;
            }
        }
        private boolean schemaValidating;

        /**
         * Reads a library.
         */
        public ExportLibrary create(File file, List<String> issues)
                throws ParserConfigurationException, SAXException, IOException, LegacyFormatException {

            // The parser is built once and then reused by later create calls until
            // setSchemaValidating changes the mode.
            if (parser == null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // With both entity features off, the parser does not load external general or
                // parameter entities that a library file declares.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                if (schemaValidating) {
                    {
                        String XMLSchema = getClass().getResource("manifest-library.xsd").toExternalForm();
                        // The JAXP schema properties set below need a namespace-aware, validating
                        // parser, so both options are turned on before the parser is created.
                        factory.setNamespaceAware(true);
                        factory.setValidating(true);

                        parser = factory.newSAXParser();

                        final String JAXP_SCHEMA_LANGUAGE
                                = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
                        final String W3C_XML_SCHEMA
                                = "http://www.w3.org/2001/XMLSchema";
                        final String JAXP_SCHEMA_SOURCE
                                = "http://java.sun.com/xml/jaxp/properties/schemaSource";

                        // These properties select W3C XML Schema as the language and the bundled
                        // manifest-library.xsd as the schema. Schema errors then reach the
                        // error(SAXParseException) override.
                        parser.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
                        parser.setProperty(JAXP_SCHEMA_SOURCE, XMLSchema);
                    }
                } else {
                    parser = factory.newSAXParser();
                }
            }

            // Messages from this handler's warning and error methods are appended to the caller's
            // list, both during parsing and in the model-building step below.
            validationIssues = issues;

            // at() uses fileName in messages. Relative paths in the file are resolved against
            // contextUrl, the file's parent directory.
            fileName = file.getAbsolutePath();
            contextUrl = URLFactory.newFileURL(file.getParentFile());

            // The handler's own exceptions are rethrown unchanged. The general SAXException clause
            // would otherwise catch them and add the location a second time. Any other parse or
            // I/O failure is rethrown with the last recorded line and column added to its message.
            try (FileInputStream in = new FileInputStream(file)) {
                parser.parse(new BufferedInputStream(in), this);
            } catch (LegacyFormatException | LocatorSAXException e) {
                throw e;
            } catch (SAXException e) {
                throw new LocatorSAXException(e.getMessage() + at(), e);
            } catch (IOException e) {
                throw new IOException(e.getMessage() + at(), e);
            }

            // The LinkedHashMap keeps classpath entries in the order they appear in the file.
            Map<URLKey, ExportModel<?>> annotatedClassPath = new LinkedHashMap<>();

            try {

                FileExportModel.Factory factory = new FileExportModel.Factory();

                // All entries marked none share one model, and all entries marked all share
                // another.
                ExportModel<?> noneModel = new AccessExportModel(Export.NONE, null, Access.CONCEALED);
                ExportModel<?> allModel = new AccessExportModel(Export.ALL, null, Access.EXPORTED);

                ExportModel<?> libraryModel = noneModel;

                // Only the first export-specification URL is read. If reading it fails, an error
                // is recorded and entries marked library fall back to the none model.
                if (exportPath.size() > 0) {

                    URL url = exportPath.get(0);

                    try {
                        libraryModel = factory.create(url, URLFileSystem.openInputStream(url), null);
                    } catch (IOException | SAXException e) {
                        error("Library export specification " + URLFileSystem.getPlatformPathName(url) + " not read: " + e);
                    }
                }

                for (Map.Entry<URLKey, Export> entry : classPath.entrySet()) {

                    ExportModel<?> model;

                    // A classpath with no export attribute, or with a value that could not be
                    // parsed, has a null export here and is handled as NONE.
                    switch (entry.getValue() != null ? entry.getValue() : Export.NONE) {
                        case NONE:
                            model = noneModel;
                            break;
                        case EMBEDDED:
                            // An embedded entry reads its own META-INF/lib-exports.xml inside the
                            // entry's URL. If that fails, the entry is kept with a null model and
                            // an error is recorded.
                            URL url = URLFactory.newURL(entry.getKey().toURL(), "META-INF/lib-exports.xml");
                            try {
                                model = factory.create(Export.EMBEDDED, URLFileSystem.openInputStream(url), null);
                            } catch (IOException | SAXException e) {
                                model = null;
                                error("Embedded export specification " + URLFileSystem.getPlatformPathName(url) + " not read: " + e);
                            }
                            break;
                        case LIBRARY:
                            model = libraryModel;
                            break;
                        case ALL:
                            model = allModel;
                            break;
                        default:
                            model = null;
                            break;
                    }

                    // Every parsed classpath URL gets a key here, even when its model is null.
                    annotatedClassPath.put(entry.getKey(), model);
                }

            } catch (ParserConfigurationException | SAXException e) {
                error("Export specification factory not created: " + e);
            }

            // The lists passed here belong to the handler. startDocument replaces them on the next
            // parse, so a returned library is not changed by a later create.
            return new FileExportLibrary(id, name, deployed, locked, description, annotatedClassPath, sourcePath, docPath, dependencies);
        }

        /**
         * Thrown when the root element is JLibraryNode. It stops the parse, and create passes it
         * to the caller unchanged.
         */
        public class LegacyFormatException extends SAXException {
            public LegacyFormatException() {
                super("Legacy file format: use JLibraryNode to read");
            }
        }

        /**
         * reexport and classPathExport carry attribute values from an element's start to its end.
         * characters is non-null only while inside an element whose text is being collected.
         */
        private boolean reexport;
        private SAXParser parser;
        private String fileName;
        private URL contextUrl;
        private List<String> validationIssues;
        private String id;
        private String name;
        private boolean deployed;
        private boolean locked;
        private String description;
        private Map<URLKey,Export> classPath;
        private List<URL> sourcePath;
        private List<URL> docPath;
        private List<Dependency> dependencies;
        private List<URL> exportPath;
        private Export classPathExport;
        private StringBuilder characters;

        @Override
        public void startDocument() throws SAXException {
            // Clears what the previous parse left behind, so one handler can read several files in
            // turn.
            column = 0;
            line = 0;
            id = null;
            name = null;
            name = null;
            description = null;
            classPath = new LinkedHashMap<>();
            sourcePath = new ArrayList<>();
            docPath = new ArrayList<>();
            exportPath = new ArrayList<>();
            dependencies = new ArrayList<>();
        }

        @Override
        public void startElement(String uri, String localName, String element, Attributes attributes)
                throws SAXException {

            // The locator is present only if the parser supplied one. Without it, line and column
            // stay at zero and at() reports those values.
            if (locator != null) {
                line = locator.getLineNumber();
                column = locator.getColumnNumber();
            }

            switch (element) {
                case "JLibraryNode":
                    throw new LegacyFormatException();
                case "library":
                    id = required(attributes, "id", "library");
                    name = required(attributes, "name", "library");
                    // Boolean.parseBoolean gives false for a missing attribute and ignores case,
                    // so deployed="TRUE" reads as true.
                    deployed = Boolean.parseBoolean(optional(attributes, "deployed"));
                    locked = Boolean.parseBoolean(optional(attributes, "locked"));
                    break;
                case "description":
                    characters = new StringBuilder();
                    break;
                case "dependency":
                    reexport = Boolean.parseBoolean(optional(attributes, "reexport"));
                    characters = new StringBuilder();
                    break;
                case "classpath":
                    // classPathExport is reset for every classpath so the previous element's value
                    // does not carry over. The value is upper-cased to match an enum constant, so
                    // "embedded" becomes EMBEDDED. An unknown value records an error and leaves
                    // the export null.
                    String text = optional(attributes, "export");
                    classPathExport = null;

                    if (text != null) {
                        try {
                            classPathExport = Export.valueOf(text.toUpperCase());
                        } catch (IllegalArgumentException e) {
                            error("<classpath> export attribute value \"" + text + "\" must be \"none\", \"embedded\", \"library\", or \"all\"");
                        }
                    }
                    characters = new StringBuilder();
                    break;
                case "sourcepath":
                case "srcpath":
                    characters = new StringBuilder();
                    break;
                case "docpath":
                    characters = new StringBuilder();
                    break;
                case "export-specification":
                    characters = new StringBuilder();
                    break;
                // An unknown element is recorded here. When that element ends, endElement throws,
                // which stops the parse.
                default:
                    error("unexpected element name " + element + at());
                    break;
            }
        }

        @Override
        public void characters(char[] chars, int start, int length) throws SAXException {
            // Text outside a collecting element, such as whitespace between elements, is dropped
            // because the buffer is null there.
            if (chars == null || characters == null) {
                return;
            }
            // SAX may split one text node into several calls, so the chunks are appended rather
            // than replaced.
            characters.append(chars, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String element) throws SAXException {

            if (locator != null) {
                line = locator.getLineNumber();
                column = locator.getColumnNumber();
            }

            switch (element) {
                case "library":
                    break;
                case "dependency":
                    // The dependency id is the element's raw text, surrounding whitespace
                    // included.
                    dependencies.add(new Dependency(characters.toString(), reexport));
                    characters = null;
                    break;
                case "description":
                    description = characters.toString();
                    characters = null;
                    break;
                case "classpath":
                    // The text is a comma-separated list, and each URL gets this element's export
                    // kind. If a URL appears again, its export value is replaced but it keeps its
                    // first position in the map.
                    for (URL url : toUrls(characters, contextUrl)) {
                        classPath.put(URLKey.getInstance(url), classPathExport);
                    }
                    characters = null;
                    break;
                case "sourcepath":
                case "srcpath":
                    // srcpath is accepted as another name for sourcepath and goes into the same
                    // list.
                    sourcePath.addAll(toUrls(characters, contextUrl));
                    characters = null;
                    break;
                case "docpath":
                    docPath.addAll(toUrls(characters, contextUrl));
                    characters = null;
                    break;
                case "export-specification":
                    exportPath.addAll(toUrls(characters, contextUrl));
                    characters = null;
                    break;
                default:
                    throw new SAXException("unexpected element name " + element);
            }
        }

        /**
         * Returns the trimmed attribute value, or null when the attribute is absent.
         */
        private String optional(Attributes attributes, String name) {
            String text = attributes.getValue(name);

            if (text != null) {
                text = text.trim();
            }

            return text;
        }

        /**
         * Returns null after recording an error when the attribute is missing or blank. Parsing
         * goes on, so the library can end up with a null id or name.
         */
        private String required(Attributes attributes, String name, String element) {
            String text = attributes.getValue(name);

            if (text != null) {
                text = text.trim();

                if (text.isEmpty()) {
                    error("<" + element + "> requires non-empty" + name + " attribute value");
                    text = null;
                }
            } else {
                error("<" + element + "> requires " + name + " attribute");
            }

            return text;
        }

        /**
         * "Warning: " and "Error:   " are the same width, so the messages in the issues list line
         * up.
         */
        private void warning(String message) {
            validationIssues.add("Warning: " + message + at());
        }

        private void error(String message) {
            validationIssues.add("Error:   " + message + at());
        }

        @Override
        public void warning(SAXParseException e) {
            // Parser-reported issues, such as schema violations, take their line from the
            // exception instead of the position the handler recorded.
            validationIssues.add("Warning: " + e.getMessage() + " (" + fileName + ":" + e.getLineNumber());
        }

        @Override
        public void error(SAXParseException e) {
            validationIssues.add("Error:   " + e.getMessage() + " (" + fileName + ":" + e.getLineNumber());
        }

        @Override
        public void setDocumentLocator(Locator value) {
            // The parser calls this before the element events, so startElement and endElement can
            // read the current position.
            locator = value;
        }
        private Locator locator;
        private int line;
        private int column;

        protected String at() {
            return " ( " + fileName + ", line " + line + ", column " + column + ')';
        }

        /**
         * Marks an exception whose message already ends with the location, so create does not
         * append it again.
         */
        private static class LocatorSAXException extends SAXException {
            public LocatorSAXException(String message, Exception e) {
                super(message, e);
            }
        }

        /**
         * Writes the given library to file.
         */
        public void write(ExportLibrary library, File file, String encoding) throws IOException {

            // Paths are written relative to the target file's directory, which create later uses
            // as its context URL when reading the file back.
            URL contextUrl = URLFactory.newFileURL(file.getParentFile());

            // The file is created or truncated. An unsupported encoding name fails here with an
            // IOException before anything is written.
            try (PrintWriter writer = new PrintWriter(file, encoding)) {

                // The declaration names the same encoding as the writer, so a reader decodes the
                // bytes the way they were written.
                writer.print("<?xml version=\"1.0\" encoding=\"" + encoding + "\" ?>");

                newLine(0, writer);

                writer.print("<library");
                writeAttribute("id", library.getId(), writer);
                writeAttribute("name", library.getName(), writer);
                writeAttribute("deployed", library.isDeployed(), writer);
                writeAttribute("locked", library.isLocked(), writer);
                writeAttribute("xmlns", "http://xmlns.oracle.com/jdeveloper/1013/manifest-libraries", writer);
                writer.print(">");

                newLine(1, writer);

                String description = library.getDescription();

                // A null or empty description is written as an empty element. Reading that back
                // gives "", not null.
                if (description == null || description.isEmpty()) {
                    writer.print("<description/>");
                } else {
                    writer.print("<description>");
                    writer.print(escape(library.getDescription()));
                    writer.print("</description>");
                }

                List<URL> exportSpecifications = new ArrayList<>();

                // The export attribute comes from the model's id. An Export id other than NONE is
                // written in lower case, so EMBEDDED becomes "embedded". A URL id is written as
                // "library", and its URL is kept for the export-specification elements. A null
                // model or NONE writes no attribute, which reads back as none.
                for (Map.Entry<URLKey, ExportModel<?>> entry : library.getClassPath().entrySet()) {
                    newLine(1, writer);
                    writer.print("<classpath");

                    ExportModel<?> model = entry.getValue();

                    if (model != null) {
                        if (model.getId() instanceof Export) {
                            if (Export.NONE != model.getId()) {
                                writeAttribute("export", String.valueOf(model.getId()).toLowerCase(), writer);
                            }
                        } else if (model.getId() instanceof URL) {
                            writeAttribute("export", String.valueOf(Export.LIBRARY).toLowerCase(), writer);
                            exportSpecifications.add((URL) model.getId());
                        }
                    }

                    writer.print(">");
                    // Written with toPath, which toUrls turns back into the same kind of URL when
                    // the file is read.
                    writer.print(toPath(entry.getKey().toURL(), contextUrl));
                    writer.print("</classpath>");
                }

                for (URL url : library.getSourcePath()) {
                    newLine(1, writer);
                    writer.print("<sourcepath>");
                    writer.print(toPath(url, contextUrl));
                    writer.print("</sourcepath>");
                }

                for (URL url : library.getDocPath()) {
                    newLine(1, writer);
                    writer.print("<docpath>");
                    writer.print(toPath(url, contextUrl));
                    writer.print("</docpath>");
                }

                for (Dependency dependency : library.getDependencies()) {
                    newLine(1, writer);
                    writer.print("<dependency");
                    // reexport is written only when true, because a missing attribute reads back
                    // as false.
                    if (dependency.isReexported()) {
                        writeAttribute("reexport", dependency.isReexported(), writer);
                    }
                    writer.print('>');
                    writer.print(dependency.getId());
                    writer.print("</dependency>");
                }

                // Export specifications come after all other elements. A URL is added once for
                // each entry that used it, but only the first one is used when the file is read.
                for (URL url : exportSpecifications) {
                    newLine(1, writer);
                    writer.print("<export-specification>");
                    writer.print(toPath(url, contextUrl));
                    writer.print("</export-specification>");
                }

                newLine(0, writer);
                writer.print("</library>");
                newLine(0, writer);
            }
        }

        /**
         * String.valueOf turns booleans into "true" or "false". The value is escaped because it
         * sits inside double quotes.
         */
        private static void writeAttribute(String name, Object value, PrintWriter writer) {
            writer.print(' ');
            writer.print(name);
            writer.print("=\"");
            writer.print(escape(String.valueOf(value)));
            writer.print('"');
        }

        /**
         * Characters are handled one at a time, so an ampersand produced by an earlier replacement
         * is not escaped again. For example, a<b becomes a&lt;b.
         */
        private static String escape(String text) {
            StringBuilder builder = new StringBuilder(text.length());
            for (char c : text.toCharArray()) {
                switch (c) {
                    case '&': builder.append("&amp;"); break;
                    case '<': builder.append("&lt;"); break;
                    case '>': builder.append("&gt;"); break;
                    case '"': builder.append("&quot;"); break;
                    default: builder.append(c); break;
                }
            }
            return builder.toString();
        }

        /**
         * Starts a new line and indents two spaces per level. Depth 0 gives a bare line break.
         */
        private static void newLine(int depth, PrintWriter writer) {
            writer.println();
            for (int i = 0; i < depth; i++) {
                writer.print("  ");
            }
        }

        /**
         * Does the reverse of toUrl. Both branches of the file case return, so control never falls
         * into the archive cases. A URL with an authority, or with an unknown protocol, is written
         * in external form.
         */
        protected String toPath(URL url, URL contextUrl) {

            switch (url.getProtocol()) {
                case "file":

                    if (url.getAuthority() != null && !url.getAuthority().isEmpty()) {
                        return url.toExternalForm();
                    } else {

                        // A local file URL becomes a spec relative to the context directory, with
                        // any query and fragment added back.
                        String path = URLFileSystem.toRelativeSpec(URLFactory.newFileURL(url.getPath()), contextUrl);

                        if (url.getQuery() == null && url.getRef() == null) {
                            return path;
                        } else {

                            StringBuilder builder = new StringBuilder(path);

                            if (url.getQuery() != null) {
                                builder.append('?').append(url.getQuery());
                            }
                            if (url.getRef() != null) {
                                builder.append("#").append(url.getRef());
                            }

                            return builder.toString();
                        }

                    }

                case "jar":
                case "zip":
                case "ear":
                case "war":

                    if (url.getAuthority() != null && !url.getAuthority().isEmpty()) {
                        return url.toExternalForm();
                    } else {

                        // The nested path must be a file URL with a "!/" separator. Otherwise the
                        // full external form is written.
                        String path = url.getPath();

                        if (!path.startsWith("file:")) {
                            return url.toExternalForm();
                        }

                        path = path.substring("file:".length());

                        int entryIndex = path.indexOf("!/");

                        if (entryIndex < 0) {
                            return url.toExternalForm();
                        }

                        String filePath = path.substring(0, entryIndex);
                        String entryPath = path.substring(entryIndex + 2);

                        filePath = URLFileSystem.toRelativeSpec(URLFactory.newFileURL(filePath), contextUrl);

                        int dot = filePath.lastIndexOf('.');

                        // A whole-archive URL such as jar:file:/p/lib/a.jar!/ with context
                        // file:/p/lib/ is written as the bare relative spec for a.jar. toUrl turns
                        // that back into a jar URL with an empty entry because of the .jar suffix.
                        if (entryPath.isEmpty() && dot >= 0 && ARCHIVE_SUFFIXES.contains(filePath.substring(dot))
                                && url.getQuery() == null && url.getRef() == null) {
                            return filePath;
                        }

                        StringBuilder builder = new StringBuilder(filePath);

                        builder.append("!/").append(entryPath);

                        if (url.getQuery() != null) {
                            builder.append('?').append(url.getQuery());
                        }
                        if (url.getRef() != null) {
                            builder.append("#").append(url.getRef());
                        }

                        return builder.toString();
                    }
                default:
                    return url.toExternalForm();
            }
        }

        /**
         * Splits on commas and drops blank items, since toUrl returns null for those. For example,
         * "a.jar, ,b" gives two URLs. A path that contains a comma cannot be expressed in this
         * format.
         */
        protected List<? extends URL> toUrls(StringBuilder text, URL contextUrl) {

            List<URL> list = new ArrayList<>();

            int start = 0;
            int end;

            while (true) {
                end = text.indexOf(",", start);

                if (end < 0) {
                    URL url = toUrl(text.substring(start), contextUrl);
                    if (url != null) {
                        list.add(url);
                    }
                    break;
                } else {
                    URL url = toUrl(text.substring(start, end), contextUrl);
                    if (url != null) {
                        list.add(url);
                    }
                    start = end + 1;
                }
            }

            return list;
        }

        /**
         * Turns one path item into a URL. Relative paths resolve against contextUrl, and archive
         * files become jar URLs.
         */
        protected URL toUrl(String text, URL contextUrl) {

            text = text.trim();

            if (text.isEmpty()) {
                return null;
            }

            String path = text;
            String scheme = "";

            // A scheme is a run of letters, digits, '.', '+' or '-' ending in ':' after at least
            // two characters. Any other character, such as '/', means there is no scheme, so
            // "/opt/a:b" has none.
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                if (c == ':') {
                    if (i < 2) {
                        // A single letter before ':' is a drive letter, not a scheme.
                        break;
                    }
                    scheme = path.substring(0, i);
                    path = path.substring(i + 1);
                    break;
                } else if (!(Character.isLetterOrDigit(c) || c == '.' || c == '+' || c == '-')) {
                    break;
                }
            }

            String authority = "";

            // Takes the text after "//" up to the next '/', '?' or '#'. For example,
            // "//host/share/x" gives the authority "host". Text that ends before any of those also
            // counts as having an authority.
            if (path.startsWith("//")) {
                for (int i = 2; i <= path.length(); i++) {
                    if (i == path.length()) {
                        authority = path;
                        path = "";
                        break;
                    }

                    char c = path.charAt(i);

                    if (c == '/' || c == '?' || c == '#') {
                        authority = path.substring(2, i);
                        path = path.substring(i);
                        break;
                    }
                }
            }

            // Text with an authority is handed to URLFactory.newURL as written, with no relative
            // resolution.
            if (!authority.isEmpty()) {
                return URLFactory.newURL(text);
            }

            switch (scheme) {
                case "file":
                case "":

                    // A "!/" separates an archive file from an entry inside it.
                    int entryIndex = path.indexOf("!/");
                    String filePath;
                    String entryPath;

                    if (entryIndex >= 0) {
                        filePath = path.substring(0, entryIndex);
                        entryPath = path.substring(entryIndex + 2);
                    } else {

                        filePath = path;

                        entryPath = null;

                        // Without "!/", a name ending in a listed suffix means the whole archive,
                        // so "lib/a.jar" becomes a jar URL with an empty entry while "classes"
                        // stays a file URL. The suffix match is case-sensitive, so ".JAR" is
                        // treated as a plain file.
                        int dot = filePath.lastIndexOf('.');
                        if (dot >= 0 && ARCHIVE_SUFFIXES.contains(filePath.substring(dot))) {
                            entryPath = "";
                        }
                    }

                    URL fileUrl = resolve(filePath, contextUrl);

                    return (entryPath == null) ? fileUrl : URLFactory.newJarURL(fileUrl, entryPath);

                case "jar":
                case "zip":
                case "ear":
                case "war":

                    // For an archive scheme, a missing "!/" means the whole archive, so the entry
                    // is empty.
                    entryIndex = path.indexOf("!/");

                    if (entryIndex >= 0) {
                        filePath = path.substring(0, entryIndex);
                        entryPath = path.substring(entryIndex + 2);
                    } else {
                        filePath = path;
                        entryPath = "";
                    }

                    return URLFactory.newJarURL(resolve(filePath, contextUrl), entryPath);

                // Any other scheme, such as http, is passed to URLFactory.newURL unchanged.
                default:
                    return URLFactory.newURL(text);
            }
        }

        /**
         * The same suffix list is used when reading, to recognise archives, and when writing, to
         * decide on the bare-path form.
         */
        private static final List<String> ARCHIVE_SUFFIXES = Arrays.asList(".jar", ".war", ".ear", ".zip");
        private static final List<String> FILE_AND_ARCHIVE_PROTOCOLS = Arrays.asList("file", "jar", "war", "ear", "zip");

        /**
         * Absolute paths become file URLs directly. Other paths are resolved against contextUrl,
         * the library file's directory.
         */
        private URL resolve(String path, URL contextUrl) {

            URL fileUrl;

            if (isAbsolute(path)) {
                fileUrl = URLFactory.newFileURL(path);
            } else {
                fileUrl = URLFactory.newURL(contextUrl, path);
            }

            return fileUrl;
        }

        protected boolean isAbsolute(String path) {
            // A path is absolute if it starts with '/' or has a drive letter, so "C:\lib" is
            // absolute and "lib/a.jar" is not.
            return path.startsWith("/") || (path.length() >= 2 && path.charAt(1) == ':');
        }
    }
}
