package oracle.javatools.exports.specification;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.ide.net.URLFileSystem;
import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.message.Scope;
import oracle.javatools.exports.message.Severity;
import oracle.javatools.exports.message.Tag;
import oracle.javatools.exports.name.FieldName;
import oracle.javatools.exports.name.IllegalNameException;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.NameSpace;
import oracle.javatools.exports.name.PackageName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.util.ArraySortedSet;
import oracle.javatools.util.NullArgumentException;
import oracle.javatools.util.UnexpectedExceptionError;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reader for lib-exports.xml files.
 * 
 */
public class ExportSpecificationReader extends DefaultHandler {
    /** Name space of names in this read. */
    private NameSpace nameSpace;
    /** Indicates reading should be schema-validating */
    private boolean schemaValidating;
    /** Indicates domain should be validated */
    private boolean domainValidating;
    /**
     * Causes warning and error messages produced during validating parsing,
     * in which the schema is used to validate the file being read, to be
     * suppressed, suppressing messages about misspelled attribute names in
     * particular
     */
    private boolean quiet;
    
    /** The given export domain. */
    private ExportDomain globalDomain;
    /**
     * The parser, if any. The schema validating parser is namespace-aware.
     */
    private SAXParser parser;
    private URL fileUrl;
    /** Used to get line number for error messages. */
    private Locator locator;
    /** Line number in text for error message: 1-based */
    private int line;
    /** Column number in text for error message */
    private int column;
    /**
     * When the parsing of an element results in {@link IllegalNameException}
     * or another unexpected exception, this is set to the qualified element
     * name and all parsing of that element is ignored.
     */
    private String qualifiedNameToSkip;
    /**
     * The runtime log representing the lib-exports.xml file being read
     */
    private Log log;
    /**
     * The owner of the export specification read from the XML file
     */
    private String owner;
    /**
     * Atomic counter used when the <code>owner</code> attribute of the
     * <code>lib-exports</code> element is not specified. In this case, the
     * name used is <code>"anonymous"+nextAnonymousOwner++</code>
     */
    private AtomicInteger nextAnonymousOwner= new AtomicInteger();
    /**
     * The {@code source} attribute of the <code>lib-exports</code> element of
     * the XML file, or null if absent.
     */
    private String source;
    /**
     * Set of team names given by the <code>consumer</code> elements.
     */
    private Set<String> consumers;

    /** Local subdomain under construction. */
    private ExportDomain localDomain;
    /** Current domain name being read. */
    private String domainName;
    /** Current set of exceptions to subdomain, may be empty */
    private Set<String> exceptionNames;

    /** Root packages under construction. */
    private Map<PackageName, PackageExportSpecification> rootPackages;
    /* Package fields under construction: */
    private PackageName packageName;
    private CompatibilityAccess packageExtensionAccess;
    private CompatibilityAccess packageMembersAccess;
    private Map<TypeName, TypeExportSpecification> packageTypes;
    private Set<TypeName> packageInterfaces;
    private Map<String, CompatibilityAccess> packageResources;
    /* Type under construction: */
    private TypeName typeName;
    private CompatibilityAccess typeAccess;
    private CompatibilityAccess typeExtensionAccess;
    private CompatibilityAccess typeMembersAccess;
    private Map<MemberName, CompatibilityAccess> typeMembers;

    /** Default for EXPORTED_EXPORTED_EXPORTED. */
    private static final TypeExportSpecification TYPE_EXPORTED_EXTENSION_EXPORTED_MEMBERS_EXPORTED =
        new TypeExportSpecification(CompatibilityAccess.EXPORTED, CompatibilityAccess.EXPORTED, null, CompatibilityAccess.EXPORTED);
    /**
     * One shared specification exists for each combination in which extension and members are no
     * more exported than the type access. endElement picks one when a type lists no members.
     */
    private static final TypeExportSpecification TYPE_EXPORTED_EXTENSION_EXPORTED_MEMBERS_RESTRICTED =
        new TypeExportSpecification(CompatibilityAccess.EXPORTED, CompatibilityAccess.EXPORTED, null, CompatibilityAccess.RESTRICTED);
    private static final TypeExportSpecification TYPE_EXPORTED_EXTENSION_EXPORTED_MEMBERS_CONCEALED =
        new TypeExportSpecification(CompatibilityAccess.EXPORTED, CompatibilityAccess.EXPORTED, null, CompatibilityAccess.CONCEALED);
    private static final TypeExportSpecification TYPE_EXPORTED_EXTENSION_RESTRICTED_MEMBERS_EXPORTED =
        new TypeExportSpecification(CompatibilityAccess.EXPORTED, CompatibilityAccess.RESTRICTED, null, CompatibilityAccess.EXPORTED);
    private static final TypeExportSpecification TYPE_EXPORTED_EXTENSION_RESTRICTED_MEMBERS_RESTRICTED =
        new TypeExportSpecification(CompatibilityAccess.EXPORTED, CompatibilityAccess.RESTRICTED, null, CompatibilityAccess.RESTRICTED);
    private static final TypeExportSpecification TYPE_EXPORTED_EXTENSION_RESTRICTED_MEMBERS_CONCEALED =
        new TypeExportSpecification(CompatibilityAccess.EXPORTED, CompatibilityAccess.RESTRICTED, null, CompatibilityAccess.CONCEALED);
    private static final TypeExportSpecification TYPE_EXPORTED_EXTENSION_CONCEALED_MEMBERS_EXPORTED=
        new TypeExportSpecification(CompatibilityAccess.EXPORTED, CompatibilityAccess.CONCEALED, null, CompatibilityAccess.EXPORTED);
    private static final TypeExportSpecification TYPE_EXPORTED_EXTENSION_CONCEALED_MEMBERS_RESTRICTED =
        new TypeExportSpecification(CompatibilityAccess.EXPORTED, CompatibilityAccess.CONCEALED, null, CompatibilityAccess.RESTRICTED);
    private static final TypeExportSpecification TYPE_EXPORTED_EXTENSION_CONCEALED_MEMBERS_CONCEALED =
        new TypeExportSpecification(CompatibilityAccess.EXPORTED, CompatibilityAccess.CONCEALED, null, CompatibilityAccess.CONCEALED);
    private static final TypeExportSpecification TYPE_RESTRICTED_EXTENSION_RESTRICTED_MEMBERS_RESTRICTED =
        new TypeExportSpecification(CompatibilityAccess.RESTRICTED, CompatibilityAccess.RESTRICTED, null, CompatibilityAccess.RESTRICTED);
    private static final TypeExportSpecification TYPE_RESTRICTED_EXTENSION_RESTRICTED_MEMBERS_CONCEALED =
        new TypeExportSpecification(CompatibilityAccess.RESTRICTED, CompatibilityAccess.RESTRICTED, null, CompatibilityAccess.CONCEALED);
    private static final TypeExportSpecification TYPE_RESTRICTED_EXTENSION_CONCEALED_MEMBERS_RESTRICTED =
        new TypeExportSpecification(CompatibilityAccess.RESTRICTED, CompatibilityAccess.CONCEALED, null, CompatibilityAccess.RESTRICTED);
    private static final TypeExportSpecification TYPE_RESTRICTED_EXTENSION_CONCEALED_MEMBERS_CONCEALED =
        new TypeExportSpecification(CompatibilityAccess.RESTRICTED, CompatibilityAccess.CONCEALED, null, CompatibilityAccess.CONCEALED);
    private static final TypeExportSpecification TYPE_CONCEALED_EXTENSION_CONCEALED_MEMBERS_CONCEALED =
        new TypeExportSpecification(CompatibilityAccess.CONCEALED, CompatibilityAccess.CONCEALED, null, CompatibilityAccess.CONCEALED);

