/*
 * Builds a registry of export libraries and IDE extensions found under a middleware home directory
 * and in caller-supplied path lists, then answers lookups against it. Every public lookup first
 * calls scan(), which does its work only once per instance. The scan reads bundles.info listings
 * to find extension JARs and reads .library files from product plugin directories. It then loads
 * the additional libraries, checks alias chains and resolves every library, using findLibrary to
 * look up references. Results go into several insertion-ordered maps keyed by path, ID, synthetic
 * ID and name; the first entry for a key wins and later duplicates are only logged. getExtension
 * and getManifestLibrary can add and resolve single items after the scan.
 */
package oracle.javatools.exports.installation;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLKey;
import oracle.javatools.exports.command.CommandException;
import oracle.javatools.exports.comment.RemediationCommentsReader;
import oracle.javatools.exports.common.Arrays;
import oracle.javatools.exports.common.Iterables;
import oracle.javatools.exports.common.StringPool;
import oracle.javatools.exports.extension.Extension;
import oracle.javatools.exports.extension.ExtensionManifestReader;
import oracle.javatools.exports.file.NestedFileSystemProvider;
import oracle.javatools.exports.file.PathKey;
import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.library.ExportLibrary;
import oracle.javatools.exports.library.ExportLibraryReader;
import oracle.javatools.exports.library.FileExportLibrary;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.message.Tag;
import oracle.javatools.exports.name.NameSpace;
import oracle.javatools.exports.specification.ExportSpecificationReader;

import org.xml.sax.SAXException;

/**
 * Instances hold mutable indices that are filled lazily on the first lookup, so the constructor
 * does no file-system work beyond choosing the base directory.
 */
public class Installation {

