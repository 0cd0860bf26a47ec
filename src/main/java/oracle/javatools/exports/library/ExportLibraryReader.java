/*
 * Reads an XML library manifest with SAX and builds a FileExportLibrary from it. Each public read
 * method records the document's URL, origin, resolution context, macros and log through
 * beginExtension, opens a stream and hands it to the private read, which creates or reuses a
 * parser and passes this object in as the handler. The startElement, characters and endElement
 * callbacks collect attribute values and element text into instance fields, and the closing
 * library element turns those fields into the finished library. The toUrls and toUrl helpers
 * expand macro references and resolve each path against the context URL, wrapping archive paths in
 * jar URLs. All parse state lives in instance fields, so one instance reads only one document at a
 * time.
 */
package oracle.javatools.exports.library;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.ide.net.JarUtil;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.exports.comment.RemediationCommentsReader;
import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.message.Tag;
import oracle.javatools.exports.specification.ExportLinkage;
import oracle.javatools.exports.specification.ExportSpecificationReader;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The {@code ExportLibraryReader} reads an export library definition.
 *
 */
public class ExportLibraryReader extends DefaultHandler {

    /**
     * Constructs a new export library reader.
     */
    public ExportLibraryReader() {
        // Uses fresh helper readers, with schema validation and quiet mode both off.
        this(new ExportSpecificationReader(), new RemediationCommentsReader(), false, false);
    }

    /**
     * Constructs a new export library reader.
     * 
     * @param exportSpecificationReader the export specification reader
     * @param remediationCommentsReader the remediation comments reader
     * @param schemaValidating {@code true} if the manifest library file should be
     *        validated by the associated XML schema and {@code false} if not
     * @param quiet the quiet setting of this reader
     */
    public ExportLibraryReader(ExportSpecificationReader exportSpecificationReader, 
            RemediationCommentsReader remediationCommentsReader, boolean schemaValidating, boolean quiet) {
        this.exportSpecificationReader = exportSpecificationReader;
        this.remediationCommentsReader = remediationCommentsReader;
        this.schemaValidating = schemaValidating;
        this.quiet = quiet;
    }
    
    /**
     * Returns the export specification reader.
     * 
     * @return the export specification reader
     */
    public ExportSpecificationReader getExportSpecificationReader() {
        return exportSpecificationReader;
    }
    
    /**
     * Sets the export specification reader.
     * 
     * @param exportSpecificationReader the export specification reader
     */
    public void setExportSpecificationReader(ExportSpecificationReader exportSpecificationReader) {
        this.exportSpecificationReader = exportSpecificationReader;
    }
    
    /**
     * Returns the remediation comments reader.
     * 
     * @return the remediation comments reader
     */
    public RemediationCommentsReader getRemediationCommentsReader() {
        return remediationCommentsReader;
    }
    
    /**
     * Sets the remediation comments reader.
     * 
     * @param remediationCommentsReader the remediation comments reader
     */
    public void setRemediationCommentsReader(RemediationCommentsReader remediationCommentsReader) {
        this.remediationCommentsReader = remediationCommentsReader;
    }
    
    /**
     * Returns {@code true} if the manifest library file is to be validated by the
     * associated XML schema and {@code false} if not.
     * 
     * @return {@code true} if the manifest library file is to be validated by the
     *        associated XML schema and {@code false} if not
     */
    public boolean isSchemaValidating() {
        return schemaValidating;
    }
    
    /**
     * Sets whether manifest library files are to be validated by the associated XML
     * schema.
     * 
     * @param schemaValidating {@code true} if the manifest library file is to be
     *        validated by the associated XML schema and {@code false} if not
     */
    public void setSchemaValidating(boolean schemaValidating) {
    	// The cached parser was built for the old setting, so it is cleared only when the setting
    	// changes; read then rebuilds a parser that matches the new setting.
    	if (schemaValidating != this.schemaValidating) {
        	this.schemaValidating = schemaValidating;
        	this.parser = null;
    	}
    }
    
