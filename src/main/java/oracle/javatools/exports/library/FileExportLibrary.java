/*
 * Describes a library read from the file system and turns it into resolved data on the first call
 * to resolve. Export specifications are merged per profile key, and remediation comments are
 * merged so the first comment for a key wins. The class path is expanded from supplied entries,
 * from the Class-Path attribute of each container's manifest (followed recursively), and from
 * dependency libraries. Resolution sets a flag first, so later calls do nothing. An identity map
 * shared through the recursion tracks which libraries are still in progress, and a manifest cache
 * is passed on to dependencies. Getters for resolved data throw IllegalStateException until
 * resolve has started.
 */
package oracle.javatools.exports.library;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.jar.Manifest;

import javax.xml.parsers.ParserConfigurationException;

import oracle.ide.net.JarUtil;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLKey;
import oracle.ide.net.URLPath;
import oracle.javatools.exports.comment.RemediationCommentsReader;
import oracle.javatools.exports.common.Arrays;
import oracle.javatools.exports.common.UnmodifiableArrayWrapper;
import oracle.javatools.exports.common.UnmodifiableMappingArrayWrapper;
import oracle.javatools.exports.common.UnmodifiableMappingListWrapper;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.message.Scope;
import oracle.javatools.exports.message.Severity;
import oracle.javatools.exports.specification.ExportLinkage;
import oracle.javatools.exports.specification.ExportSpecification;
import oracle.javatools.exports.specification.ExportSpecificationReader;
import oracle.javatools.exports.specification.Merge;
import oracle.javatools.exports.specification.SpecificationScope;
import oracle.javatools.util.UnexpectedExceptionError;

import org.xml.sax.SAXException;

/**
 * Description of an export library present on a platform file system.
 *
 */
public class FileExportLibrary implements ExportLibrary {
    /**
     * Library flags representing deployment, lock state, visibility, and loading to lazy class path.
     *
     */
    public enum LibraryFlag {
        /**
         * The library is deployed.
         */
        DEPLOYED,
        /**
         * The library cannot be edited.
         */
        LOCKED,
        /**
         * The library is not shown.
         */
        HIDDEN,
        /**
         * The library is loaded to the lazy class path.
         */
        LAZY;

        /**
         * The constant name in lower case, for example DEPLOYED gives "deployed".
         */
        public String getAttributeName() {
            return toString().toLowerCase();
        }
    }

    /**
     * Location the library was read from; it may be null, in which case the constructor numbers
     * the name instead. It is also the log scope for specification errors.
     */
    private final URL origin;
    /**
     * Identification of the extension that created the library, if any.
     */
    private final String extensionId;
    /**
     * Display name of the library or extension.
     */
    private final String name;
    /**
     * Synthetic library id. May be used in place of {@link #id} when the latter is absent.
     */
    private final String syntheticId;
    /**
     * The library's identifier.
     */
    private final String id;
    /**
     * The library description as a plain text.
     */
    private final String description;
    /**
     * Flags that determine how the library is treated on different profiles.
     */
    private final EnumSet<LibraryFlag> flags;

    /**
     * Specifications to be imported for different profile implementations.
     */
    private final Map<String, List<URL>> exportSpecificationPaths;

    /**
     * Comments on exported entries.
     */
    private final List<URL> remediationCommentsPaths;

    /**
     * Source path segment of the library.
     */
    private final List<URL> sourcePath;

    /**
     * Doc path segment of the library.
     */
    private final List<URL> docPath;

    /**
     * Endorsed directories path segment of the library.
     */
    private final List<URL> endorsedDirectoriesPath;

    /**
     * Endorsed source path segment of the library.
     */
    private final List<URL> endorsedSourcePath;

    /**
     * Endorsed doc path segment of the library.
     */
    private final List<URL> endorsedDocPath;

    /**
     * Libraries this library depends on.
     */
    private final List<LibraryDependency> dependencies;
    /**
     * The class path entries of the library's {@code classpath} attribute or the {@code classpath} elements.
     */
    private final List<ClassPathEntry> suppliedClassPathEntries;
    /**
     * The resolved entries for the supplied class path and the dependencies.
     */
    private ClassPathEntry[] resolvedClassPathEntries;
    /**
     * The elements of the entire class path in a valid order.
     */
    private ClassPathEntry[] expandedClassPathEntries;