    /**
     * These aliases let endElement share the two package specifications used for packages that
     * list nothing.
     */
    private static final PackageExportSpecification PACKAGE_EXPORTED_MEMBERS_EXPORTED =
        PackageExportSpecification.EXPORTED_MEMBERS_EXPORTED;
    private static final PackageExportSpecification PACKAGE_RESTRICTED_MEMBERS_RESTRICTED =
        PackageExportSpecification.RESTRICTED_MEMBERS_RESTRICTED;

    /* XML element names: */
    private static final String LIB_EXPORTS = "lib-exports"; // Root
    /**
     * Names are matched against the qualified name, so a prefixed element such as "x:package" does
     * not match and is logged as unexpected.
     */
    private static final String CONSUMER = "consumer"; // Required elements
    private static final String DOMAINS = "domains"; // Optional domain elements
    private static final String DOMAIN = "domain";
    private static final String EXCEPT = "except";
    private static final String PACKAGE = "package"; // Required package element
    private static final String CLASS = "class"; // Types elements
    private static final String INTERFACE = "interface";
    private static final String CONSTRUCTOR = "constructor";
    private static final String METHOD = "method";
    private static final String FIELD = "field";
    private static final String RESOURCE = "resource";

    /** Marks end of text for error messages. */
    static final String END_LABEL = "END-OF-TEXT";

    /**
     * Instantiates a new instance of this class using
     * {@link NameSpace#defaultNameSpace()} and a universal
     * {@link #getExportDomain() global export domain}. Calls
     * {@code this(nameSpace,null,false,false)}.
     */
    public ExportSpecificationReader() {
        this(NameSpace.defaultNameSpace(), (ExportDomain) null, false, false);
    }

    /**
     * Instantiates a new instance of this class using the given name pool and
     * export domain.
     * 
     * @param nameSpace name space of names to use in reading.
     * @param domain global export domain. If null is passed the
     *        {@link #getExportDomain() global export domain} is a universal
     *        domain.
     * @param schemaValidating if true, schema validates XML text
     * @param quiet if true, suppress warning and error messages, which may be
     *        useful if a non-default lib-exports.xsd suppresses validation that
     *        this class does perform
     */
    public ExportSpecificationReader(NameSpace nameSpace, ExportDomain domain, boolean schemaValidating,
            boolean quiet) {
        super();
        if (nameSpace == null) {
            throw new NullArgumentException("pool == null");
        }
        this.nameSpace = nameSpace;
        this.globalDomain = domain != null ? domain : new ExportDomain();
        this.schemaValidating = schemaValidating;
        // Domain validation starts out equal to schema validation but is independent afterwards;
        // setSchemaValidating does not change it.
        this.domainValidating = schemaValidating;
        this.quiet = quiet;
    }

    /**
     * Returns the name space of this read.
     * 
     * @return this read's name space
     */
    public NameSpace getNameSpace() {
        return nameSpace;
    }

    /**
     * Mutates this read's name space.
     * 
     * @param nameSpace this read's new name space
     */
    public void setNameSpace(NameSpace nameSpace) {
        this.nameSpace = nameSpace;
    }

    /**
     * Returns the global export domain.
     * 
     * @return the global export domain
     */
    public ExportDomain getExportDomain() {
        return globalDomain;
    }

    /**
     * Returns true if reading is schema validating, false if not.
     * 
     * @return true if reading is schema validating
     */
    public boolean isSchemaValidating() {
        return schemaValidating;
    }

    /**
     * Mutates validating setting. If the new setting is different then the
     * current setting, {@link #parser} is set to null so that a new parser will
     * be obtained with the new setting should another read occur.
     * 
     * @param schemaValidating new validating setting
     */
    public void setSchemaValidating(boolean schemaValidating) {
        if (schemaValidating != this.schemaValidating) {
            this.schemaValidating = schemaValidating;
            // Clearing the parser forces readInternal to build one with the new setting on the
            // next read.
            parser = null;
        }
    }

