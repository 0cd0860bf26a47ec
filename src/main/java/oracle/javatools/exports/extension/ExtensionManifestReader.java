package oracle.javatools.exports.extension;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.library.ExportLibraryReader;
import oracle.javatools.exports.library.FileExportLibrary;
import oracle.javatools.exports.message.Log;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an extension manifest ({@code META-INF/extension.xml} of an extension jar):
 * <pre>
 * &lt;extension id="my.extension"&gt;
 *   &lt;library id="my.library" name="My Library"&gt;
 *     &lt;classpath export="all"&gt;../lib/my-library.jar&lt;/classpath&gt;
 *   &lt;/library&gt;
 *   &lt;alias name="My Old Library" library="My Library"/&gt;
 * &lt;/extension&gt;
 * </pre>
 * Each {@code library} element, with everything inside it, is handed to the
 * {@link ExportLibraryReader}, so it has the form of a {@code *.library} file's root element;
 * relative paths in it resolve against the folder of the extension jar. Each {@code alias}
 * element makes its {@code name} stand for the library name, id or alias given by
 * {@code library}. Other elements outside libraries are ignored. When the library reader
 * validates, the manifest is validated against the library reader's schema, which declares
 * {@code extension} beside {@code library}.
 */
public class ExtensionManifestReader extends DefaultHandler {

    private final ExportLibraryReader libraryReader;
    private SAXParser parser;
    private boolean parserValidating;

    // The state of the scan in progress.
    private Path manifest;
    private Path contextPath;
    private Map<String, String> macros;
    private List<FileExportLibrary> libraries;
    private Map<String, String> aliasToName;
    private Log log;
    private Locator locator;
    /** The depth of the current element within a library element; 0 outside libraries. */
    private int libraryDepth;

    /**
     * Constructs an extension manifest reader.
     *
     * @param libraryReader the reader of library definitions, which also reads the library
     *        elements of manifests
     */
    public ExtensionManifestReader(ExportLibraryReader libraryReader) {
        this.libraryReader = libraryReader;
    }

    /**
     * Returns the reader of library definitions.
     *
     * @return the library reader
     */
    public ExportLibraryReader getLibraryReader() {
        return libraryReader;
    }

    /**
     * Reads an extension manifest, adding the libraries it declares and the aliases it gives.
     *
     * @param manifest the path of the manifest, normally inside the extension jar
     * @param macros the macro name/value mapping for the library paths
     * @param libraries the list to which the declared libraries are added, in document order
     * @param aliasToName the map to which the aliases are added; an alias already there keeps its
     *        library name
     * @param log the log
     * @throws IOException if the manifest cannot be read
     * @throws ParserConfigurationException if no parser can be created
     * @throws SAXException if the manifest is not well-formed or a library cannot be read
     */
    public void scan(Path manifest, Map<String, String> macros, List<FileExportLibrary> libraries,
                     Map<String, String> aliasToName, Log log)
        throws IOException, ParserConfigurationException, SAXException {
        this.manifest = manifest;
        // Relative library paths resolve against the folder of the extension jar.
        this.contextPath = Paths.getDefaultPath(manifest).getParent();
        this.macros = macros;
        this.libraries = libraries;
        this.aliasToName = aliasToName;
        this.log = log;
        this.libraryDepth = 0;
        // Libraries outside an extension element, and schema messages before it, still have a
        // library context.
        libraryReader.beginExtension(manifest, contextPath, null, macros, libraries::add, log);
        try (InputStream stream = new BufferedInputStream(Files.newInputStream(manifest))) {
            InputSource source = new InputSource(stream);
            source.setSystemId(Paths.toUrl(manifest).toExternalForm());
            getParser().parse(source, this);
        } finally {
            this.locator = null;
        }
    }

    private SAXParser getParser() throws ParserConfigurationException, SAXException {
        boolean validating = libraryReader.isSchemaValidating();
        if (parser == null || parserValidating != validating) {
            SAXParserFactory factory;
            if (validating) {
                // The same schema as the library reader's, taken from the library package.
                InputStream schemaStream = ExportLibraryReader.class.getResourceAsStream("manifest-library.xsd");
                try {
                    SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                    factory = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl",
                                                           ClassLoader.getSystemClassLoader());
                    factory.setNamespaceAware(true);
                    factory.setValidating(false);
                    factory.setSchema(schemaFactory.newSchema(new StreamSource(schemaStream)));
                } finally {
                    if (schemaStream != null) {
                        try {
                            schemaStream.close();
                        } catch (IOException e) {
                            // The schema has been read; nothing more to do with the stream.
                        }
                    }
                }
            } else {
                factory = SAXParserFactory.newInstance();
            }
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser = factory.newSAXParser();
            parserValidating = validating;
        }
        return parser;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
        libraryReader.setDocumentLocator(locator);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes)
        throws SAXException {
        if (libraryDepth > 0 || "library".equals(qualifiedName)) {
            libraryDepth++;
            libraryReader.startElement(namespaceURI, localName, qualifiedName, attributes);
            return;
        }
        switch (qualifiedName) {
        case "extension":
            String id = attributes.getValue("id");
            libraryReader.beginExtension(manifest, contextPath, id != null ? id.trim() : null, macros,
                                         libraries::add, log);
            break;
        case "alias":
            String alias = attributes.getValue("name");
            String name = attributes.getValue("library");
            if (alias == null || name == null) {
                log.error("extension-alias-attribute", "<alias> requires name and library attributes (%s:%d)",
                          Paths.toUrl(manifest), line());
                break;
            }
            String predecessor = aliasToName.putIfAbsent(alias.trim(), name.trim());
            if (predecessor != null && !predecessor.equals(name.trim())) {
                log.warning("extension-duplicate-alias", "alias \"%s\" of \"%s\" ignored: already an alias of \"%s\" (%s:%d)",
                            alias.trim(), name.trim(), predecessor, Paths.toUrl(manifest), line());
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (libraryDepth > 0) {
            libraryReader.characters(ch, start, length);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
        if (libraryDepth > 0) {
            libraryDepth--;
            libraryReader.endElement(namespaceURI, localName, qualifiedName);
        }
    }

    @Override
    public void warning(SAXParseException exception) {
        libraryReader.warning(exception);
    }

    @Override
    public void error(SAXParseException exception) {
        libraryReader.error(exception);
    }

    private int line() {
        return locator != null ? locator.getLineNumber() : 0;
    }
}