    /**
     * Null before resolve; afterwards either the immutable empty map or a HashMap built by
     * merging, where the first comment for a key is kept.
     */
    private Map<String, String> resolvedRemediationComments;

    /**
     * Set at the start of resolve, not the end, so a later call returns at once; it also gates
     * every resolved-data getter.
     */
    private boolean resolvedDependencies;
    /**
     * OR-accumulated over supplied entries, generic project entries and dependency libraries
     * during resolve.
     */
    private boolean manifestClassPath;

    /**
     * Passes a null synthetic id, so the other constructor derives it from the extension id or
     * origin.
     */
    public FileExportLibrary(URL origin, String extensionId, String name, String id,
                             String description, EnumSet<LibraryFlag> flags,
                             List<ClassPathEntry> suppliedClassPathEntries,
                             Map<String, List<URL>> exportSpecificationPaths, List<URL> remediationCommentsPaths, List<LibraryDependency> dependencies,
                             List<URL> sourcePath, List<URL> docPath,
                             List<URL> endorsedDirectoriesPath, List<URL> endorsedSourcePath, List<URL> endorsedDocPath) {
        this(origin, extensionId, name, null, id, description, flags,
             suppliedClassPathEntries, exportSpecificationPaths, remediationCommentsPaths, dependencies, sourcePath, docPath, endorsedDirectoriesPath,
             endorsedSourcePath, endorsedDocPath);
    }

    /**
     * Stores every list and map reference as given. Only the name and synthetic id are filled in
     * when they are missing.
     */
    public FileExportLibrary(URL origin, String extensionId, String name, String syntheticId, String id,
                             String description, EnumSet<LibraryFlag> flags,
                             List<ClassPathEntry> suppliedClassPathEntries,
                             Map<String, List<URL>> exportSpecificationPaths, List<URL> remediationCommentsPaths, List<LibraryDependency> dependencies,
                             List<URL> sourcePath, List<URL> docPath,
                             List<URL> endorsedDirectoriesPath, List<URL> endorsedSourcePath, List<URL> endorsedDocPath) {
        // A null key is not allowed; the empty string is the default key, which resolve labels
        // "default key" in messages.
        assert !exportSpecificationPaths.containsKey(null);

        if (name == null) {
            // Without a name, the origin's file name is used, or "unnamed-N" with a counter shared
            // by all instances (the first nameless library without origin gets "unnamed-1").
            name = origin != null ? URLFileSystem.getName(origin) : "unnamed-" + namelessCount.incrementAndGet();
        }
        if (syntheticId == null) {
            // The extension id takes precedence over the origin when deriving the synthetic id.
            syntheticId = extensionId != null ? ExportLibrary.syntheticId(extensionId, name) : ExportLibrary.syntheticId(origin, name);
        }

        this.origin = origin;
        this.extensionId = extensionId;
        this.syntheticId = syntheticId;
        this.id = id;
        this.name = name;
        this.description = description;
        this.flags = flags;
        this.suppliedClassPathEntries = suppliedClassPathEntries;
        this.exportSpecificationPaths = exportSpecificationPaths;
        this.remediationCommentsPaths = remediationCommentsPaths;
        this.dependencies = dependencies;
        this.sourcePath = sourcePath;
        this.docPath = docPath;
        this.endorsedDirectoriesPath = endorsedDirectoriesPath;
        this.endorsedSourcePath = endorsedSourcePath;
        this.endorsedDocPath = endorsedDocPath;
    }

    /**
     * Resolves the export specifications, the remediation comments and the class path of this library
     * and its dependencies. Multiple specifications for the same key are merged.
     */
    public void resolve(ExportSpecificationReader specificationReader, RemediationCommentsReader commentsReader,
                        Function<String, ?> nameOrIdResolver, Map<URLKey, URL[]> manifestCache, Log log) {
        // A fresh identity map per top-level call, so libraries are tracked by reference
        // regardless of how they define equals.
        resolve(new IdentityHashMap<>(), specificationReader, commentsReader, nameOrIdResolver, manifestCache, log);
    }