    /**
     * Returns the quiet setting of this reader.
     * 
     * @return the quiet setting of this reader
     */
    public boolean isQuiet() {
		return quiet;
	}

	/**
	 * Sets the quiet setting of this reader.
	 * 
	 * @param quiet the quiet setting of this reader
	 */
	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	/**
     * The legacy file format exception.
     *
     */
    public static class LegacyFormatException extends SAXException {

        /**
         * Creates a new legacy file format exception.
         */
        public LegacyFormatException() {
            // Thrown as soon as a JLibraryNode element opens, which stops the parse. The private
            // read rethrows it unchanged so callers can tell this case apart from other parse
            // errors.
            super("Legacy file format: use JLibraryNode to read");
        }
        
    }
    
    /**
     * Parses an export library definition file.
     * 
     * @param libraryUrl the export library definition URL
     * @param macros the macro name/value mapping
     * @param log the log
     * @return the export library definition
     * @throws ParserConfigurationException if a configuration error occurs during the creation of a new parser
     * @throws SAXException if any parse errors occur
     * @throws IOException if any I/O errors occur
     */
    public FileExportLibrary read(URL libraryUrl, Map<String,String> macros, Log log) throws ParserConfigurationException, SAXException, IOException {
        // For a manifest inside a jar, the origin is the jar file itself and the context is the
        // folder that holds the jar. Relative paths in the manifest therefore resolve next to the
        // archive, not inside it.
        URL originUrl, contextUrl;
        if (JarUtil.isJarURL(libraryUrl)) {
            originUrl = JarUtil.getJarFileURL(libraryUrl);
            contextUrl = URLFileSystem.getParent(originUrl);
        } else {
            originUrl = libraryUrl;
            contextUrl = URLFileSystem.getParent(libraryUrl);
        }
        // Must run before the stream is parsed, because the handler callbacks read the URLs,
        // macros and log that it stores. No extension id or completion handler is used on this
        // path.
        beginExtension(libraryUrl, originUrl, contextUrl, null, macros, null, log);
        try (InputStream inputStream = URLFileSystem.openInputStream(libraryUrl)) {
            return read(inputStream);
        }
    }
    
    /**
     * Parses an export library definition file.
     * 
     * @param libraryPath the export library definition path
     * @param macros the macro name/value mapping
     * @param log the log
     * @return the export library definition
     * @throws ParserConfigurationException if a configuration error occurs during the creation of a new parser
     * @throws SAXException if any parse errors occur
     * @throws IOException if any I/O errors occur
     */
    public FileExportLibrary read(Path libraryPath, Map<String,String> macros, Log log) throws ParserConfigurationException, SAXException, IOException {
        // Relative entries resolve against the folder of the absolute path, so a path given
        // relative to the working directory still gets a parent.
        beginExtension(libraryPath, libraryPath.toAbsolutePath().getParent(), null, macros, null, log);
        try (InputStream inputStream = Files.newInputStream(libraryPath)) {
            return read(inputStream);
        }
    }

    /**
     * Begins an extension.
     * 
     * @param libraryPath the export library definition path
     * @param contextPath the path against which relative paths are resolved
     * @param extensionId the extension identifier
     * @param macros the macro name/value mapping
     * @param libraryCompletionHandler the (possibly null) library completion handler
     * @param log the log
     */
    public void beginExtension(Path libraryPath, Path contextPath, String extensionId, Map<String,String> macros, 
                               Consumer<FileExportLibrary> libraryCompletionHandler, Log log) {
        // Converts the paths to URLs and delegates to the URL form. A caller that drives its own
        // parse with this handler must call this first, since every callback reads the state it
        // sets.
        URL libraryUrl = Paths.toUrl(libraryPath);
        URL originUrl = Paths.toUrl(Paths.getDefaultPath(libraryPath));
        URL contextUrl = Paths.toUrl(contextPath);
        beginExtension(libraryUrl, originUrl, contextUrl, extensionId, macros, libraryCompletionHandler, log);
    }