    /**
     * Finds the middleware home, checking a system property first and then the location of the
     * URLFileSystem class. Example: if that class was loaded from
     * /mw/oracle_common/modules/oracle.javatools/javatools-nodeps.jar, four getParent calls remove
     * the four name elements of the JAR's relative path and give /mw. A classes directory at
     * /src/built/javatools-nodeps/classes/ loses three elements and gives /src. Any other layout
     * throws IllegalStateException.
     */
    public static Path inferEnclosingMiddlewareHome() {
        // The property is taken as given, without any check that the directory exists or has the
        // expected layout.
        String override = System.getProperty("oracle.javatools.exports.middleware.home");
        if (override != null) {
            return Paths.get(override);
        }
        final Class<URLFileSystem> WELL_KNOWN_CLASS = URLFileSystem.class;
        final String JAR_RELATIVE_PATH = "oracle_common/modules/oracle.javatools/javatools-nodeps.jar";
        final String DIR_RELATIVE_PATH = "built/javatools-nodeps/classes/";
        Path location;
        try {
            // toURI can throw a checked URISyntaxException; it is wrapped in an unchecked
            // exception so callers need not handle it.
            location = Paths.get(WELL_KNOWN_CLASS.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException("middleware home inference failed", e);
        }
        // Path.endsWith matches whole name elements, so a file such as xjavatools-nodeps.jar does
        // not match. The number of getParent calls equals the number of elements in the matched
        // relative path.
        if (location.endsWith(JAR_RELATIVE_PATH)) {
            return location.getParent().getParent().getParent().getParent();
        }
        if (location.endsWith(DIR_RELATIVE_PATH)) {
            return location.getParent().getParent().getParent();
        }
        throw new IllegalStateException("middleware home inference failed");
    }

    /**
     * The pathname of the installation directory. Can be {@code null}, in which case no libraries are scanned.  Even
     * with a null middleware directory, installations can act as a place to register additional libraries.
     */
    private final Path middlewareHome;
    /**
     * Additional libraries registered with this installation.
     */
    private final Map<Object, List<Path>> additionalLibraries;
    /**
     * The base directory against which other paths in library definitions are resolved: the given base directory (if
     * set), else the middlewareHome directory (if set), else the directory used for temporary files.
     */
    private final Path baseDirectory;
    /**
     * A manifest reader with fresh registries.
     */
    private final ExtensionManifestReader manifestReader;
    /**
     * The export specification reader.
     */
    private final ExportSpecificationReader specificationReader;
    /**
     * A remediation comment reader over the given pool.
     */
    private final RemediationCommentsReader commentReader;
    /**
     * The message log.
     */
    private final Log log;
    /**
     * Map: paths of ".library" manifest files to the libraries loaded from them.
     */
    private final Map<Path, FileExportLibrary> pathToManifestLibrary = new LinkedHashMap<>();
    /**
     * Map: extension file paths to found Extension objects.
     */
    private final Map<Path, Extension> pathToExtension = new LinkedHashMap<>();
    /**
     * Map: extension IDs to found Extension objects.
     */
    private final Map<String, Extension> idToExtension = new LinkedHashMap<>();
    /**
     * Map: library IDs to found Library objects.
     */
    private final Map<String, FileExportLibrary> idToLibrary = new LinkedHashMap<>();
    /**
     * Map: library synthetic IDs to found Library objects.
     */
    private final Map<String, FileExportLibrary> syntheticIdToLibrary = new LinkedHashMap<>();
    /**
     * Map: library names to found Library objects.
     */
    private final Map<String, FileExportLibrary> nameToLibrary = new LinkedHashMap<>();
    /**
     * Map: aliases to library names. The alias map is passed to the {@link ExtensionManifestReader} and used here to
     * resolve attempts to get libraries by alias name.
     */
    private final Map<String, String> aliasToName = new LinkedHashMap<>();
    /**
     * A macros table with fresh registries.
     */
    private final Macros macros;
    /**
     * Is the middleware home scanned for libraries and extensions?
     */
    private final boolean scanMiddlewareHome;
    /**
     * Has the installation already been scanned for libraries and extensions?
     */
    private boolean scanned;
    /**
     * Name-to-aliases table, sorted by name to allow look-up via binary search.
     */
    private Map.Entry<String, String>[] nameToAliases;

    /**
     * The canonical empty string array.
     */
    private static final String[] NO_ALIASES = new String[0];

    /**
     * One comparator serves both sorting and searching. Array elements are alias-to-name entries
     * compared by their value, which is the library name. In binarySearch the bare String key is
     * compared as itself. Sorting by value places all aliases of one name next to each other,
     * which getAliases relies on. The casts are unchecked, hence the suppression.
     */
    @SuppressWarnings("unchecked")
    private static final Comparator<Object> ALIAS_COMPARATOR = (o1, o2) -> {
        String s1 = o1 instanceof String? (String)o1 : ((Map.Entry<String, String>) o1).getValue();
        String s2 = o2 instanceof String? (String)o2 : ((Map.Entry<String, String>) o2).getValue();
        return s1.compareTo(s2);
    };

    /**
     * Convenience form: it builds a specification reader over the default name space with the
     * given validating flag and a synchronized comment pool. Scanning is on, there are no
     * additional libraries, and the base directory falls back to the middleware home or the
     * temporary directory.
     */
    public Installation(Path middlewareHome, boolean validating, Log log) throws CommandException {
        this(middlewareHome, new ExportSpecificationReader(NameSpace.defaultNameSpace(), null, validating, false), StringPool.synchronizedPool(),
             log);
    }

    /**
     * Construct a scanning Installation.
     *
     * @param middlewareHome the middleware directory to use for scanning libraries, or null.
     */
    public Installation(Path middlewareHome, ExportSpecificationReader specificationReader, StringPool commentPool,
                        Log log) throws
                                                                                                          CommandException {
        // Scanning is on here, there are no additional libraries, and because the base directory
        // is null it falls back to middlewareHome, or to java.io.tmpdir if that is also null.
        this(middlewareHome, true, null, null, specificationReader, commentPool, log);
    }

    /**
     * Construct an installation specifying a scan, base directory and predefined libraries.
     *
     * @param middlewareHome      the middleware directory to use for scanning libraries, or null.
     * @param scanMiddlewareHome  whether to scan the middlewareHome for libraries.
     * @param additionalLibraries libraries to add to the installation, by origin.
     * @param baseDirectory       the base directory against which other paths in library definitions are resolved.
     */
    public Installation(Path middlewareHome, boolean scanMiddlewareHome,
                        Map<Object, List<Path>> additionalLibraries,
                        Path baseDirectory, ExportSpecificationReader specificationReader, StringPool commentPool,
                        Log log) throws
                                                                                                                 CommandException {
        // Both arguments are dereferenced further down (isSchemaValidating and the comments-reader
        // constructor), so they are rejected up front with a clear message.
        if (specificationReader == null) {
            throw new NullPointerException("specificationReader == null");
        }
        if (commentPool == null) {
            throw new NullPointerException("commentPool == null");
        }
        this.middlewareHome = middlewareHome;
        // When scanning is not requested, scan() skips the middleware home but still loads the
        // additional libraries.
        this.scanMiddlewareHome = scanMiddlewareHome;
        // Kept as given and may be null, which scan() treats as none. Each key is an origin
        // object, and each listed path must end in .library or .jar, or scan() throws.
        this.additionalLibraries = additionalLibraries;
        // Example: with baseDirectory null and middlewareHome /mw, paths in log messages are shown
        // relative to /mw. With both null they are shown relative to the java.io.tmpdir directory.
        if (baseDirectory != null) {
            this.baseDirectory = baseDirectory;
        } else if (middlewareHome != null) {
            this.baseDirectory = middlewareHome;
        } else {
            this.baseDirectory = Paths.get(System.getProperty("java.io.tmpdir"));
        }
        this.specificationReader = specificationReader;
        // The specification reader's validation setting is passed on to the comment and library
        // readers, so all readers validate the same way.
        boolean validating = specificationReader.isSchemaValidating();
        this.commentReader = new RemediationCommentsReader(commentPool, validating, false);
        // The readers are nested: the library reader wraps the specification and comment readers,
        // and the manifest reader wraps the library reader. loadLibrary reaches the library reader
        // through manifestReader.getLibraryReader().
        ExportLibraryReader libraryReader = new ExportLibraryReader(specificationReader, this.commentReader, validating, false);
        this.manifestReader = new ExtensionManifestReader(libraryReader);
        this.log = log;
        // The macro table is built from the middleware home. Its map is passed to every library
        // read and copied for every extension read.
        this.macros = new Macros(middlewareHome, log);
    }

    /**
     * Only reads made after this call see the new macro. Libraries already loaded by an earlier
     * scan are not read again.
     */
    public void addMacro(String key, String value) {
        this.macros.addMacro(key, value);
    }

    public Path getMiddlewareHome() {
        return this.middlewareHome;
    }

    public Path getBaseDirectory() {
        return this.baseDirectory;
    }

    /**
     * Get all of the libraries.
     *
     * @return the libraries.
     */
    public Collection<FileExportLibrary> getLibraries() {
        // Returns the live values view of the ID map, in first-registration order. Libraries added
        // later through getExtension or getManifestLibrary appear in it.
        this.scan();
        return this.idToLibrary.values();
    }

    /**
     * Get the aliases for a library name.
     *
     * @param name a library name.
     * @return the aliases.
     */
    public String[] getAliases(String name) {
        // The sorted entry array is built once, on the first call, from aliasToName as it is at
        // that time, and is reused on later calls.
        this.scan();
        if (this.nameToAliases == null) {
            // The entries are placed in an array of raw Map.Entry type and ordered by target name
            // with ALIAS_COMPARATOR.
            this.nameToAliases = this.aliasToName.entrySet().toArray(new Map.Entry[this.aliasToName.size()]);
            Arrays.sort(this.nameToAliases, ALIAS_COMPARATOR);
        }
        // binarySearch may land on any entry with a matching value, so the two loops widen the
        // range in both directions. Example: values [a, lib, lib, lib, z] and a hit at 2. The
        // first loop moves index to 1 with count 2, because entry 0 is "a". The second loop raises
        // count to 3, stopping at "z". Aliases are taken from entries 1 through 3.
        int index = Arrays.binarySearch(this.nameToAliases, name, ALIAS_COMPARATOR);
        // A negative result means no alias targets this name; the shared empty array is returned.
        if (index < 0) {
            return NO_ALIASES;
        }
        int count = 1;
        while (index > 0 && name.equals(this.nameToAliases[index - 1].getValue())) {
            ++count;
            --index;
        }
        while (index + count < this.nameToAliases.length &&
               name.equals(this.nameToAliases[index + count].getValue())) {
            ++count;
        }
        String[] aliases = new String[count];
        for (int i = 0; i < count; ++i) {
            aliases[i] = this.nameToAliases[index + i].getKey();
        }
        // The collected aliases are sorted so callers get alphabetical order, whatever order they
        // had in the alias map.
        Arrays.sort(aliases);
        return aliases;
    }

    /**
     * Find the library with a given ID.
     *
     * @param id a library ID.
     * @return the library.
     */
    public FileExportLibrary findLibrary(String id) {
        // Lookup order is ID, then synthetic ID, then name. Before the name lookup, getOrDefault
        // replaces the key with its alias target once. Example: with alias "old" mapped to "new"
        // and a library named "new", findLibrary("old") returns that library. Only one alias step
        // is taken here; longer chains are only checked and reported by scan().
        this.scan();
        FileExportLibrary library = this.idToLibrary.get(id);
        if (library == null) {
            library = this.syntheticIdToLibrary.get(id);
        }
        if (library == null) {
            // A key that is not an alias is looked up as a name unchanged.
            library = this.nameToLibrary.get(aliasToName.getOrDefault(id, id));
        }
        return library;
    }

    /**
     * Find the manifest library with a given source file path.
     *
     * @param path a manifest library source file path.
     * @return the library.
     */
    public FileExportLibrary findManifestLibrary(Path path) {
        // The key is the Path exactly as passed to loadLibrary. Path equality does not consult the
        // file system, so the same file written another way does not match.
        this.scan();
        return this.pathToManifestLibrary.get(path);
    }

    /**
     * Find an extension by its ID.
     *
     * @param id the extension ID.
     * @return the extension.
     */
    public Extension findExtension(String id) {
        // Extension IDs come from the JAR file name without its last suffix; see loadExtension.
        this.scan();
        return this.idToExtension.get(id);
    }

    /**
     * Find an extension in JAR file.
     *
     * @param path the path of the JAR file.
     * @return the extension.
     */
    public Extension findExtension(Path path) {
        // Keys are the paths given to loadExtension; during the scan these are normalized paths
        // resolved from bundles.info entries.
        this.scan();
        return this.pathToExtension.get(path);
    }

    /**
     * Get (by reading the extension manifest in a file) an extension given (1) an object identifying its origin; (2)
     * the extension JAR file path; (3) the pathname of the manifest entry in the JAR file. Registers the extension and
     * its libraries, and resolves the references of those libraries.
     *
     * @param filePath     the pathname of the extension JAR file.
     * @param manifestPath the pathname of the manifest entry file in the extension JAR.
     * @return the extension.
     */
    public Extension getExtension(Object origin, Path filePath, Path manifestPath) throws CommandException {
        {
            // This call also triggers the initial scan, so a newly read extension is checked for
            // duplicates against everything already scanned.
            Extension extension = this.findExtension(filePath);
            if (extension != null) {
                return extension;
            }
        }
        try {
            // Passing true registers the extension's libraries in the maps, so findLibrary can
            // resolve references among them and to scanned libraries.
            Extension extension = this.loadExtension(origin, filePath, manifestPath, true);
            for (FileExportLibrary library : extension.getLibraries()) {
                // Only this extension's libraries are resolved here, with no manifest cache.
                // Libraries from the scan were already resolved at its end.
                library.resolve(specificationReader, this.commentReader, this::findLibrary, null, log);
            }
            return extension;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Checked parse and I/O failures are turned into a CommandException that names the
            // extension file.
            throw new CommandException(e, "extension %s not read: %s", filePath, e);
        }
    }

    /**
     * Get the library of a given library-manifest source file. Registers the library and resolves its references.
     *
     * @param path the pathname of the source file.
     * @return the library.
     */
    public ExportLibrary getManifestLibrary(Path path) throws CommandException {
        {
            // Every .library file found by the scan or listed among the additional libraries is
            // already registered, so it is returned without reading it again.
            ExportLibrary library = this.findManifestLibrary(path);
            if (library != null) {
                return library;
            }
        }
        try {
            // The library is registered before it is resolved, so findLibrary can see it during
            // its own resolution.
            FileExportLibrary library = this.loadLibrary(path);
            if (library != null) {
                library.resolve(specificationReader, this.commentReader, this::findLibrary, null, log);
            }
            return library;
        } catch (NoSuchFileException e) {
            throw new CommandException(e, "library %s not found: %s", path, e);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new CommandException(e, "library %s not read: %s", path, e);
        }
    }

    /**
     * Reads one library file with the current macro map and registers it under that path.
     * addLibrary enters it in the path map only when the path ends in .library.
     */
    private FileExportLibrary loadLibrary(Path libraryPath) throws ParserConfigurationException, SAXException,
                                                                    IOException {
        FileExportLibrary library = this.manifestReader.getLibraryReader().read(libraryPath, this.macros.getMacros(), this.log);
        this.addLibrary(library, libraryPath);
        return library;
    }

    /**
     * Load an extension from its manifest and return it. Record the extension in the Installation's maps. The
     * resolution of manifest entries is done in a subsequent phase under the resolver's control.
     *
     * @param filePath   the pathname of the extension.
     * @param addLibrary whether to add the manifest libraries to the installation registry.
     * @return the extension.
     */
    private Extension loadExtension(Object origin, Path filePath, Path manifestPath, boolean addLibrary) throws
                                                                                                                IOException,
                                                                                                                ParserConfigurationException,
                                                                                                                SAXException {
        // The extension ID is the file name up to its last dot. Example:
        // /mw/plugins/oracle.ide.foo.jar gives the ID oracle.ide.foo.
        String fileName = filePath.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        String id = fileName.substring(0, dot);

        // A copy is made so the extension-specific install-home macro does not leak into the
        // shared map used for other reads.
        Map<String, String> extensionMacros = new HashMap<>(macros.getMacros());
        extensionMacros.put("ide.extension.install.home", id);

        List<FileExportLibrary> libraries = new ArrayList<>();
        // The manifest is read into a local list before any duplicate check, so a duplicate
        // extension is still parsed, but its libraries are never registered.
        this.manifestReader.scan(manifestPath, extensionMacros, libraries, aliasToName, this.log);

        /* register the extension */
        Extension extension = new Extension(origin, id, filePath, libraries);
        // The first extension registered with an ID wins. On a duplicate, the new object is
        // entered in no map and the existing one is returned.
        Extension idPredecessor = this.idToExtension.putIfAbsent(id, extension);
        if (idPredecessor != null) {
            // Two cases are told apart: different files that share an ID, and the same file listed
            // twice, for example in two bundles.info files. isSameFile can throw IOException,
            // which reaches the caller.
            if (!Files.isSameFile(extension.getFilePath(), idPredecessor.getFilePath())) {
                this.log.warning(
                        "installation-duplicate-extension",
                        "duplicate id \"%s\" from extensions %s and %s",
                        id,
                        this.path(idPredecessor),
                        this.path(extension)).scope(filePath);
            } else {
                String originPredecessor;
                // The origin is the bundles.info path for scanned extensions and the caller's
                // object otherwise. A Path is shown relative to the base directory; anything else
                // through toString.
                if (idPredecessor.getOrigin() instanceof Path) {
                    originPredecessor = Paths.relativize((Path) idPredecessor.getOrigin(), this.baseDirectory);
                } else {
                    originPredecessor = idPredecessor.getOrigin().toString();
                }
                String originExtension;
                if (extension.getOrigin() instanceof Path) {
                    originExtension = Paths.relativize((Path) extension.getOrigin(), this.baseDirectory);
                } else {
                    originExtension = extension.getOrigin().toString();
                }
                this.log.warning(
                        "installation-duplicate-extension",
                        "duplicate extension \"%s\" at %s from bundles.info files %s and %s",
                        id,
                        extension.getFilePath(),
                        originPredecessor,
                        originExtension)
                        .scope(filePath);
            }
            return idPredecessor;
        }

        // This point is reached only for a new ID. If another extension already holds this path,
        // an error is logged and that earlier extension is returned, and the new one's libraries
        // are not registered.
        Extension pathPredecessor = this.pathToExtension.putIfAbsent(filePath, extension);
        if (pathPredecessor != null && pathPredecessor != extension) {
            this.log.error(
                    "installation-duplicate-path",
                    "duplicate path \"%s\" from extensions %s and %s",
                    Paths.relativize(filePath, this.baseDirectory),
                    pathPredecessor.getId(),
                    extension.getId()).scope(filePath);
            return pathPredecessor;
        }

        /* register the extension's libraries */
        if (addLibrary) {
            for (FileExportLibrary library : libraries) {
                this.addLibrary(library, filePath);
            }
        }

        return extension;
    }

    /**
     * Get the pathname of an extension file for logging.
     *
     * @param extension the extension.
     * @return the pathname relativized to the base directory.
     */
    private String path(Extension extension) {
        // Used in duplicate-ID warnings to show which JAR each conflicting extension came from.
        return Paths.relativize(extension.getFilePath(), this.baseDirectory);
    }

    /**
     * Register a library in the installation indices.
     *
     * @param library                the library.
     * @param libraryOrExtensionPath the library source file or the extension file defining the library.
     */
    private void addLibrary(FileExportLibrary library, Path libraryOrExtensionPath) {
        /* register the library in the library maps */
        String id = library.getId();
        // All three putIfAbsent calls run before any logging, so a library can lose one key and
        // win another. Example: a library with a duplicate ID but a new name is found by name but
        // not by ID.
        FileExportLibrary idPredecessor = this.idToLibrary.putIfAbsent(id, library);
        String syntheticId = library.getSyntheticId();
        FileExportLibrary syntheticIdPredecessor = this.syntheticIdToLibrary.putIfAbsent(syntheticId,
                                                                                                          library);
        FileExportLibrary namePredecessor = this.nameToLibrary.putIfAbsent(library.getName(), library);

        /* log multiply-defined ids */
        if (idPredecessor != null && idPredecessor != library) {
            this.log.warning(
                    "installation-duplicate-library",
                    "duplicate id \"%s\": library \"%s\" at %s precedes \"%s\" at %s",
                    id,
                    idPredecessor.getName(),
                    this.path(idPredecessor),
                    library.getName(),
                    this.path(library)).scope(libraryOrExtensionPath);
        }

        /* log multiply-defined synthetic ids */
        if (syntheticIdPredecessor != null && syntheticIdPredecessor != library) {
            this.log.warning(
                    "installation-duplicate-library",
                    "duplicate synthetic id \"%s\": library %s (\"%s\") at %s precedes %s (\"%s\") at %s",
                    syntheticId,
                    syntheticIdPredecessor.getId(),
                    syntheticIdPredecessor.getName(),
                    this.path(syntheticIdPredecessor),
                    library.getId(),
                    library.getName(),
                    this.path(library)).scope(libraryOrExtensionPath);
        }

        /* log multiply-defined names */
        if (namePredecessor != null && namePredecessor != library) {
            this.log.warning(
                    "installation-duplicate-library",
                    "duplicate name \"%s\": library %s at %s precedes %s at %s",
                    library.getName(),
                    namePredecessor.getId(),
                    this.path(namePredecessor),
                    library.getId(),
                    this.path(library)).scope(libraryOrExtensionPath);
        }

        /* register the library in the manifest path maps */
        if (Paths.hasSuffix(libraryOrExtensionPath, ".library")) {
            ExportLibrary pathPredecessor = this.pathToManifestLibrary
                    .putIfAbsent(libraryOrExtensionPath, library);
            // A second, different library under the same manifest path is logged as an error
            // rather than a warning, and the first stays registered.
            if (pathPredecessor != null && pathPredecessor != library) {
                this.log.error(
                        "installation-duplicate-library",
                        "duplicate path \"%s\": library %s (\"%s\") precedes %s (\"%s\")",
                        libraryOrExtensionPath,
                        pathPredecessor.getId(),
                        pathPredecessor.getName(),
                        library.getId(),
                        library.getName()).scope(libraryOrExtensionPath);
            }
        }
    }

    /**
     * Get the pathname of a library's source file for logging.
     *
     * @param library the library.
     * @return the pathname relativized to the base directory.
     */
    private String path(FileExportLibrary library) {
        // The library's origin, shown relative to the base directory, is used in the
        // duplicate-library messages above.
        return Paths.relativize(library.getOrigin(), this.baseDirectory);
    }

    /**
     * Scan the installation (once) for extensions and libraries, add the additional libraries, check the library
     * aliases and resolve the references within all libraries.
     */
    private void scan() {
        // The flag is set before any work starts, so lookups made during the scan return here
        // instead of scanning again. This includes findLibrary calls made by library.resolve. It
        // also means that if the scan ends with an exception, later calls do not retry it.
        if (this.scanned) {
            return;
        }
        this.scanned = true;
        // If a home is given but scanning is off, nothing is logged and only the additional
        // libraries below are loaded.
        if (this.middlewareHome != null && this.scanMiddlewareHome) {
            this.log.note(
                    "installation-scanning",
                    "Scanning installation at %s for extensions and libraries",
                    this.middlewareHome);

            // Extensions listed in the bundles.info files of the JDeveloper configuration directory.
            {
                // The top-level configuration directory. If it is missing, the NoSuchFileException
                // handler below logs an error and the product pass still runs.
                Path configurationDirectory = this.middlewareHome.resolve("jdeveloper/configuration");

                try (DirectoryStream<Path> stream = Files.newDirectoryStream(configurationDirectory,
                                                                             "*bundles.info")) {
                    // Files are processed in the order given by Iterables.sortedList, so the
                    // first-registered duplicate does not depend on the order of the directory
                    // listing.
                    for (Path bundlesInfoFile : Iterables.sortedList(stream)) {
                        try (BufferedReader reader = Files.newBufferedReader(bundlesInfoFile)) {
                            try {
                                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                                    // Fields are split on commas, and the third field is taken as
                                    // the extension path relative to the configuration directory.
                                    // Lines with fewer than three fields are skipped.
                                    String[] fields = line.split(",");
                                    if (fields.length < 3) {
                                        continue;
                                    }
                                    // Example: with the configuration directory
                                    // /mw/jdeveloper/configuration and a third field
                                    // ../../plugins/x.jar, resolve then normalize gives
                                    // /mw/plugins/x.jar. The normalized form becomes the
                                    // pathToExtension key.
                                    Path extensionPath = configurationDirectory.resolve(fields[2]).normalize();
                                    // This local log shadows the field. It marks errors about a
                                    // single entry with the bundles.info file that listed it.
                                    Log log = this.log.child(new Tag("scope", new PathKey(bundlesInfoFile)));
                                    // The JAR is opened as a file system, and try-with-resources
                                    // closes it once the extension is loaded. A JAR without
                                    // META-INF/extension.xml is skipped without a message.
                                    try (FileSystem containerFileSystem = NestedFileSystemProvider.newFileSystem(
                                            extensionPath)) {
                                        Path manifestPath = containerFileSystem.getPath("/")
                                                                               .resolve("META-INF/extension.xml");
                                        if (Files.exists(manifestPath)) {
                                            try {
                                                // The bundles.info path is recorded as the origin,
                                                // so duplicate-extension warnings can name the
                                                // listing files involved.
                                                this.loadExtension(bundlesInfoFile, extensionPath,
                                                                                      manifestPath, true);
                                            } catch (IOException | SAXException | ParserConfigurationException e) {
                                                log.error(
                                                        "extension-unread",
                                                        "extension %s not scanned: %s",
                                                        new PathKey(extensionPath),
                                                        e);
                                            }
                                        }
                                    } catch (NoSuchFileException | FileSystemNotFoundException e) {
                                        /*
                                         * this happens if the bundles.info contains extension files that are missing
                                         */
                                        log.error(
                                                "installation-bundle-absent",
                                                "bundle file %s not found",
                                                new PathKey(extensionPath));
                                    } catch (IOException e) {
                                        // Any other I/O failure opening the JAR is logged with its
                                        // exception, and reading continues with the next line.
                                        log.error(
                                                "installation-bundle-unread",
                                                "bundle file %s not read: %s",
                                                new PathKey(extensionPath),
                                                e);
                                    }
                                }
                            } catch (IOException e) {
                                // A failure while reading lines ends this file only. Failures
                                // opening the reader are outside this try and go to the
                                // directory-level handlers below.
                                this.log.error(
                                        "bundle-info-unread",
                                        "bundles.info file %s not scanned: %s",
                                        new PathKey(bundlesInfoFile),
                                        e).scope(bundlesInfoFile);
                            }
                        }
                    }
                } catch (NoSuchFileException e) {
                    // A missing configuration directory is reported, and the scan goes on with the
                    // product directories.
                    this.log.error(
                            "installation-config-absent",
                            "JDeveloper configuration directory %s not present",
                            new PathKey(configurationDirectory))
                            .scope(configurationDirectory);
                } catch (IOException e) {
                    // Any other I/O failure listing the configuration directory is logged against
                    // that directory.
                    this.log.error(
                            "installation-config-unread",
                            "JDeveloper configuration directory %s not scanned: %s",
                            new PathKey(configurationDirectory),
                            e).scope(configurationDirectory);
                }
            }

            // The timing measures only the product-directory pass, not the configuration-directory
            // pass above.
            long start = System.currentTimeMillis();

            // The filter keeps only subdirectories of the middleware home, and each one is treated
            // as a product directory.
            try (DirectoryStream<Path> productStream = Files.newDirectoryStream(this.middlewareHome,
                                                                                candidate -> Files.isDirectory(
                                                                                        candidate))) {
                for (Path productDirectory : Iterables.sortedList(productStream)) {
                    // Example: /mw/oracle_common becomes /mw/oracle_common/plugins/jdeveloper.
                    Path productJDeveloperDirectory = productDirectory.resolve("plugins/jdeveloper");

                    // Directly-registered extensions
                    {
                        Path productConfigurationDirectory = productJDeveloperDirectory.resolve(
                                "configuration");
                        // Unlike the top-level configuration directory, a product without this
                        // directory is skipped without a message.
                        if (Files.isDirectory(productConfigurationDirectory)) {
                            try (DirectoryStream<Path> stream = Files.newDirectoryStream(
                                    productConfigurationDirectory,
                                    "*bundles.info")) {
                                // Lines are handled the same way as in the top-level pass, but
                                // relative paths resolve against this product's configuration
                                // directory.
                                for (Path bundlesInfoFile : Iterables.sortedList(stream)) {
                                    try (BufferedReader reader = Files.newBufferedReader(bundlesInfoFile)) {
                                        try {
                                            for (String line = reader.readLine();
                                                 line != null; line = reader.readLine()) {
                                                String[] fields = line.split(",");
                                                if (fields.length < 3) {
                                                    continue;
                                                }
                                                // Example: in
                                                // /mw/p/plugins/jdeveloper/configuration, the field
                                                // ../extensions/e.jar becomes
                                                // /mw/p/plugins/jdeveloper/extensions/e.jar.
                                                Path extensionPath = productConfigurationDirectory.resolve(fields[2])
                                                                                                  .normalize();
                                                Log log = this.log.child(new Tag("scope", new PathKey(bundlesInfoFile)));
                                                try (FileSystem containerFileSystem = NestedFileSystemProvider.newFileSystem(
                                                        extensionPath)) {
                                                    Path manifestPath = containerFileSystem.getPath("/")
                                                                                           .resolve("META-INF/extension.xml");
                                                    // As above, a JAR without an extension manifest is
                                                    // passed over without a message.
                                                    if (Files.exists(manifestPath)) {
                                                        try {
                                                            this.loadExtension(bundlesInfoFile, extensionPath,
                                                                                                  manifestPath, true);
                                                        } catch (IOException | SAXException | ParserConfigurationException e) {
                                                            log.error(
                                                                    "extension-unread",
                                                                    "extension %s not scanned: %s",
                                                                    new PathKey(extensionPath),
                                                                    e);
                                                        }
                                                    }
                                                } catch (NoSuchFileException | FileSystemNotFoundException e) {
                                                        /*
                                                         * this happens if the bundles.info contains extension files
                                                         * that are missing
                                                         */
                                                    log.error(
                                                            "installation-bundle-absent",
                                                            "bundle file %s not found",
                                                            new PathKey(extensionPath));
                                                } catch (IOException e) {
                                                    log.error(
                                                            "installation-bundle-unread",
                                                            "bundle file %s not read: %s",
                                                            new PathKey(extensionPath),
                                                            e);
                                                }
                                            }
                                        } catch (IOException e) {
                                            // A read failure ends this bundles.info file only;
                                            // other listing files are still processed.
                                            this.log.error(
                                                    "bundlesinfo-unread",
                                                    "bundles.info file %s not scanned: %s",
                                                    new PathKey(bundlesInfoFile),
                                                    e).scope(bundlesInfoFile);
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // A failure listing this product's configuration directory is
                                // logged, and the product's libraries directory is still scanned.
                                this.log.error(
                                        "installation-configuration-unread",
                                        "middleware configuration directory %s not scanned: %s",
                                        new PathKey(productConfigurationDirectory),
                                        e)
                                        .scope(productConfigurationDirectory);
                            }
                        }
                    }

                    // Directly-registered libraries
                    {
                        Path productLibrariesDirectory = productJDeveloperDirectory.resolve("libraries");
                        if (Files.isDirectory(productLibrariesDirectory)) {
                            try (DirectoryStream<Path> libraryStream = Files.newDirectoryStream(
                                    productLibrariesDirectory,
                                    "*.library")) {
                                // Each .library file is read in sorted order. A failure is logged
                                // for that file, and the loop goes on to the next.
                                for (Path libraryPath : Iterables.sortedList(libraryStream)) {
                                    try {
                                        // The library is only loaded and registered here; its
                                        // references are resolved after all sources are loaded.
                                        this.loadLibrary(libraryPath);
                                    } catch (ParserConfigurationException | IOException | SAXException e) {
                                        this.log.error(
                                                "installation-library-unread",
                                                "library %s not read: %s",
                                                new PathKey(libraryPath),
                                                e)
                                                .scope(libraryPath);
                                    }
                                }
                            } catch (IOException e) {
                                this.log.error(
                                        "installation-libraries-unread",
                                        "middleware libraries directory %s not scanned: %s",
                                        new PathKey(productLibrariesDirectory),
                                        e)
                                        .scope(productLibrariesDirectory);
                            }
                        }
                    }

                    // A misnamed "library" directory is ignored with a warning
                    {
                        Path productLibraryDirectory = productJDeveloperDirectory.resolve("library");
                        // The contents of a "library" directory are never read; it only produces
                        // this warning.
                        if (Files.isDirectory(productLibraryDirectory)) {
                            this.log.warning(
                                    "installation-bogus-directory",
                                    "\"library\" directory in middleware plugin directory %s ignored: possibly \"libraries\" directory was intended",
                                    new PathKey(productJDeveloperDirectory)).scope(productLibraryDirectory);
                        }
                    }
                }
            } catch (IOException e) {
                // A failure listing the product directories ends the product pass. The additional
                // libraries, alias checks and resolution below still run.
                this.log.error(
                        "installation-unread",
                        "middleware home %s plugin directories not scanned: %s",
                        this.middlewareHome,
                        e)
                        .scope(this.middlewareHome);
            }

            long end = System.currentTimeMillis();
            // Elapsed wall-clock milliseconds for the product pass.
            this.log.note("installation-scan-time", "time to scan installation for libraries: %dms", end - start);
        } else if (this.middlewareHome == null) {
            // Reached only when there is no home; a home with scanning turned off gives no note.
            this.log.note("installation-not-scanned", "Not scanning installation: no middleware home supplied");
        }

        // Add registered libraries
        if (additionalLibraries != null) {
            // Additional libraries are loaded after the scan, so on duplicate IDs, names or paths
            // the scanned items are kept, because the first entry wins.
            for (Map.Entry<Object, List<Path>> entry : additionalLibraries.entrySet()) {
                for (Path path : entry.getValue()) {
                    // The suffix chooses the loader. Any other suffix throws IllegalStateException
                    // out of scan() and out of the lookup that started it.
                    switch (Paths.getSuffix(path)) {
                        case ".library" -> {
                            // A manifest already loaded from this exact path, for example by the
                            // scan, is not read again.
                            ExportLibrary library = this.pathToManifestLibrary.get(path);
                            if (library == null) {
                                try {
                                    // A read failure is logged against the path, and the remaining
                                    // additional libraries are still processed.
                                    this.loadLibrary(path);
                                } catch (ParserConfigurationException | IOException | SAXException e) {
                                    log.error(
                                            "installation-library-unread",
                                            "library %s not read: %s",
                                            new PathKey(path),
                                            e).scope(path);
                                }
                            }
                        }
                        case ".jar" -> {
                            // An extension already registered under this exact path is skipped.
                            Extension extension = this.pathToExtension.get(path);
                            if (extension == null) {
                                try (FileSystem containerFileSystem = NestedFileSystemProvider.newFileSystem(
                                        path)) {
                                    Path manifestPath = containerFileSystem.getPath("/")
                                                                           .resolve("META-INF/extension.xml");
                                    if (Files.exists(manifestPath)) {
                                        try {
                                            // The entry key is the origin, shown in
                                            // duplicate-extension warnings.
                                            this.loadExtension(entry.getKey(), path, manifestPath, true);
                                        } catch (IOException | SAXException | ParserConfigurationException e) {
                                            this.log.error(
                                                    "installation-extension-unread",
                                                    "extension %s not scanned: %s",
                                                    new PathKey(path),
                                                    e);
                                        }
                                    }
                                } catch (NoSuchFileException | FileSystemNotFoundException e) {
                                    // A missing or unopenable JAR is logged as absent and the loop
                                    // continues.
                                    this.log.error(
                                            "installation-extension-absent",
                                            "bundle file %s not found",
                                            new PathKey(path));
                                } catch (IOException e) {
                                    this.log.error(
                                            "installation-extension-unread",
                                            "bundle file %s not read: %s",
                                            new PathKey(path),
                                            e);
                                }
                            }
                        }
                        default -> throw new IllegalStateException("\".library\" or \".jar\" suffix required: " + path);
                    }
                }
            }
        }

        // Resolve library aliases
        Map<String, FileExportLibrary> resolver = new LinkedHashMap<>();
        for (FileExportLibrary library : this.nameToLibrary.values()) {
            resolver.putIfAbsent(library.getId(), library);
            resolver.putIfAbsent(library.getName(), library);
            resolver.putIfAbsent(library.getSyntheticId(), library);
        }
        // Each alias is checked in two steps: first whether it hides a real library key, then
        // whether its chain of targets ends at a library.
        for (Map.Entry<String, String> entry : this.aliasToName.entrySet()) {
            String alias = entry.getKey();
            String target = entry.getValue();
            // An alias equal to an existing library's ID, name or synthetic ID is reported,
            // because findLibrary's ID and synthetic-ID lookups come before the alias step and the
            // name lookup follows the alias.
            FileExportLibrary overriddenLibrary = resolver.get(alias);
            if (overriddenLibrary != null) {
                this.log.warning(
                        "installation-alias-override",
                        "library alias \"%s\" (to \"%s\") overrides explicit definition of \"%s\" from %s",
                        alias,
                        target,
                        alias,
                        Paths.relativize(overriddenLibrary.getOrigin(), this.baseDirectory));
            }
            // targets records each name visited. The loop ends at a library key, a repeated name
            // or a name that is neither a library nor an alias.
            List<String> targets = new ArrayList<>();
            String name = target;
            for (; ; ) {
                // Cycle example: with aliases a to b and b to a, checking alias a visits b and
                // then a, then meets b again. targets becomes [b, a, b] and the message is "a" ->
                // "b" -> "a" -> "b".
                if (targets.contains(name)) {
                    targets.add(name);
                    this.log.error(
                            "installation-alias-cycle",
                            "library alias \"%s\" is cyclical: %s",
                            alias,
                            chain(alias, targets, ""));
                    break;
                }

                targets.add(name);
                // Library keys are checked before aliases, so a name that is both a library and an
                // alias ends the chain at the library.
                if (!resolver.containsKey(name)) {
                    if (this.aliasToName.containsKey(name)) {
                        name = this.aliasToName.get(name);
                        continue;
                    }
                    // Dead-end example: with alias x to y, where y is neither a library key nor an
                    // alias, the message is "x" -> "y" (undefined).
                    this.log.error(
                            "installation-alias-unresolved",
                            "library alias \"%s\" does not resolve to a library: %s",
                            alias,
                            chain(alias, targets, " (undefined)"));
                    break;
                }

                // More than one target means at least one further alias was followed. Example: a
                // to b, b to lib gives targets [b, lib] and a warning. Such a chain is allowed but
                // reported.
                if (targets.size() > 1) {
                    this.log.warning(
                            "installation-alias-indirect",
                            "library alias \"%s\" resolves indirectly: %s",
                            alias,
                            chain(alias, targets, ""));
                }
                break;
            }
        }

        // Resolve all libraries
        Map<URLKey, URL[]> manifestCache = new HashMap<>();
        long resolveStart = System.currentTimeMillis();
        // Every library in the ID map is resolved, including those from extensions and additional
        // paths. findLibrary does not scan again because the flag is already set.
        for (FileExportLibrary library : this.idToLibrary.values()) {
            library.resolve(specificationReader, this.commentReader, this::findLibrary, manifestCache, this.log);
        }
        // The elapsed milliseconds are cast to int for the %d format.
        this.log.note(
                "installation-resolution-complete",
                "Library resolution completed in %dms",
                (int) (System.currentTimeMillis() - resolveStart));
    }

    /**
     * Formats an alias chain for log messages: the quoted alias, then each quoted target joined by
     * arrows, then the tail text. Example: alias x, targets [y], tail " (undefined)" gives "x" ->
     * "y" (undefined). Callers always add at least one target first, so the final get never sees
     * an empty list.
     */
    private static String chain(String alias, List<String> targets, String tail) {
        StringBuilder builder = new StringBuilder();
        builder.append('"')
               .append(alias)
               .append("\" -> ");
        // All targets but the last are followed by an arrow; the last is written separately so no
        // arrow trails it.
        for (int i = 0; i < targets.size() - 1; ++i) {
            builder
                    .append('"')
                    .append(targets.get(i))
                    .append("\" -> ");
        }
        builder
                .append('"')
                .append(targets.get(targets.size() - 1))
                .append('"')
                .append(tail);
        return builder.toString();
    }
}