    private void resolve(Map<ExportLibrary, Boolean> resolvingLibraries, ExportSpecificationReader specificationReader, RemediationCommentsReader commentsReader,
                         Function<String, ?> nameOrIdResolver, Map<URLKey, URL[]> manifestCache, Log log) {
        // Already resolved, or resolution in progress higher up the call chain; the existing
        // results are used as they stand.
        if (resolvedDependencies) {
            return;
        }

        resolvedDependencies = true;

        // With no cache from the caller, one is made here and handed to every dependency resolved
        // below, so each manifest is read once per call.
        if (manifestCache == null) {
            manifestCache = new HashMap<>();
        }

        // Maps each profile key to its merged specification, or null when none could be read;
        // supplied entries resolve against it.
        Map<String, ExportSpecification> resolvedExportSpecifications = new HashMap<>();

        // create export specifications
        Scope libraryScope = new LibraryScope(null, this);
        for (Map.Entry<String, List<URL>> entry : exportSpecificationPaths.entrySet()) {
            List<ExportSpecification> specifications = new ArrayList<>();
            for (URL url : entry.getValue()) {
                try {
                    // Each URL gets its own scope and stream; a failed read is logged against the
                    // origin and the loop goes on to the next URL.
                    specifications.add(specificationReader.read(new SpecificationScope(libraryScope, ExportLinkage.LIBRARY, entry.getKey(), url, null),
                                                                url, URLFileSystem.openInputStream(url), log));
                } catch (FileNotFoundException e) {
                    resolvedExportSpecifications.put(entry.getKey(), null);
                    // The empty key is shown as "default key", any other key as key "name".
                    String key = entry.getKey().isEmpty() ? "default key" : "key \"" + entry.getKey() + "\"";
                    log.error("library-exports-absent", "library export specification %s for %s not found", URLFileSystem.getPlatformPathName(url), key).
                        scope(origin);
                } catch (ParserConfigurationException | IOException | SAXException e) {
                    resolvedExportSpecifications.put(entry.getKey(), null);
                    String key = entry.getKey().isEmpty() ? "default key" : "key \"" + entry.getKey() + "\"";
                    log.error("library-exports-unread", "library export specification %s for %s not read", URLFileSystem.getPlatformPathName(url), key).
                        scope(origin);
                }
            }

            ExportSpecification mergedSpecification;
            // No specification gives null, one is used as is, and more are folded left, so A, B
            // and C become merge(merge(A, B), C).
            switch (specifications.size()) {
                case 0:
                    mergedSpecification = null;
                    break;
                case 1:
                    mergedSpecification = specifications.get(0);
                    break;
                default:
                    mergedSpecification = specifications.get(0);
                    for (int i = 1; i < specifications.size(); i++) {
                        ExportSpecification specification = specifications.get(i);
                        Merge<ExportSpecification> merge =
                            ExportSpecification.merge(new SpecificationScope(libraryScope, ExportLinkage.LIBRARY, entry.getKey()), mergedSpecification, specification);
                        mergedSpecification = merge.getValue();
                        // Only merges that end at ERROR severity are logged.
                        if (merge.getSeverity() == Severity.ERROR)
                            log.message(merge.getSeverity(),
                                        "library-merge-key", "%s", merge.getDescription(Severity.WARNING));
                    }
                    break;
            }
            // Replaces any null stored by the failure handlers above with the merged result, which
            // is null only if nothing was read.
            resolvedExportSpecifications.put(entry.getKey(), mergedSpecification);
        }

        // Starts with the immutable empty map. The first non-empty file is copied into a HashMap,
        // and later files add only keys not yet present. For example, {x:"a"} then {x:"b"} keeps
        // "a" and logs a warning, while an equal repeated value is silent.
        resolvedRemediationComments = Collections.emptyMap();
        for (URL url : remediationCommentsPaths) {
            try {
                Map<String, String> comments = commentsReader.read(url, URLFileSystem.openInputStream(url), log);
                if (!comments.isEmpty()) {
                    if (resolvedRemediationComments.isEmpty()) {
                        resolvedRemediationComments = new HashMap<>(comments);
                    } else {
                        for (Map.Entry<String, String> entry : comments.entrySet()) {
                            String value = entry.getValue();
                            String predecessor = resolvedRemediationComments.putIfAbsent(entry.getKey(), value);
                            if (predecessor != null && !predecessor.equals(value)) {
                                log.warning("library-duplicate-comment",
                                            "duplicate remediation comment for %s in %s: \"%s\" preceded by \"%s\"",
                                            entry.getKey(), URLFileSystem.getPlatformPathName(url), value, predecessor).scope(this);
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing or unreadable comments file is logged and skipped; the others are
                // still read.
                log.error("library-comments-absent", "remediation comments file %s not found", URLFileSystem.getPlatformPathName(url)).scope(this);
            } catch (ParserConfigurationException | IOException | SAXException e) {
                log.error("library-comments-unread", "remediation comments file %s not read", URLFileSystem.getPlatformPathName(url)).scope(this);
            }
        }

        // create and merge class path entries
        Merge<Void> merge = new Merge<>(null, null, "class path of library %s", this);

        // Direct entries: supplied ones, dependencies' resolved entries and generic project URLs,
        // deduplicated by equality in first-seen order.
        Set<ClassPathEntry> resolvedEntryCollector = new LinkedHashSet<>();
        // The full class path, keyed by entry, with the merged entry as value. Insertion order is
        // the class path order, and manifest and dependency entries join it.
        Map<ClassPathEntry, ClassPathEntry> expandedClassPath = new LinkedHashMap<>();
        for (ClassPathEntry suppliedEntry : suppliedClassPathEntries) {
            resolvedEntryCollector.add(suppliedEntry);
            // Each supplied entry resolves its own specifications against the per-key map built
            // above.
            suppliedEntry.resolve(this, resolvedExportSpecifications, specificationReader, commentsReader, log);

            // Map.merge stores the entry when absent and returns it. When the map then holds
            // suppliedEntry itself, its manifest is scanned, so a repeated entry is not scanned
            // twice.
            ClassPathEntry result = expandedClassPath.merge(suppliedEntry, suppliedEntry, (l, r) -> ClassPathEntry.merge(l, r, merge));
            if (result == suppliedEntry) {
                accumulateManifestClasspath(suppliedEntry, suppliedEntry, expandedClassPath, merge, manifestCache, log, this);
                manifestClassPath |= suppliedEntry.hasManifestClassPath();
            }

            // Comments are merged even for a duplicate entry, and warnings name the URL of the
            // entry kept in the map.
            mergeComments(suppliedEntry.getResolvedRemediationComments(), result.getUrl(), log);
        }

        // true marks this library as in progress, so a dependency chain leading back here is
        // reported as a cycle instead of recursing forever.
        resolvingLibraries.put(this, true);
        try {
            for (LibraryDependency dependency : getDependencies()) {
                Object resolvedLibrary = dependency.resolve(nameOrIdResolver);
                if (resolvedLibrary instanceof ExportLibrary) {
                    ExportLibrary dependencyLibrary = (ExportLibrary) resolvedLibrary;
                    if (resolvedLibrary instanceof FileExportLibrary) {
                        // putIfAbsent yields null for an unseen library, which is resolved now;
                        // true for one in progress, which is a cycle; false for one already
                        // finished, whose results are used.
                        Boolean resolving = resolvingLibraries.putIfAbsent(dependencyLibrary, true);
                        if (resolving == null) {
                            ((FileExportLibrary)dependencyLibrary).resolve(resolvingLibraries, specificationReader, commentsReader, nameOrIdResolver, manifestCache, log);
                        } else if (resolving) {
                            // A library in progress has not yet assigned its class path arrays, so
                            // its entries are skipped.
                            log.error("library-dependency-cycle", "dependency cycle at library %s (%s)",dependencyLibrary.getName(), dependencyLibrary.getId()).scope(this);
                            // Assume already resolved
                            continue;
                        }
                    }
                    // Other ExportLibrary types are taken as already resolved, and their resolved
                    // entries become direct entries here.
                    resolvedEntryCollector.addAll(dependencyLibrary.getResolvedClassPathEntries());
                    manifestClassPath |= dependencyLibrary.hasManifestClassPath();

                    for (ClassPathEntry dependencyEntry : dependencyLibrary.getExpandedClassPathEntries()) {
                        // Each of the dependency's expanded entries is re-wrapped with this
                        // dependency as its source. It joins only the expanded class path; the
                        // dependency's resolved entries above are the direct ones.
                        ClassPathEntry newEntry = new ClassPathEntry(dependency, dependencyEntry.getUrl(), dependencyEntry);
                        expandedClassPath.merge(newEntry, newEntry, (l, r) -> ClassPathEntry.merge(l, r, merge));
                        // A dependency's comments reach this library only when the dependency is
                        // reexported.
                        if (dependency.isReexported()) {
                            mergeComments(newEntry.getResolvedRemediationComments(), newEntry.getUrl(), log);
                        }
                    }
                } else if (resolvedLibrary == null) {
                    // A dependency the resolver cannot find is logged, and the remaining
                    // dependencies are still processed.
                    log.error("library-dependency-absent", "library dependency %s not found in library %s (\"%s\"): %s",
                              dependency.getId(), getId(), getName(), getOrigin()).scope(this);
                } else {
                    // all other library types including generic projects
                    // that only supply their class path
                    try {
                        // Any other object must have a public no-argument getClassPath returning a
                        // URLPath; reflection failures become an UnexpectedExceptionError.
                        URLPath classPath = (URLPath)resolvedLibrary.getClass().getMethod("getClassPath").invoke(resolvedLibrary);
                        for (URL url : classPath) {
                            // A project URL has no source entry. It counts as a direct entry and
                            // its manifest is scanned like a supplied one.
                            ClassPathEntry newEntry = new ClassPathEntry(dependency, url, null);
                            resolvedEntryCollector.add(newEntry);
                            ClassPathEntry result = expandedClassPath.merge(newEntry, newEntry, (l, r) -> ClassPathEntry.merge(l, r, merge));
                            if (result == newEntry) {
                                accumulateManifestClasspath(newEntry, newEntry, expandedClassPath, merge, manifestCache, log, this);
                                manifestClassPath |= newEntry.hasManifestClassPath();
                            }

                        }
                    } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                        throw new UnexpectedExceptionError(e, "invocation of %s.getClassPath() failed: %s",
                                                           resolvedLibrary.getClass().getName(), e);
                    }
                }
            }
        } finally {
            // Runs even when an exception escapes, so a later encounter sees the library as
            // finished rather than as a cycle.
            resolvingLibraries.put(this, false);
        }

        // Builds the resolved array from the direct entries, each replaced by its merged
        // counterpart from the expanded map. Every collected entry needs an equal key there, as
        // the assertion checks.
        this.resolvedClassPathEntries = new ClassPathEntry[resolvedEntryCollector.size()];
        int count = 0;
        for (ClassPathEntry entry : resolvedEntryCollector) {
            ClassPathEntry resolvedEntry = expandedClassPath.get(entry); // there will always be an entry since we inserted it above
            assert resolvedEntry != null : "null resolved entry for " + entry;
            this.resolvedClassPathEntries[count++] = resolvedEntry;
        }
        // The expanded array keeps the insertion order of the map.
        this.expandedClassPathEntries = expandedClassPath.values().toArray(new ClassPathEntry[expandedClassPath.size()]);
        // The merge is completed once for the whole class path, and logged only at ERROR severity.
        merge.complete(null);
        if (merge.getSeverity() == Severity.ERROR)
            log.message(merge.getSeverity(),
                "library-merge-classpath", "%s", merge.getDescription(Severity.WARNING));
    }

    /**
     * Cache value for a container with no, unreadable or blank Class-Path. It is compared by
     * identity to tell it apart from null, which means not cached.
     */
    private static final URL[] NO_ENTRIES = new URL[0];

    /**
     * Reads the Class-Path of the container behind manifestEntry, caching the existing target URLs
     * per URLKey. Each URL becomes an entry sourced from suppliedEntry, and the method recurses
     * into entries newly added to the map. Because only new entries recurse, a manifest chain a to
     * b to a ends. The mark on manifestEntry is set both on a fresh read and on a cache hit.
     */
    static void accumulateManifestClasspath(ClassPathEntry suppliedEntry, ClassPathEntry manifestEntry,
                                            Map<ClassPathEntry, ClassPathEntry> resolvedClassPath,
                                            Merge<Void> merge, Map<URLKey, URL[]> manifestCache,
                                            Log log, FileExportLibrary library) {
        URLKey containerKey = manifestEntry.getUrlKey();
        URL[] entries = manifestCache.get(containerKey);
        if (entries == null) {
            String value = null;
            URL containerUrl = containerKey.toURL();
            // The manifest is opened as META-INF/MANIFEST.MF inside the container, through a jar
            // URL.
            URL manifestUrl = URLFactory.newJarURL(containerUrl, "META-INF/MANIFEST.MF");
            try (InputStream stream = URLFileSystem.openInputStream(manifestUrl)) {
                value = new Manifest(stream).getMainAttributes().getValue("Class-Path");
            } catch (FileNotFoundException e) {
                // ignore
            } catch (IOException e) {
                // Other read errors are logged; value stays null, so the container is cached as
                // empty below.
                log.error("library-manifest-unread", "manifest of %s not read: %s", manifestEntry, e).scope(library);
            }
            // A blank attribute is cached too, so the container is never opened again during this
            // resolution.
            if (value == null || value.trim().isEmpty()) {
                manifestCache.put(containerKey, NO_ENTRIES);
                return;
            } else {
                // Marked when a non-blank Class-Path is read here, or found in the cache below.
                manifestEntry.markManifestClassPath();
            }

            // Relative paths resolve against the parent directory; for a jar root such as
            // jar:file:/lib/a.jar!/ that is file:/lib/.
            URL context = getContextUrl(containerUrl);

            // Splits on runs of spaces: "a.jar  b.jar" gives two paths, while a leading space
            // gives an empty first element that is skipped below.
            String[] paths = value.split(" +");
            // Sized for every path, but paths that do not exist are skipped, leaving trailing
            // nulls; the array is cached with those nulls.
            entries = new URL[paths.length];
            int count = 0;
            for (String entryPath : paths) {
                if (!entryPath.isEmpty()) {
                    // Absolute paths become file URLs, and others are taken relative to the
                    // context directory.
                    URL entryUrl = resolve(entryPath, context);
                    if (URLFileSystem.exists(entryUrl)) {
                        int dot = entryPath.lastIndexOf('.');
                        // The suffix runs from the last dot: "lib/x.jar" gives ".jar", so the URL
                        // is turned into its jar root, while "classes/" has no dot and stays a
                        // plain URL.
                        boolean archive = dot >= 0 && ARCHIVE_SUFFIXES.contains(entryPath.substring(dot));
                        if (archive) {
                            entryUrl = URLFactory.newJarURL(entryUrl, "");
                        }
                        entries[count++] = entryUrl;
                    }
                }
            }
            manifestCache.put(containerKey, entries);
        } else if (entries != NO_ENTRIES) {
            // A cached non-blank Class-Path marks this entry as well.
            manifestEntry.markManifestClassPath();
        }

        for (URL entryUrl : entries) {
            // The first null marks the end of the filled part of the array.
            if (entryUrl == null)
                break;

            // Built from the URL, the manifest entry that listed it, and the supplied entry the
            // chain started from.
            ClassPathEntry newEntry = new ClassPathEntry(entryUrl, manifestEntry, suppliedEntry);
            ClassPathEntry result = resolvedClassPath.merge(newEntry, newEntry, (l, r) -> ClassPathEntry.merge(l, r, merge));
            if (result == newEntry) {
                // Recursion only for newly inserted entries, so each manifest is followed once per
                // resolution.
                accumulateManifestClasspath(suppliedEntry, newEntry, resolvedClassPath, merge, manifestCache, log, library);
            }
        }
    }

    /**
     * Same first-wins merge as for comment files in resolve; url appears only in the duplicate
     * warning.
     */
    private void mergeComments(Map<String, String> comments, URL url, Log log) {
        if (!comments.isEmpty()) {
            if (resolvedRemediationComments.isEmpty()) {
                this.resolvedRemediationComments = new HashMap<>(comments);
            } else {
                for (Map.Entry<String, String> e : comments.entrySet()) {
                    String value = e.getValue();
                    String predecessor = resolvedRemediationComments.putIfAbsent(e.getKey(), value);
                    if (predecessor != null && !predecessor.equals(value)) {
                        log.warning("library-duplicate-comment",
                                    "duplicate remediation comment for %s in %s: \"%s\" preceded by \"%s\"",
                                    e.getKey(), URLFileSystem.getPlatformPathName(url), value, predecessor).scope(this);
                    }
                }
            }
        }
    }

    /**
     * True once resolve has started, including while it is still running.
     */
    public boolean isResolved() {
        return resolvedDependencies;
    }

    @Override
    public URL getOrigin() {
        return origin;
    }

    /**
     * For libraries that were created from, and owned by an extension, returns the identification of the extension.
     * @return the extension id, if it exists; {@code null} otherwise.
     */
    public String getExtensionId() {
        return extensionId;
    }

    @Override
    public String getId() {
        // An empty id counts as absent: id "" returns the synthetic id, as isIdSynthetic reports.
        return id != null && !id.isEmpty() ? id : syntheticId;
    }

    public String getSyntheticId() {
        return syntheticId;
    }

    public boolean isIdSynthetic() {
        return id == null || id.isEmpty();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public EnumSet<LibraryFlag> getFlags() {
        return flags;
    }

    public boolean isSet(LibraryFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public Map<String, List<URL>> getExportSpecificationPaths() {
        return exportSpecificationPaths;
    }

    @Override
    public List<URL> getRemediationCommentsPaths() {
        return remediationCommentsPaths;
    }

    @Override
    public List<LibraryDependency> getDependencies() {
        return dependencies;
    }

    public List<URL> getSourcePath() {
         return sourcePath;
     }

     public List<URL> getDocPath() {
         return docPath;
     }

     public List<URL> getEndorsedDirectoriesPath() {
         return endorsedDirectoriesPath;
     }

     public List<URL> getEndorsedSourcePath() {
         return endorsedSourcePath;
     }

     public List<URL> getEndorsedDocPath() {
         return endorsedDocPath;
     }

    @Override
    public List<ClassPathEntry> getSuppliedClassPathEntries() {
        return suppliedClassPathEntries;
    }

    @Override
    public List<URL> getSuppliedClassPath() {
        // A read-only view that maps each supplied entry to its URL on access.
        return new UnmodifiableMappingListWrapper<>(suppliedClassPathEntries, ClassPathEntry::getUrl);
    }

    @Override
    public boolean hasManifestClassPath() {
        // Every resolved-data getter throws until resolve has set the flag.
        if (!resolvedDependencies)
            throw new IllegalStateException("classpath not resolved");
        return manifestClassPath;
    }

    @Override
    public List<ClassPathEntry> getResolvedClassPathEntries() {
        if (!resolvedDependencies)
            throw new IllegalStateException("classpath not resolved");
        // Read-only list view over the internal array.
        return new UnmodifiableArrayWrapper<>(resolvedClassPathEntries);
    }

    @Override
    public List<URL> getResolvedClassPath() {
        if (!resolvedDependencies)
            throw new IllegalStateException("classpath not resolved");
        return new UnmodifiableMappingArrayWrapper<>(resolvedClassPathEntries, ClassPathEntry::getUrl);
    }

    @Override
    public List<ClassPathEntry> getExpandedClassPathEntries() {
        if (!resolvedDependencies)
            throw new IllegalStateException("classpath not resolved");
        return new UnmodifiableArrayWrapper<>(expandedClassPathEntries);
    }

    @Override
    public List<URL> getExpandedClassPath() {
        if (!resolvedDependencies)
            throw new IllegalStateException("classpath not resolved");
        return new UnmodifiableMappingArrayWrapper<>(expandedClassPathEntries, ClassPathEntry::getUrl);
    }

    @Override
    public Map<String, String> getResolvedRemediationComments() {
        if (!resolvedDependencies)
            throw new IllegalStateException("classpath not resolved");
        // Returns the internal map, which may be the immutable empty map.
        return resolvedRemediationComments;
    }

    @Override
    public String toString() {
        return "\"" + name + "\" (" + getId() + " at " + URLFileSystem.getPlatformPathName(origin) + ")";
    }

    private static URL resolve(String path, URL contextUrl) {
        URL fileUrl;
        if (isAbsolute(path)) {
            fileUrl  = URLFactory.newFileURL(path);
        } else {
            fileUrl = URLFactory.newURL(contextUrl, path);
        }

        return fileUrl;
    }

    protected static boolean isAbsolute(String path) {
        // "/opt/x.jar" and "C:\x.jar" count as absolute (slash first, or colon second);
        // "lib/x.jar" does not.
        return path.startsWith("/") || (path.length() >= 2 && path.charAt(1) == ':');
    }

    private static URL getContextUrl(URL url) {
        // the root of a jar resolves against the directory containing the jar file
        if (JarUtil.isJarURL(url) && JarUtil.getJarEntry(url).isEmpty()) {
            url = JarUtil.getJarFileURL(url);
        }

        // For a plain file such as file:/lib/x.jar this gives file:/lib/.
        return URLFileSystem.getParent(url);
    }

    /**
     * Atomic, so libraries constructed concurrently still get distinct "unnamed-N" names.
     */
    private static final AtomicInteger namelessCount = new AtomicInteger();

    /**
     * Suffixes include the dot, matching the substring taken from the last dot of a manifest path.
     */
    private static final List<String> ARCHIVE_SUFFIXES = Arrays.asList(".jar", ".war", ".ear", ".zip");
}