    /**
     * Returns true if warnings and error messages are suppressed.
     * 
     * @return true if warnings and error messages are suppressed
     */
    public boolean isQuiet() {
        return quiet;
    }

    /**
     * Mutates suppression flag, which takes affect on next read.
     * 
     * @param quiet if true, warnings and error messages are suppressed
     */
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    /**
     * Returns true if the {@link #read} method should verify that types are in
     * the export domain.
     * 
     * @return true if reads are validating with respect to types being in the
     *         export domain
     */
    public boolean isDomainValidating() {
        return domainValidating;
    }

    /**
     * Mutates domain export validation, as distinct from
     * {@link #isSchemaValidating()}.
     * 
     * @param domainValidating if true, the {@link #read} method performs
     *        validation with respect to export domain
     */
    public void setDomainValidating(boolean domainValidating) {
        // This only controls warnings. Packages outside a domain are dropped either way.
        this.domainValidating = domainValidating;
    }

    /**
     * Reads an export specification for the version package in the given scope
     * from the given file.
     * 
     * @param scope corresponding scope
     * @param path path of lib-exports.xml file
     * @param log runtime log
     * @return XML file contents or empty if not specification
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public ExportSpecification read(Scope scope, Path path, Log log)
        throws ParserConfigurationException, SAXException, IOException {
        try (InputStream exportsStream = Files.newInputStream(path)) {
            return readInternal(scope, Paths.toUrl(path), exportsStream, log);
        }
    }

    /**
     * Reads an export specification for the version package in the given scope
     * from the a URL.
     * 
     * @param scope corresponding scope
     * @param url URL of lib-exports.xml file
     * @param log runtime log
     * @return XML file contents or empty if not specification
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public ExportSpecification read(Scope scope, URL url, Log log)
        throws ParserConfigurationException, SAXException, IOException {
        try (InputStream exportsStream = URLFileSystem.openInputStream(url)) {
            return readInternal(scope, url, exportsStream, log);
        }
    }

    /**
     * Reads an export specification for the version package in the given scope
     * from the given stream.
     * 
     * @param scope corresponding scope
     * @param url URL of lib-exports.xml file
     * @param exportsStream XML file stream, closed before method returns
     * @param log runtime log
     * @return XML file contents or empty if not specification
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public ExportSpecification read(Scope scope, URL url, InputStream exportsStream, Log log)
        throws ParserConfigurationException, SAXException, IOException {
        // The caller's stream is closed on return, including when parsing throws.
        try (InputStream stream = exportsStream) {
            return readInternal(scope, url, stream, log);
        }
    }

    /**
     * Reads an export specification for the version package in the given scope,
     * in context, from the given stream. The input stream is not closed in this
     * method.
     * 
     * @param scope corresponding scope
     * @param originalPathUrl URL of lib-exports.xml file
     * @param exportsStream XML file stream
     * @param log runtime log
     * @return export specification, maybe empty if not a valid specification
     * @throws ParserConfigurationException parser configuration error
     * @throws SAXException if the parser reports a fatal error
     * @throws IOException if a stream error occurs
     */
    private ExportSpecification readInternal(Scope scope, URL originalPathUrl, InputStream exportsStream, Log log)
        throws ParserConfigurationException, SAXException, IOException {
        // A null stream is reported as an IOException naming the URL rather than failing inside
        // the parser.
        if (exportsStream == null) {
            throw new IOException("null input stream for " + originalPathUrl);
        }
        // The log and file URL must be set before parsing, because every handler and at() uses
        // them.
        this.log= log.child(new Tag("scope", originalPathUrl));
        this.fileUrl = originalPathUrl;

        // The parser is built once and reused by later reads until setSchemaValidating changes the
        // setting. Parse state lives in this instance, so two reads on one reader must not
        // overlap.
        if (this.parser == null) {
            if (schemaValidating) {
                Schema schema;
                try (InputStream schemaInputStream=
                    ExportSpecification.class.getResourceAsStream("lib-exports.xsd")) {
                    Source schemaSource= new StreamSource(schemaInputStream);
                    SchemaFactory schemaFactory=
                        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                    schema= schemaFactory.newSchema(schemaSource); 
                }

                // Use the JDK's built-in parser from the system class loader.
                SAXParserFactory factory=
                    SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl",
                        ClassLoader.getSystemClassLoader());
                factory.setNamespaceAware(true);
                // DTD validation is off. Validation against lib-exports.xsd comes from setSchema.
                factory.setValidating(false); // Non-Schema Validating
                factory.setSchema(schema);
                // External general and parameter entities are not loaded, so the document cannot
                // pull in content from other files or URLs.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                this.parser= factory.newSAXParser();
            } else {
                // The default JAXP factory is not namespace-aware. Element names are still matched
                // by their qualified names.
                SAXParserFactory factory= SAXParserFactory.newInstance(); // Not
                                                                          // validating
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                this.parser= factory.newSAXParser();
            }
        }
        // Position is reset so that messages raised before the first element of this file report
        // line 0 rather than a position from the previous file.
        this.column= 0;
        this.line= 0;
        try {
            this.parser.parse(exportsStream, this);
        } catch (LocatorSAXException e) {
            throw e;
        } catch (SAXException e) {
            throw new LocatorSAXException(e, e.getMessage() + at());
        } catch (IOException e) {
            throw new IOException(e.getMessage() + at(), e);
        }
        // With no domain elements, localDomain is still the empty ExportDomain created in
        // startDocument. The result then depends only on the global domain.
        ExportDomain domain= ExportDomain.intersection(localDomain, globalDomain);
        // Handing over consumers and rootPackages directly is possible because startDocument
        // allocates new ones for the next read.
        return new ExportSpecification(scope, this.owner, this.source,
            this.consumers.isEmpty() ? Collections.emptySet() : this.consumers, 
            domain,
            this.rootPackages.isEmpty() ? Collections.emptyMap() : this.rootPackages);

    }

    /**
     * {@inheritDoc}
     * <p>
     * Initializes this reader so that multiple files can be read.
     */
    @Override
    public void startDocument() throws SAXException {
        // Every read starts here, so per-document collections are fresh. owner and source are
        // overwritten by the lib-exports element rather than reset.
        this.consumers= new LinkedHashSet<>();
        this.localDomain= new ExportDomain();
        this.rootPackages= new LinkedHashMap<>();
        this.packageName= null;
        this.packageTypes= new LinkedHashMap<>();
        this.packageInterfaces= new HashSet<>();
        this.packageResources= new LinkedHashMap<>();
        this.typeMembers= new LinkedHashMap<>();
        this.qualifiedNameToSkip= null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Records the attributes of the element being started.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes)
        throws SAXException {
        // The position is taken at each element boundary, so at() reports the last start or end
        // tag seen rather than the exact point of failure. Without a locator, the previous values
        // stay.
        if (locator != null) {
            this.line= locator.getLineNumber();
            this.column= locator.getColumnNumber();
        }
        try {
            switch (qualifiedName) {
            case LIB_EXPORTS:
                this.owner=
                    attributes.getValue("owner");
                // An absent or blank owner is replaced by "anonymous" plus a counter held by this
                // reader instance. The counter runs across reads, so the first such file read
                // becomes "anonymous0" and the next "anonymous1". The error is logged only when
                // schema validating.
                if (owner == null ||
                    (owner= owner.trim()).isEmpty()) {
                    owner=
                        "anonymous" + nextAnonymousOwner.getAndIncrement();
                    if (schemaValidating) {
                        log.error("exports-owner-absent",
                            "expected non-empty owner attribute: synthesizing unique owner \"%s\"%s",
                            owner, at());
                    }
                }
                this.source=
                    attributes.getValue("source");
                break;
            case CONSUMER:
                this.consumers.add(getRequiredAttribute("team", attributes, qualifiedName));
                break;
            /* Optional Domain Element */
            case DOMAINS:
                break;
            case DOMAIN:
                // packageName is null only until the first package element of the document
                // (startDocument resets it). This enforces that all domain elements come before
                // any package.
                if (this.packageName != null) {
                    throw new LocatorSAXException(
                        "<domain> element not allowed after <package> element" + at());
                }
                this.domainName=
                    sanitizeQualifiedName(getRequiredAttribute("name", attributes, qualifiedName),
                        log);
                // Domain and exception names are stored with a trailing period, so "a.b" and
                // "a.b." count as the same name. For example, "com.example" becomes
                // "com.example.".
                if (!domainName.endsWith(".")) {
                    domainName= domainName + '.';
                }
                this.exceptionNames= new ArraySortedSet<>();
                break;
            case EXCEPT:
                // domainName is set at the start of a domain element and cleared at its end, so it
                // is non-null only inside one.
                if (this.domainName == null) {
                    throw new LocatorSAXException(
                        "<except> element not allowed outside <domain> element" + at());
                }
                String exceptionName=
                    sanitizeQualifiedName(getRequiredAttribute("name", attributes, qualifiedName),
                        log);
                if (!exceptionName.endsWith(".")) {
                    exceptionName= exceptionName + '.';
                }
                // A duplicate exception is ignored. It is warned about only under schema
                // validation, and the trailing period added above is stripped in the message.
                if (!this.exceptionNames.add(exceptionName)) {
                    if (schemaValidating) {
                        log.warning("domain-duplicate-exception",
                            "duplicate exception name %s%s",
                            exceptionName.substring(0, exceptionName.length() - 1), at());
                    }
                }
                break;
            /* Required Package Element */
            case PACKAGE: // throws IllegalNameException
                this.packageName=
                    this.nameSpace.packageNameSource(getRequiredAttribute("name", attributes,
                        qualifiedName));
                String packageMembersAccessString= attributes.getValue("members");
                // Package members default to EXPORTED and may not be "concealed". Extension
                // defaults to the members access and may be "concealed".
                this.packageMembersAccess=
                    exportedAccess(packageMembersAccessString, CompatibilityAccess.EXPORTED, "members");
                this.packageExtensionAccess=
                    access(attributes.getValue("extension"), this.packageMembersAccess, "extension");
                break;
            case CLASS:
            case INTERFACE:
                this.typeName=
                    this.nameSpace.typeNameSource(this.packageName,
                        getRequiredAttribute("name", attributes, qualifiedName));
                // Type access defaults to the package members access and may not be given as
                // "concealed".
                this.typeAccess= exportedAccess(attributes.getValue("access"), this.packageMembersAccess, "access");
                // Extension defaults to whichever of the type access and the package extension
                // access is more concealed. For example, an exported type in a package with
                // extension="restricted" gets restricted extension unless it says otherwise.
                this.typeExtensionAccess=
                    access(attributes.getValue("extension"),
                        CompatibilityAccess.mostConcealed(typeAccess, packageExtensionAccess), "extension");
                /* Note: members default to access: */
                this.typeMembersAccess=
                    access(attributes.getValue("members"), this.typeAccess, "members");
                break;
            case CONSTRUCTOR:
                MemberName constructorName=
                    this.nameSpace.constructorNameSource(this.typeName,
                        getRequiredAttribute("name", attributes, qualifiedName));
                // Member access defaults to the type's members access. An explicit "concealed" is
                // rejected, but the default can still carry CONCEALED. A repeated member name
                // silently replaces the earlier entry.
                CompatibilityAccess constructorAccess =
                    exportedAccess(attributes.getValue("access"), this.typeMembersAccess, "access");
                this.typeMembers.put(constructorName, constructorAccess);
                break;
            case METHOD:
                MemberName methodName=
                    this.nameSpace.methodNameSource(this.typeName,
                        getRequiredAttribute("name", attributes, qualifiedName));
                CompatibilityAccess methodAccess= exportedAccess(attributes.getValue("access"), this.typeMembersAccess, "access");
                this.typeMembers.put(methodName, methodAccess);
                break;
            case FIELD:
                FieldName fieldName=
                    this.nameSpace.fieldName(this.typeName,
                        getRequiredAttribute("name", attributes, qualifiedName));
                CompatibilityAccess fieldAccess= exportedAccess(attributes.getValue("access"), this.typeMembersAccess, "access");
                this.typeMembers.put(fieldName, fieldAccess);
                break;
            case RESOURCE:
                // The resource name may but does not have to follow Java
                // identifier conventions
                String resourceName=
                    getRequiredAttribute("name", attributes, qualifiedName);
                // Resources take their default from the package members access, not from any type.
                // A repeated resource name replaces the earlier access.
                CompatibilityAccess resourceAccess= exportedAccess(attributes.getValue("access"), this.packageMembersAccess, "access");
                this.packageResources.put(resourceName, resourceAccess);
                break;
            default:
                // An unknown element is only logged. Its children are still processed normally.
                log.error("exports-unexpected-element",
                    "unexpected XML element name %s%s", qualifiedName, at());
                break;
            }
        } catch (SAXException e) {
            throw e;
        } catch (IllegalNameException e) {
            // The element and everything nested in it are ignored when they end. Parsing
            // continues, so one bad name does not lose the rest of the file.
            this.qualifiedNameToSkip= qualifiedName;
            this.log.error("exports-illegal-name",
                "illegal Java name in <%s> element, discarding: %s%s", qualifiedName, e.getMessage(),
                at());
        } catch (Exception e) {
            // Any other exception ends parsing as an Error carrying the location.
            this.qualifiedNameToSkip= qualifiedName;
            throw new UnexpectedExceptionError("unexpected exception" + at() + ": " + e, e);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
        // Messages logged while closing an element point at its end tag.
        if (locator != null) {
            this.line= locator.getLineNumber();
            this.column= locator.getColumnNumber();
        }
        // After an element is marked for skipping, every end tag is ignored until the end tag with
        // the same qualified name arrives, and that one is swallowed too. For an illegal package
        // name, neither the package nor any of its classes is ever merged. Start tags of nested
        // elements are still seen by startElement.
        if (qualifiedNameToSkip != null) {
            if (qualifiedName.equals(qualifiedNameToSkip)) {
                qualifiedNameToSkip= null;
            }
            return;
        }
        switch (qualifiedName) {
        case DOMAIN:
            // The exception set passed here is replaced when non-empty, so a later except element
            // can never add to a domain already registered.
            this.localDomain.addSubdomain(domainName, exceptionNames);
            if (!exceptionNames.isEmpty()) {
                exceptionNames= new ArraySortedSet<>();
            }
            domainName= null;
            break;
        case PACKAGE:
            // A package outside a non-universal local domain is dropped. domainValidating only
            // decides whether a warning is logged, never whether the package is kept. The same
            // holds for the global domain check below.
            if (!this.localDomain.isUniversal() && !this.localDomain.dominates(packageName)) {
                if ( domainValidating ) {
                    log.warning("exports-package-local",
                        "package name %s not in local domain %s%s", this.packageName,
                        this.localDomain, at());
                }
                packageTypes.clear();
                packageInterfaces.clear();
                packageResources.clear();
                break;
            }
            if (!this.globalDomain.isUniversal() && !this.globalDomain.dominates(packageName)) {
                if ( domainValidating ) {
                    log.warning("exports-package-global",
                        "package name %s not in global domain %s%s", this.packageName,
                        this.globalDomain, at());
                }
                packageTypes.clear();
                packageInterfaces.clear();
                packageResources.clear();
                break;
            }
            /* Construct and merge package specification */ 
            PackageExportSpecification packageSpecification;
            // A package that lists no types and no resources maps to one of two shared constants.
            // Because exportedAccess never yields CONCEALED, the members access here is only
            // EXPORTED or RESTRICTED.
            if (packageTypes.isEmpty() && packageResources.isEmpty()) {
                packageSpecification= CompatibilityAccess.isRestricted(this.packageMembersAccess)
                    ? PACKAGE_RESTRICTED_MEMBERS_RESTRICTED
                    : PACKAGE_EXPORTED_MEMBERS_EXPORTED;
            }
            else {
                // At least one type or resource was declared.
                Map<TypeName, TypeExportSpecification> types= packageTypes;
                if (types.isEmpty()) {
                    types= Collections.emptyMap();
                }
                else {
                    packageTypes= new LinkedHashMap<>();
                }
                Set<TypeName> interfaces= packageInterfaces;
                if (interfaces.isEmpty()) {
                    interfaces= Collections.emptySet();
                }
                else {
                    packageInterfaces= new HashSet<>();
                }
                Map<String, CompatibilityAccess> resources= packageResources;
                if (resources.isEmpty()) {
                    resources= Collections.emptyMap();
                }
                else {
                    packageResources= new LinkedHashMap<>();
                }
                packageSpecification=
                    new PackageExportSpecification(CompatibilityAccess.CONCEALED, types, interfaces, resources);
            }
            // The same package may appear more than once in a file, and the specifications are
            // merged. A conflicting merge (Severity.ERROR) is logged only as a warning, and the
            // merged value is still stored.
            PackageExportSpecification predecessor=
                this.rootPackages.putIfAbsent(this.packageName, packageSpecification);
            if (predecessor != null) {
                Merge<PackageExportSpecification> merge=
                    predecessor.merge(packageSpecification);
                this.rootPackages.put(this.packageName, merge.getValue());
                if (merge.getSeverity() == Severity.ERROR) {
                    this.log.warning("exports-merge-duplicate",
                        "merging multiple specifications for package %s: %s%s",
                        packageName, merge.getDescription(), at());
                }
            }
            break;
        case CLASS:
        case INTERFACE:
            /*Check extension and members access */
            // Extension and members access more exported than the type access
            // are logged and reduced to the type access.
            if (CompatibilityAccess.isMoreExported(this.typeExtensionAccess, this.typeAccess)) {
                this.log.warning("exports-extension-access",
                    "extension=\"%s\" of type %s more exported than access \"%s\"%s",
                    this.typeExtensionAccess, this.typeName, this.typeAccess, at());
                this.typeExtensionAccess= this.typeAccess;
            }
            if (CompatibilityAccess.isMoreExported(this.typeMembersAccess, this.typeAccess)) {
                this.log.warning("exports-members-access",
                    "members=\"%s\" of type %s more exported than access \"%s\"%s",
                    this.typeMembersAccess, this.typeName, this.typeAccess,
                    at());
                this.typeMembersAccess= this.typeAccess;
            }
            
            TypeExportSpecification typeSpecification;
            if (!this.typeMembers.isEmpty()) {
                // Members not listed are concealed.
                typeSpecification=
                    new TypeExportSpecification(this.typeAccess, this.typeExtensionAccess,
                        this.typeMembers, CompatibilityAccess.CONCEALED);
                this.typeMembers= new LinkedHashMap<>();
            } else {
                // No members were listed, so one of the shared constants is picked instead of
                // allocating a specification. The nesting covers the 14 clamped combinations (9
                // for EXPORTED, 4 for RESTRICTED, 1 for CONCEALED). Each default throws
                // IllegalStateException, which is not a SAXException and propagates out of parse
                // unchanged.
                switch (this.typeAccess) {
                    case EXPORTED:
                        switch (this.typeExtensionAccess) {
                            case EXPORTED:
                                switch (this.typeMembersAccess) {
                                   case EXPORTED:
                                       typeSpecification= 
                                           TYPE_EXPORTED_EXTENSION_EXPORTED_MEMBERS_EXPORTED;
                                       break;
                                   case RESTRICTED:
                                       typeSpecification= 
                                           TYPE_EXPORTED_EXTENSION_EXPORTED_MEMBERS_RESTRICTED;
                                       break;
                                   case CONCEALED:
                                       typeSpecification= 
                                           TYPE_EXPORTED_EXTENSION_EXPORTED_MEMBERS_CONCEALED;
                                       break;
                                   default:
                                       throw new IllegalStateException(
                                            "unexpected access: " + typeMembersAccess);
                                }
                                break;
                            case RESTRICTED:
                                switch (this.typeMembersAccess) {
                                   case EXPORTED:
                                       typeSpecification= 
                                           TYPE_EXPORTED_EXTENSION_RESTRICTED_MEMBERS_EXPORTED;
                                       break;
                                   case RESTRICTED:
                                       typeSpecification= 
                                           TYPE_EXPORTED_EXTENSION_RESTRICTED_MEMBERS_RESTRICTED;
                                       break;
                                   case CONCEALED:
                                       typeSpecification= 
                                           TYPE_EXPORTED_EXTENSION_RESTRICTED_MEMBERS_CONCEALED;
                                       break;
                                   default:
                                       throw new IllegalStateException(
                                            "unexpected access: " + typeMembersAccess);
                                }
                                break;
                            case CONCEALED:
                                switch (this.typeMembersAccess) {
                                   case EXPORTED:
                                       typeSpecification= 
                                           TYPE_EXPORTED_EXTENSION_CONCEALED_MEMBERS_EXPORTED;
                                       break;
                                   case RESTRICTED:
                                       typeSpecification= 
                                           TYPE_EXPORTED_EXTENSION_CONCEALED_MEMBERS_RESTRICTED;
                                       break;
                                   case CONCEALED:
                                       typeSpecification= 
                                           TYPE_EXPORTED_EXTENSION_CONCEALED_MEMBERS_CONCEALED;
                                       break;
                                   default:
                                       throw new IllegalStateException(
                                            "unexpected access: " + typeMembersAccess);
                                }
                                break;
                            default:
                                throw new IllegalStateException(
                                   "unexpected access: " + typeExtensionAccess); 
                        }
                        break;
                    case RESTRICTED:
                        switch (this.typeExtensionAccess) {
                            case RESTRICTED:
                                switch (this.typeMembersAccess) {
                                   case RESTRICTED:
                                       typeSpecification= 
                                           TYPE_RESTRICTED_EXTENSION_RESTRICTED_MEMBERS_RESTRICTED;
                                       break;
                                   case CONCEALED:
                                       typeSpecification= 
                                           TYPE_RESTRICTED_EXTENSION_RESTRICTED_MEMBERS_CONCEALED;
                                       break;
                                   default:
                                       throw new IllegalStateException(
                                            "unexpected access: " + typeMembersAccess);
                                }
                                break;
                            case CONCEALED:
                                switch (this.typeMembersAccess) {
                                   case RESTRICTED:
                                       typeSpecification= 
                                           TYPE_RESTRICTED_EXTENSION_CONCEALED_MEMBERS_RESTRICTED;
                                       break;
                                   case CONCEALED:
                                       typeSpecification= 
                                           TYPE_RESTRICTED_EXTENSION_CONCEALED_MEMBERS_CONCEALED;
                                       break;
                                   default:
                                       throw new IllegalStateException(
                                            "unexpected access: " + typeMembersAccess);
                                }
                                break;
                            default:
                                throw new IllegalStateException(
                                   "unexpected access: " + typeExtensionAccess); 
                        }
                        break;
                    case CONCEALED:
                        switch (this.typeExtensionAccess) {
                            case CONCEALED:
                                switch (this.typeMembersAccess) {
                                   case CONCEALED:
                                       typeSpecification= 
                                           TYPE_CONCEALED_EXTENSION_CONCEALED_MEMBERS_CONCEALED;
                                       break;
                                   default:
                                       throw new IllegalStateException(
                                            "unexpected access: " + typeMembersAccess);
                                }
                                break;
                            default:
                                throw new IllegalStateException(
                                   "unexpected access: " + typeExtensionAccess); 
                        }
                        break;
                    default:
                        throw new IllegalStateException(
                           "unexpected access: " + typeAccess); 
                }
            }
            // Repeated class or interface elements for one type are merged the same way as
            // packages. The interface flag is recorded even when the entry was merged into an
            // earlier class entry.
            TypeExportSpecification predecessorType=
                this.packageTypes.putIfAbsent(this.typeName, typeSpecification);
            if (INTERFACE.equals(qualifiedName)) {
                this.packageInterfaces.add(typeName);
            }
            if (predecessorType != null) {
                Merge<TypeExportSpecification> merge=
                    predecessorType.merge(typeSpecification);
                this.packageTypes.put(typeName, merge.getValue());
                if (merge.getSeverity() == Severity.ERROR) {
                    this.log.warning("exports-merge-duplicate",
                        "merging multiple specifications for type %s: %s%s",
                        typeName, merge.getDescription(), at());
                }
            }
            break;
        /* The following elements are handled in startElement */
        case LIB_EXPORTS:
        case CONSUMER:
        case DOMAINS:
        case EXCEPT:
        case CONSTRUCTOR:
        case METHOD:
        case FIELD:
        case RESOURCE:
            break;
        }
    }

    /**
     * Returns the value of the required attribute with the given attribute name
     * from the given attribute list. If the attribute is not present or if it
     * is not not valued (i.e., blank string), a {@link SAXException} is thrown
     * with a message that includes the caller-provided qualified element name
     * and location information. If the value is not null, it is returned with
     * white space trimmed.
     * 
     * @param name attribute name
     * @param attributes current set of attributes
     * @param qualifiedName qualified element name for exception message
     * @return value with white space trimmed
     * @throws LocatorSAXException if attribute not present or is blank string,
     *         containing attribute name, qualified element name, and source
     *         location
     */
    private String getRequiredAttribute(String name, Attributes attributes,
            String qualifiedName) throws LocatorSAXException {
        String value= attributes.getValue(name);
        // An absent attribute and an all-blank one are reported with different messages. A present
        // value is always returned trimmed.
        if (value == null) {
            throw new LocatorSAXException("%s attribute required in %s%s", name,
                qualifiedName, at());
        }
        if ((value= value.trim()).isEmpty()) {
            throw new LocatorSAXException("non-empty %s attribute required in %s%s",
                name, qualifiedName, at());
        }
        return value;
    }

    /**
     * Returns a sanitized variant of the given qualified name, an identifier,
     * potentially containing periods. Each '/' separator is replaced with a
     * period, and a trailing portion beginning with '&lt;' whose angle brackets
     * balance is dropped; both are logged. If any other anomaly is found, it
     * is logged and the given name is returned unchanged.
     * 
     * @param name unsanitized identifier
     * @param log runtime log
     * @return processed qualified name, or the given name if it is invalid
     */
    String sanitizeQualifiedName(String name, Log log) throws LocatorSAXException {
        // Each '.'-separated segment must start with a Java identifier start character. For
        // example, "1a" or "a..b" is logged and returned unchanged.
        Scanner scanner= new Scanner(name, true);
        try {
            int slashes= 0;
            for (;;) {
                if (!Character.isJavaIdentifierStart(scanner.next())) {
                    if (!quiet) {
                        log.error("exports-id-syntax",
                            "expected identifier: found %s%s", scanner.label(), atLine());
                    }
                    // Restore string to input
                    return name;
                }
                while (!scanner.done() &&
                    (Character.isJavaIdentifierPart(scanner.next())))
                    ;
                // The whole input was consumed as identifiers, so the scanner's text, with any '/'
                // already changed to '.', is the result. For example, "java/util" becomes
                // "java.util".
                if (scanner.done()) {
                    return scanner.toString();
                }
                if (scanner.current() == '/') {
                    scanner.replace('/', '.');
                    // Only the first '/' in a name is reported, and only when schema validating
                    // and not quiet. Later slashes are still converted.
                    if (++slashes == 1 && schemaValidating && !quiet) {
                        // Don't report every occurrence. Just note that there
                        // may be more occurrences than this one.
                        log.warning("exports-dot-slash",
                            "expected identifier character, '.', or %s: found '/' and corrected to '.'%s",
                            scanner.endLabel(), atLine());
                    }
                }
                if (scanner.current() == '<') {
                    scanner.reject('<');
                    // Check the rest of the string for an imbalance of '<' or
                    // '>' and drop all following characters only if none
                    int mark=scanner.index();
                    // count starts at 1 for the '<' already consumed. For "<A<B>>" it goes 1, 2,
                    // 1, 0, so the tail is dropped; for "<A" it stays 1, so the name is returned
                    // unchanged.
                    int count=1;
                    char next=scanner.next();
                    while (!scanner.done()) {
                        if(next=='>') {
                            --count;
                        }
                        else if (next=='<') {
                            ++count;
                        }
                        scanner.reject(next);
                        next=scanner.next();
                    }
                    if (count==0) {
                        // The brackets balance: log the message then return
                        // with everything that's left removed
                        if (!quiet) {
                            log.warning("exports-id-syntax",
                                "expected identifier character, '.', or %s: found and skipped \"%s\"%s",
                                scanner.endLabel(), scanner.substring(mark), atLine());
                        }
                        return scanner.toString();
                    }
                    else {
                        // The brackets from '<' on do not balance, so report
                        // error
                        if (!quiet) {
                            log.error("exports-id-syntax",
                                "expected identifier character, '.', or %s: found '<'%s",
                                scanner.endLabel(), atLine());
                        }
                        return name;
                    }
                }
                // Any character other than '.' after an identifier ends the loop and is reported
                // as a syntax error.
                if (scanner.current() != '.') {
                    break;
                }
            }
            if (!quiet) {
                log.error("exports-id-syntax",
                    "expected identifier character, '.', or %s: found %s%s",
                    scanner.endLabel(), scanner.label(), atLine());
            }
            // Restore string to input
            return name;
        } catch (IllegalStateException e) {
            if (!quiet) {
                log.error("exports-id-syntax",
                    "unexpected character at offset %d of \"%s\"%s", scanner.index(),
                    name, atLine());
            }
            // Restore string to input
            return name;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void warning(SAXParseException exception) throws SAXException {
        if (!quiet) {
            log.warning("exports-schema-validation-warning", "%s (%s:%d)",
                exception.getMessage(), fileName(), exception.getLineNumber());
        }
    }

    /**
     * Reports errors in the XML file or schema. If quiet not set, generates a
     * log message.
     */
    @Override
    public void error(SAXParseException exception) throws SAXException {
        // Recoverable parser errors such as schema violations are only logged, so parsing
        // continues. Fatal errors still throw through DefaultHandler.fatalError.
        if (!quiet) {
            log.error("exports-schema-validation-error", "%s (%s:%d)",
                exception.getMessage(), fileName(), exception.getLineNumber());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setDocumentLocator(Locator loc) {
        // The parser supplies the locator before startDocument, and it is kept for reading
        // positions at element boundaries.
        this.locator= loc;
    }

    /** Returns a suffix describing the current location. */
    protected String at() {
        // An example suffix is " (file, line 12, column 5)", where the line is 1-based once an
        // element has been seen.
        return " (" + fileName() + ", line " + this.line + ", column " + this.column
            + ")";
    }

    /** Returns a suffix describing the current line. */
    protected String atLine() {
        return " (" + fileName() + ":" + this.line + ")";
    }

    /**
     * Returns a normalized file name for inclusion in diagnostic messages.
     * 
     * @return normalized file name
     */
    private String fileName() {
        return URLFileSystem.getPlatformPathName(this.fileUrl);
    }

    /**
     * Parses the given value as an access string and return the corresponding
     * access value, or the given default access attribute is the value is not
     * present. If the value is not an access string ("exported",
     * "restricted", or "concealed") throw a {@link SAXException}.
     * 
     * @param value value of access to parse, or null if not present
     * @param defaultValue default value if the given value is null
     * @param attributeName this attribute name used in error message
     * @return type access
     * @throws SAXException if the value is not one of the access strings. 
     */
    private CompatibilityAccess access(String value, 
            CompatibilityAccess defaultValue, String attributeName)
        throws SAXException {
        if (value == null) {
            return defaultValue; 
        }
        // Matching is exact and case-sensitive with no trimming, so "Exported" or " exported" is
        // rejected.
        switch (value) {
            case "exported":
                return CompatibilityAccess.EXPORTED;
            case "restricted":
                return CompatibilityAccess.RESTRICTED;
            case "concealed":
                return CompatibilityAccess.CONCEALED;
            default:
                throw new SAXException(attributeName+" attribute value \"" + value
                    + "\" must be \"exported\", \"restricted\", or \"concealed\"" + at());
        }
    }

    /**
     * Parses the given value as an access string and return the corresponding
     * access value, or the given default access attribute is the value is not
     * present. If the value is not an NON concealed access string ("exported"
     * or "restricted"), throw a {@link SAXException}.
     * 
     * @param value value of access to parse, or null if not present
     * @param defaultValue default value if the given value is null
     * @param attributeName this attribute name used in error message
     * @return type access
     * @throws SAXException if the value is not one of the access strings, which
     *         does not include the "concealed" access string.
     */
    private CompatibilityAccess exportedAccess(String value, CompatibilityAccess defaultValue,
        String attributeName)
        throws SAXException {
        if (value == null) {
            return defaultValue; 
        }
        switch (value) {
            case "exported":
                return CompatibilityAccess.EXPORTED;
            case "restricted":
                return CompatibilityAccess.RESTRICTED;
            // "concealed" gets its own message so the user sees that it is a recognised value that
            // is not allowed here.
            case "concealed":
                throw new SAXException(attributeName+" attribute value can only be \"exported\"" +
                    " or \"restricted\", not \"concealed\"" + at());
            default:
                throw new SAXException(attributeName+" attribute value \"" + value
                    + "\" must be \"exported\" or \"restricted\"" + at());
        }
    }

    /**
     * Exception derived from SAXException whose message is optionally
     * formatted from the given arguments.
     */
    private static class LocatorSAXException extends SAXException {
        /**
         * Construct a SAXException instance with the given detail message. If
         * the specified number of arguments greater than 0, uses
         * {String.format(message,args)} to obtain the message to pass to the
         * super class constructor. Otherwise, message is the message.
         * 
         * @param message The detail message.
         * @param args String arguments for detail message formatting with
         *        {@link String#format}.
         */
        public LocatorSAXException(String message, Object... args) {
            // The message is formatted only when arguments are given. A message that already
            // contains text such as a parser message with a '%' is therefore passed through
            // untouched rather than failing in String.format.
            super(args.length == 0 ? message : String.format(message, args));
        }

        /**
         * Construct a LocatorSAXException instance with the given exception and
         * detail message. If the specified number of arguments greater than 0,
         * uses {String.format(message,args)} to obtain the message to pass to
         * the super class constructor. Otherwise, message is the message.
         * 
         * @param e The exception to be wrapped in a LocatorSAXException.
         * @param message The detail message.
         * @param args String arguments for detail message formatting with
         *        {@link String#format}.
         */
        public LocatorSAXException(Exception e, String message, Object... args) {
            super(args.length == 0 ? message : String.format(message, args), e);
        }
    }
}