    private void beginExtension(URL libraryUrl, URL originUrl, URL contextUrl, String extensionId, 
                                Map<String,String> macros, Consumer<FileExportLibrary> libraryCompletionHandler, Log log) {
        this.libraryUrl = libraryUrl;
        this.originUrl = originUrl;
        this.contextUrl = contextUrl;
        this.macros = macros;
        // Every message logged during this parse is tagged with the library URL as its scope.
        this.log = log.child(new Tag("scope", libraryUrl));
        this.extensionId = extensionId;
        this.libraryCompletionHandler = libraryCompletionHandler;
    }
    
    /**
     * Builds the parser on first use, or after setSchemaValidating cleared it, and reuses it on
     * later calls.
     */
    private FileExportLibrary read(InputStream inputStream) throws SAXException, ParserConfigurationException, IOException {
        if (parser == null) {
            if (schemaValidating) {
                InputStream libraryStream = ExportLibraryReader.class.getResourceAsStream("manifest-library.xsd");
                Source librarySource = new StreamSource(libraryStream);
                // The schema is loaded from a resource next to this class and attached to the
                // factory. DTD validation stays off, so only the schema checks the document, and
                // schema problems reach the warning and error callbacks below.
                SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                Schema schema = schemaFactory.newSchema(librarySource);
                // Asks for a specific factory implementation, loaded through the system class
                // loader, rather than the default lookup used in the non-validating branch.
                SAXParserFactory parserFactory = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", 
                                                                              ClassLoader.getSystemClassLoader());
                parserFactory.setNamespaceAware(true);
                parserFactory.setValidating(false);
                parserFactory.setSchema(schema);
                disableExternalEntities(parserFactory);
                parser = parserFactory.newSAXParser();
            } else {
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                disableExternalEntities(parserFactory);
                parser = parserFactory.newSAXParser();
            }
        }
        // Cleared before each parse so a document without a library element is detected below and
        // not answered with the result of an earlier read.
        library = null;
        try {
            parser.parse(new BufferedInputStream(inputStream), this);
        } catch (LegacyFormatException | LocatorSAXException | NoSuchFileException exception) {
            throw exception;
        } catch (SAXException exception) {
            // Other SAX failures are rethrown with the file path plus the line and column of the
            // last element seen, which at() supplies.
            throw new LocatorSAXException(exception.getMessage() + at(), exception);
        } catch (IOException exception) {
            throw new IOException(exception.getMessage() + at(), exception);
        }
        // Only the last completed library element is returned. Earlier ones in the same document
        // reach the caller only through the completion handler.
        if (library == null) {
            throw new LocatorSAXException("no <library> element" + at(), null);
        }
        return library;
    }
    
    // Keeps the parser from fetching external entities and DTDs.
    private static void disableExternalEntities(SAXParserFactory parserFactory) throws ParserConfigurationException {
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        // Each feature is set on its own, and a parser that rejects one is simply left as it is,
        // so factories that support only some of these features still work.
        for (String feature : features) {
            try {
                parserFactory.setFeature(feature, false);
            } catch (SAXNotRecognizedException | SAXNotSupportedException exception) {
                // The parser does not offer this feature.
            }
        }
    }
    
    @Override
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes) throws SAXException {
        // Records the position of each element so log messages and at() can point to it. The
        // locator stays null if the parser never supplies one, and then the last values are kept.
        if (locator != null) {
            line = locator.getLineNumber();
            column = locator.getColumnNumber();
        }
        switch (qualifiedName) {
        case "JLibraryNode":
            throw new LegacyFormatException();
        case "library":
            // A missing or blank name is logged by required and leaves name null, but parsing goes
            // on.
            id = optional(attributes, "id");
            name = required(attributes, "name", "library");
            // This one placeholder library name is swapped for a fixed display name before any
            // macro expansion takes place.
            if ("${COHERENCE_RUNTIME_LIB_NAME}".equals(name)) {
                name = "Coherence Runtime";
            }
            description = null;
            // Starts an empty flag set for each library element. Only the exact text "true",
            // ignoring case, sets a flag, and a missing attribute parses as false.
            flags = EnumSet.noneOf(FileExportLibrary.LibraryFlag.class);
            if (Boolean.parseBoolean(optional(attributes, "deployed"))) {
                flags.add(FileExportLibrary.LibraryFlag.DEPLOYED);
            }
            if (Boolean.parseBoolean(optional(attributes, "locked"))) {
                flags.add(FileExportLibrary.LibraryFlag.LOCKED);
            }
            // Collections that are still empty are reused. Only collections that were filled are
            // replaced, because a finished library may already hold them.
            if (!classPath.isEmpty()) {
                classPath = new LinkedHashMap<>();
            }
            if (!exportSpecificationPaths.isEmpty()) {
                exportSpecificationPaths = new HashMap<>();
            }
            if (!remediationCommentPaths.isEmpty()) {
                remediationCommentPaths = new ArrayList<>();
            }
            if (!dependencies.isEmpty()) {
                dependencies = new ArrayList<>();
            }
            if (!sourcePath.isEmpty()) {
                sourcePath = new ArrayList<>();
            }
            if (!docPath.isEmpty()) {
                docPath = new ArrayList<>();
            }
            break;
        case "description":
            // Opening a builder is what enables text collection in characters. Elements that do
            // not open one have their text ignored.
            characters = new StringBuilder();
            break;
        case "dependency":
            // The flag is read when the dependency opens and applied when it closes, together with
            // the collected text.
            reexport = Boolean.parseBoolean(optional(attributes, "reexport"));
            characters = new StringBuilder();
            break;
        case "classpath":
            String exportText = optional(attributes, "export"); // $NON-NLS-1$
            if (exportText != null) {
                // The export value is matched without regard to case. An unknown value is logged,
                // and classPathType keeps its previous value, which is null after the previous
                // classpath closes or at the start.
                switch (exportText.toLowerCase()) {
                case "none":
                    classPathType = ExportLinkage.NONE;
                    break;
                case "embedded":
                    classPathType = ExportLinkage.EMBEDDED;
                    break;
                case "library":
                    classPathType = ExportLinkage.LIBRARY;
                    break;
                case "all":
                    classPathType = ExportLinkage.ALL;
                    break;
                default:
                    log.error("library-export-attribute",
                              "<classpath> export attribute value \"%s\" must be \"none\", \"embedded\", \"library\", or \"all\" (%s:%d)",
                              exportText, libraryUrl, line);
                    break;
                }
            } else {
                // A missing export attribute stores ExportLinkage.NULL, which is different from
                // the Java null that an unknown value leaves behind.
                classPathType = ExportLinkage.NULL;
            }
            String manifestExport = optional(attributes, "manifest-export");
            if (manifestExport == null) {
                // Fall back to the older "manifest" attribute name.
                manifestExport = optional(attributes, "manifest");
            }
            // The newer manifest-export name takes precedence, and the older manifest name is read
            // only when manifest-export is absent.
            classPathManifestExport = Boolean.parseBoolean(manifestExport);
            classPathKey = optional(attributes, "key");
            if (classPathKey == null) {
                // A missing key is stored as an empty string, so duplicate checks and later
                // grouping never see null.
                classPathKey = "";
            }
            characters = new StringBuilder();
            break;
        case "export-specification":
            exportPathKey = optional(attributes, "key");
            // Specifications without a key are grouped under the empty-string key in
            // exportSpecificationPaths.
            if (exportPathKey == null) {
                exportPathKey = "";
            }
            characters = new StringBuilder();
            break;
        case "remediation-comments":
            characters = new StringBuilder();
            break;
        // The sourcepath and srcpath names collect into the same source path list.
        case "sourcepath": // $FALL-THROUGH$
        case "srcpath": // $FALL-THROUGH$
        case "docpath":
            characters = new StringBuilder();
            break;
        default:
            // Unknown elements are logged and otherwise ignored. Their text is not collected
            // unless a builder is already open from an enclosing element.
            log.error("library-unexpected-element", "unexpected element name %s (%s:%d)",
                      qualifiedName, libraryUrl, line);
            break;
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one element's text in several calls, so each piece is appended rather
        // than assigned.
        if (ch != null) {
            if (characters != null) {
                characters.append(ch, start, length);
            }
        }
    }
    
    @Override
    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
        // Updates the position at element end too, so duplicate and macro warnings raised while
        // closing an element refer to its end.
        if (locator != null) {
            line = locator.getLineNumber();
            column = locator.getColumnNumber();
        }
        switch (qualifiedName) {
        case "library":
            // Only the class path is copied, into a list of its keys in document order. The other
            // non-empty collections are handed over as they are, and empty ones become shared
            // immutable empties.
            library = new FileExportLibrary(originUrl,
                                            extensionId, 
                                            name, 
                                            id, 
                                            description, 
                                            flags,
                                            classPath.isEmpty() ? Collections.emptyList() : new ArrayList<>(classPath.keySet()),
                                            exportSpecificationPaths.isEmpty() ? Collections.emptyMap() : exportSpecificationPaths,
                                            remediationCommentPaths.isEmpty() ? Collections.emptyList() : remediationCommentPaths,
                                            dependencies.isEmpty() ? Collections.emptyList() : dependencies,
                                            sourcePath.isEmpty() ? Collections.emptyList() : sourcePath,
                                            docPath.isEmpty() ? Collections.emptyList() : docPath,
                                            null,
                                            null,
                                            null);
            // The handler runs once for each closing library element, so a document with several
            // libraries reports every one of them.
            if (libraryCompletionHandler != null) {
                libraryCompletionHandler.accept(library);
            }
            // Replacing the collections that were handed over keeps a following library element in
            // the same document from changing the library built here.
            if (!classPath.isEmpty()) {
                classPath = new LinkedHashMap<>();
            }
            if (!exportSpecificationPaths.isEmpty()) {
                exportSpecificationPaths = new HashMap<>();
            }
            if (!remediationCommentPaths.isEmpty()) {
                remediationCommentPaths = new ArrayList<>();
            }
            if (!dependencies.isEmpty()) {
                dependencies = new ArrayList<>();
            }
            if (!sourcePath.isEmpty()) {
                sourcePath = new ArrayList<>();
            }
            if (!docPath.isEmpty()) {
                docPath = new ArrayList<>();
            }
            break;
        case "description":
            description = characters.toString();
            characters = null;
            break;
        case "dependency":
            // The whole text is used as the dependency name without trimming.
            dependencies.add(new LibraryDependency(characters.toString(), reexport));
            characters = null;
            break;
        case "classpath":
            // One classpath element may list several comma-separated entries, and each of them
            // shares the element's export, key and manifest-export settings.
            for (URL url : toUrls(characters, contextUrl)) {
                ClassPathEntry entry = new ClassPathEntry(url, classPathType, classPathKey, classPathManifestExport, line);
                // The map holds the first entry it treats as equal. A later equal entry is never
                // stored, and is only reported at the level its difference calls for.
                ClassPathEntry predecessor = classPath.putIfAbsent(entry, entry);
                if (predecessor != null) {
                    // A null classPathType, left by an unknown export value, skips the linkage
                    // comparison, so only the key decides whether the two entries conflict.
                    if ((classPathType != null && classPathType != predecessor.getExportLinkage()) ||
                        !Objects.equals(classPathKey, predecessor.getLibraryLinkageKey())) {
                        log.error("library-duplicate-classpath", 
                                  "duplicate classpath entry with conflicting export values %s ignored (%s:%d)",
                                  URLFileSystem.getPlatformPathName(url), libraryUrl, line);
                    } else if (classPathManifestExport != predecessor.isManifestExport()) {
                        log.error("library-duplicate-classpath", 
                                  "duplicate classpath entry with conflicting manifest-export value %s ignored (%s:%d)",
                                  URLFileSystem.getPlatformPathName(url), libraryUrl, line);
                    } else {
                        log.warning("library-duplicate-classpath", "duplicate classpath entry %s ignored (%s:%d)",
                                    URLFileSystem.getPlatformPathName(url), libraryUrl, line);
                    }
                }
            }
            // Resets the per-element settings so the next classpath element starts from its own
            // attributes.
            classPathType = null;
            classPathKey = null;
            classPathManifestExport = false;
            characters = null;
            break;
        case "sourcepath": // $FALL-THROUGH$
        case "srcpath":
            sourcePath.addAll(toUrls(characters, contextUrl));
            characters = null;
            break;
        case "docpath":
            docPath.addAll(toUrls(characters, contextUrl));
            characters = null;
            break;
        case "export-specification":
            // Unlike classpath, this text is a single path. Commas are not split, and the text is
            // trimmed before it is resolved.
            URL exportPathUrl = toUrl(characters.toString().trim(), contextUrl);
            // Creates the list for a key the first time that key appears, then adds each further
            // URL for the same key in document order.
            exportSpecificationPaths.computeIfAbsent(exportPathKey, v -> new ArrayList<URL>()).add(exportPathUrl);
            characters = null;
            break;
        case "remediation-comments":
            URL remediationUrl = toUrl(characters.toString().trim(), contextUrl);
            remediationCommentPaths.add(remediationUrl);
            characters = null;
            break;
        }
    }
    
    /**
     * Returns the trimmed value, or null when the attribute is absent. A blank value comes back as
     * an empty string.
     */
    private String optional(Attributes attributes, String name) {
        String value = attributes.getValue(name);
        if (value != null) {
            value = value.trim();
        }
        return value;
    }
    
    /**
     * Logs an error and returns null when the attribute is absent or blank, so the caller
     * continues with a null value and the parse is not stopped.
     */
    private String required(Attributes attributes, String name, String element) {
        String value = attributes.getValue(name);
        if (value != null) {
            value = value.trim();
            if (value.isEmpty()) {
                log.error("library-required-value", "<%s> requires non-empty %s attribute value (%s:%d)",
                          element, name, libraryUrl, line);
                value = null;
            }
        } else {
            log.error("library-required-value", "<%s> requires %s attribute (%s:%d)", 
                      element, name, libraryUrl, line);
        }
        return value;
    }
    
    private <E> List<E> empty(List<E> value) {
        return value.isEmpty() ? value : Collections.emptyList();
    }
    
    private <E> Set<E> empty(Set<E> value) {
        return value.isEmpty() ? value : Collections.emptySet();
    }

    private <K,V> Map<K,V> empty(Map<K,V> value) {
        return value.isEmpty() ? value : Collections.emptyMap();
    }

    @Override
    public void warning(SAXParseException exception) {
        log.warning("library-schema-validation-warning", "%s (%s:%d)", 
                    exception.getMessage(), libraryUrl, exception.getLineNumber());
    }
    
    @Override
    public void error(SAXParseException exception) {
        log.error("library-schema-validation-error", "%s (%s:%d)", 
                  exception.getMessage(), libraryUrl, exception.getLineNumber());
    }
    
    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }
    
    protected String at() {
        return " (" + URLFileSystem.getPlatformPathName(libraryUrl) + ", line " + line + ", column " + column + ")";
    }
    
    /**
     * Marks an exception that already carries location text, so read passes it through without
     * adding the location twice.
     */
    private static class LocatorSAXException extends SAXException {
        public LocatorSAXException(String message, Exception e) {
            super(message, e);
        }
    }
    
    /**
     * Splits on every comma and resolves each piece. Blank pieces yield null from toUrl and are
     * dropped, so "a.jar, ,b.jar" gives two URLs and empty text gives an empty list.
     */
    protected List<? extends URL> toUrls(StringBuilder charSequence, URL contextUrl) {
        List<URL> list = new ArrayList<>();
        int start = 0;
        int end;
        while ((end = charSequence.indexOf(",", start)) >= 0) { // $NON-NLS-1$
            URL url = toUrl(charSequence.substring(start, end), contextUrl);
            if (url != null) {
                list.add(url);
            }
            start = end + 1;
        }
        URL url = toUrl(charSequence.substring(start), contextUrl);
        if (url != null) {
            list.add(url);
        }
        return list;
    }
    
    /**
     * Matched against the text from the last dot onward and case-sensitively, so "x.JAR" is not
     * treated as an archive.
     */
    private static final List<String> ARCHIVE_SUFFIXES = Arrays.asList(".jar", ".war", ".ear", ".zip"); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
    
    /**
     * Returns null for blank text. Otherwise it expands macros, splits off a scheme and an
     * authority, and picks between a plain URL, a jar URL and a resolved file URL.
     */
    protected URL toUrl(String string, URL contextUrl) {
        string = string.trim();
        if (string.isEmpty()) {
            return null;
        }
        final String MACRO_BEGIN = "${"; // $NON-NLS-1$
        final int mark = 0;
        int from = string.indexOf(MACRO_BEGIN);
        if (from >= 0) {
            StringBuilder buffer = new StringBuilder();
            int to;
            int mark2 = mark;
            // Copies literal text up to each macro reference and then the macro's value. For
            // example, "${HOME}/lib/a.jar" with HOME mapped to "/opt" becomes "/opt/lib/a.jar".
            do {
                buffer.append(string, mark2, from);
                mark2 = from;
                to = string.indexOf('}', from+MACRO_BEGIN.length());
                // An unclosed "${" ends the expansion, and because mark2 was moved to the
                // reference, the rest of the text is copied literally.
                if (to < 0) {
                    break;
                }
                String macro = string.substring(from+MACRO_BEGIN.length(), to);
                String value = macros.get(macro);
                if (value != null) {
                    buffer.append(value);
                } else {
                    // An undefined macro is logged and its reference is kept in the text
                    // unchanged.
                    log.warning("library-macro-absent", "undefined macro reference ${%s} (%s:%d)", macro, libraryUrl, line);
                    buffer.append("${").append(macro).append("}");
                }
                mark2 = to + 1;
            } while ((from = string.indexOf(MACRO_BEGIN, to+1)) >= 0);
            buffer.append(string, mark2, string.length());
            string = buffer.toString();
        }
        // Parse out a scheme.
        String scheme = "";
        String path = string;
        // Reads a scheme from leading letters, digits, '.', '+' and '-' up to a ':'. Any other
        // character first means there is no scheme, as with the leading '/' of "/opt/lib/a.jar".
        for (int i = mark; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == ':') {
                // With "C:/lib/a.jar" the colon is found at index 1, so the scheme stays empty and
                // the text is treated as a Windows path.
                if (i - mark < 2) {
                    // A single letter before ':' is a drive letter, not a scheme.
                    break;
                }
                scheme = path.substring(mark, i);
                path = path.substring(i+1);
                break;
            } else if (!Character.isLetterOrDigit(c) && c != '.' && c != '+' && c != '-') {
                break;
            }
        }
        // Parse out an authority.
        String authority = "";
        if (path.startsWith("//")) {
            for (int i = 2; i < path.length(); i++) {
                char c = path.charAt(i);
                if (c == '/' || c == '?' || c == '#') {
                    authority = path.substring(2, i);
                    path = path.substring(i);
                    break;
                }
            }
        }
        if (!authority.isEmpty()) {
            // Text with a host part is passed whole to the URL factory, with no resolution against
            // the context.
            return URLFactory.newURL(string);
        }
        switch (scheme) {
        case "jar": // $FALL-THROUGH$
        case "zip": // $FALL-THROUGH$
        case "ear": // $FALL-THROUGH$
        case "war": {
            // Text before "!/" names the archive and text after it names the entry. Without "!/"
            // the entry is the archive root, given as an empty string.
            int index = path.indexOf("!/"); // $NON-NLS-1$
            String archivePath;
            String datumPath;
            if (index >= 0) {
                archivePath = path.substring(0, index);
                datumPath = path.substring(index+2);
            } else {
                archivePath = path;
                datumPath = "";
            }
            return URLFactory.newJarURL(resolve(archivePath, contextUrl), datumPath);
        }
        case "": // $FALL-THROUGH$
        case "file": {
            int index = path.indexOf("!/");
            final String archivePath;
            String datumPath;
            if (index >= 0) {
                archivePath = path.substring(0, index);
                datumPath = path.substring(index+2);
            } else {
                archivePath = path;
                int dot = archivePath.lastIndexOf('.');
                // A plain path becomes a jar URL only when it ends in an archive suffix. For
                // example, "/opt/lib/a.jar" gives a jar URL whose entry path is empty, while
                // "lib/classes" stays a plain resolved URL.
                datumPath = dot >= 0 && ARCHIVE_SUFFIXES.contains(archivePath.substring(dot)) ? "" : null;
            }
            URL resolved = resolve(archivePath, contextUrl);
            return datumPath != null ? URLFactory.newJarURL(resolved, datumPath) : resolved;
        }
        default:
            // Other schemes, such as http, pass through unchanged, with no macro-free rewriting
            // and no resolution.
            return URLFactory.newURL(string);
        }
    }
    
    private URL resolve(String path, URL contextUrl) {
        final URL url;
        // Absolute paths become file URLs directly, and relative paths resolve against the context
        // URL recorded by beginExtension.
        if (isAbsolute(path)) {
            url = URLFactory.newFileURL(path);
        } else {
            url = URLFactory.newURL(contextUrl, path);
        }
        return url;
    }
    
    protected boolean isAbsolute(String string) {
        // Treats a leading '/' or a drive letter followed by ':' as absolute. For example,
        // "C:\lib" is absolute and "lib/a.jar" is relative.
        return string.startsWith("/") || string.length() >= 2 && string.charAt(1) == ':';
    }
    
    /**
     * The URL of the manifest itself, used in log messages and in at().
     */
    private URL libraryUrl;
    /**
     * Recorded as the library's origin. For a manifest inside a jar this is the jar file.
     */
    private URL originUrl;
    /**
     * Base for resolving relative paths.
     */
    private URL contextUrl;
    private Map<String,String> macros;
    /**
     * Supplied by the parser through setDocumentLocator before the element callbacks start.
     */
    private Locator locator;
    /**
     * Position of the last element that opened or closed.
     */
    private int line;
    private int column;
    private String extensionId;
    private String id;
    private String name;
    private EnumSet<FileExportLibrary.LibraryFlag> flags;
    private String description;
    /**
     * Keyed and valued by the same entry so putIfAbsent can return the first equal entry. The
     * linked order keeps entries in document order.
     */
    private Map<ClassPathEntry,ClassPathEntry> classPath = new LinkedHashMap<>();
    /**
     * Settings of the classpath element that is currently open. They are cleared when it closes.
     */
    private ExportLinkage classPathType;
    private String classPathKey;
    private boolean classPathManifestExport;
    private Map<String,List<URL>> exportSpecificationPaths = new HashMap<>();
    private List<URL> remediationCommentPaths = new ArrayList<>();
    private String exportPathKey;
    /**
     * Non-null only while an element whose text is collected is open.
     */
    private StringBuilder characters;
    private List<URL> sourcePath = new ArrayList<>();
    private List<URL> docPath = new ArrayList<>();
    private List<LibraryDependency> dependencies = new ArrayList<>();
    private boolean reexport;
    /**
     * Set when a library element closes, and returned by read.
     */
    private FileExportLibrary library;
    /**
     * Built lazily and reused across reads. It is cleared when the schema setting changes.
     */
    private SAXParser parser;
    private Log log;
    private Consumer<FileExportLibrary> libraryCompletionHandler;
    private ExportSpecificationReader exportSpecificationReader;
    private RemediationCommentsReader remediationCommentsReader;
    private boolean schemaValidating;
    private boolean quiet;
    
}
