package oracle.javatools.exports.classpath;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import oracle.javatools.exports.command.CommandException;
import oracle.javatools.exports.file.NestedFileSystemProvider;
import oracle.javatools.exports.file.PathKey;
import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.message.Scope;
import oracle.javatools.exports.name.NameFormat;
import oracle.javatools.exports.name.NameSpace;
import oracle.javatools.exports.name.PackageName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.exports.specification.ExportDomain;
import oracle.javatools.exports.specification.ExportSpecification;
import oracle.javatools.exports.specification.Merge;
import oracle.javatools.exports.specification.SpecificationScope;

/**
 * Controlled {@link Path class path} root.
 * <p>
 * A root is either a directory, or a file.
 * <p>
 * Every root has an associated access policy. Roots created without an access policy
 * are JDK roots and are given an empty export specification.
 */
public class ClassPathRoot {
    /**
     * Root scope.
     */
    private final Scope scope;

    /**
     * Root reference path.
     */
    private final Path path;

    /**
     * Reference path key.
     */
    private final PathKey key;

    /**
     * True if root exists.
     */
    private final boolean exists;

    /**
     * True if root is a directory.
     */
    private final boolean directory;

    /**
     * True if this represents a JDK root.
     */
    private final boolean jdk;

    /**
     * Name space of roots.
     */
    private final NameSpace nameSpace;

    /**
     * Root nested file system pool.
     */
    private final NestedFileSystemPool nestedFileSystemPool;

    /**
     * Build log.
     */
    private final Log log;

    /**
     * Zip file system's nested file name, a zero-length string for directories, "/" for jars, "/classes/" for jmods.
     */
    private final String nestedName;

    /**
     * Path to the original file, or, for ZIP file system roots, the nested root within the ZIP.
     */
    private Path nestedPath;

    /**
     * True if file system open or file tree collection failed.
     */
    private boolean failed;

    /**
     * Count of Zip File System opens.
     */
    private int zfsOpenCount;

    /**
     * Milliseconds total time to create Zip File System opens.
     */
    private int zfsOpenTotalTime;

    /**
     * Milliseconds maximum time to create Zip File System opens.
     */
    private int zfsOpenMaxTime;

    /**
     * Root status.
     */
    enum Status {
        /** * Directory root. */DIRECTORY,
        /** * File root. */FILE,
        /** * Root is not readable or does not exist. */UNRESOLVED,
        /** * JDK root. */JDK
    }

    /**
     * Sequence of reasons for open of nested file system, for diagnostics.
     */
    private final Deque<String> nestedFileSystemOpens = new LinkedList<>();

    /**
     * Type hierarchy as a set of per-package file trees.
     * <p>
     * May be null if type information wasn't loaded.
     */
    private FileTree fileTree;

    /**
     * Access policy for this root. May be built from one or more merged export specifications.
     */
    private AccessPolicy accessPolicy;

    /**
     * Additional roots whose access polices raise this instance's export specification and access policy.
     */
    private Set<ClassPathRoot> occludedRoots = Collections.emptySet();

    /**
     * Singleton array that contains this single class path root.
     */
    private final ClassPathRoot[] singletonArray;

    /**
     * Initialize controlled root.
     * <p>
     * No type trees are loaded by this constructor.
     *
     * @param scope root scope
     * @param path root path
     * @param status root status
     * @param fileTree file tree, or null
     * @param accessPolicy access policy for this root
     * @param nameSpace name space for types in this root
     * @param nestedFileSystemPool shared nested file system pool
     * @param log model build log
     */
    public ClassPathRoot(Scope scope, Path path, Status status, FileTree fileTree, AccessPolicy accessPolicy,
                         NameSpace nameSpace, NestedFileSystemPool nestedFileSystemPool, Log log) {
        this.scope = scope;
        this.path = path;
        switch (status) {
            case DIRECTORY:
                nestedName = "";
                break;
            case FILE:
            case JDK:
                // Module files keep classes under "/classes/" and jars at the archive root, so
                // "java.base.jmod" gives "/classes/" and "lib.jar" gives "/".
                nestedName = path.getFileName().toString().endsWith(".jmod") ? "/classes/" : "/";
                break;
            // UNRESOLVED roots take the directory form, so no archive path is ever built for them.
            default:
                nestedName = "";
                break;
        }
        nestedPath = null;
        this.fileTree = fileTree;
        this.jdk = status == Status.JDK;
        this.accessPolicy = accessPolicy;
        this.nestedFileSystemPool = nestedFileSystemPool;
        this.nameSpace = nameSpace;
        this.log = log;
        this.key = new PathKey(path);
        // exists is false only for UNRESOLVED; this constructor never resolves a real path, so the
        // key is built from the given path.
        this.exists = status != Status.UNRESOLVED;
        this.directory = status == Status.DIRECTORY;
        // Built once so callers can pass this root as a one-element array without allocating.
        this.singletonArray = new ClassPathRoot[] {this};
    }

    /**
     * Initialize a root from a path, resolving its real path and kind.
     *
     * @param scope root scope
     * @param path root path
     * @param fileTrees active file trees for current packages
     * @param accessPolicy access policy for this root; null for a JDK root
     * @param nameSpace name space for types in this root
     * @param nestedFileSystemPool shared nested file system pool
     * @param log log
     */
    public ClassPathRoot(Scope scope, Path path, Map<Path, FileTree> fileTrees, AccessPolicy accessPolicy,
                         NameSpace nameSpace, NestedFileSystemPool nestedFileSystemPool, Log log) {
        this.scope = scope;
        this.path = path;
        // The tree is looked up by the given path here and by the real path below, so trees keyed
        // either way are found.
        if (fileTrees != null)
            this.fileTree = fileTrees.get(path);
        // A null policy marks a JDK root, which gets an empty export specification rather than a
        // null policy.
        this.jdk = accessPolicy == null;
        this.accessPolicy = jdk ? new FileAccessPolicy(new ExportSpecification(scope, null, null)) : accessPolicy;
        this.nestedFileSystemPool = nestedFileSystemPool;
        this.nameSpace = nameSpace;
        this.log = log;
        Path realPath;
        PathKey key;
        String nestedName;
        boolean directory;
        try {
            // toRealPath fails with NoSuchFileException for a missing root, which is handled
            // below.
            realPath = path.toRealPath();
            key = new PathKey(realPath);
            if (fileTree == null && fileTrees != null)
                fileTree = fileTrees.get(realPath);
            FileSystem fileSystem = path.getFileSystem();
            // A path that already lives in an open non-default file system, such as one inside an
            // archive, is used as the nested path, so the first acquire does not open a second
            // file system.
            if (fileSystem != FileSystems.getDefault() && fileSystem.isOpen()) {
                nestedName = path.getFileName().toString().endsWith(".jmod") ? "/classes/" : "/";
                nestedPath = path;
                directory = false;
                this.nestedFileSystemPool.addTransient(this);
                log.trace("model-open-nested", "nested file system initially open at %s", key);
            }
            else {
                if (Files.isDirectory(path)) {
                    directory = true;
                    nestedName = "";
                }
                else {
                    directory = false;
                    nestedName = path.getFileName().toString().endsWith(".jmod") ? "/classes/" : "/";
                }
            }
        }
        catch (NoSuchFileException e) {
            // NoSuchFileException is an IOException, so this catch must come before the general
            // one to keep the distinct not-found warning. failed makes every later acquire return
            // null, so the directory value is never used to open anything.
            realPath = null;
            key = new PathKey(path);
            directory = true;
            nestedName = "";
            failed = true;
            log.warning("model-root-not-found", "root %s does not exist", key)
                    .scope(scope);
        }
        catch (IOException e) {
            realPath = null;
            key = new PathKey(path);
            directory = true;
            nestedName = "";
            failed = true;
            log.warning("model-root-not-read", "root %s is not readable: %s", key, e)
                    .scope(scope);
        }
        this.nestedName = nestedName;
        this.key = key;
        this.exists = realPath != null;
        this.directory = directory;
        this.singletonArray= new ClassPathRoot[] {this};
    }

    /**
     * Return singleton array associated with this single class path root.
     *
     * @return singleton array associated with this single class path root
     */
    ClassPathRoot[] singletonArray() {
        return singletonArray;
    }

    /**
     * Merge second access policy with this access policy.
     * <p>
     * The access polices and specifications are both updated.
     * <p>
     * If this and the second specification refer to a common type, the merged
     * specification has exports and friendship consistent with both specifications.
     * <p>
     * The resulting merge may be {@link Merge#getValue() reported} as an error
     * by the caller.
     *
     * @param scope merge scope
     * @param that access policy to merge with this policy
     * @return merge status
     * @throws IllegalStateException if either access policy has no export specification
     */
    public Merge<?> merge(Scope scope, ClassPathRoot that) {
        // occludedRoots starts as the shared immutable empty set and is replaced on the first
        // merge. The linked set ignores duplicates and keeps roots in merge order.
        if (occludedRoots.isEmpty())
            occludedRoots = new LinkedHashSet<>();
        occludedRoots.add(that);
        AccessPolicy thisPolicy = this.accessPolicy;
        AccessPolicy thatPolicy = that.accessPolicy;
        ExportSpecification thisSpecification = thisPolicy.getExportSpecification();
        ExportSpecification thatSpecification = thatPolicy.getExportSpecification();
        // A policy without an export specification cannot be merged.
        if (thisSpecification == null || thatSpecification == null)
            throw new IllegalStateException("merging annotation access policy");
        Merge<AccessPolicy> policyMerge = new Merge<>(thisPolicy, thatPolicy, "access policy for %s", key);
        Merge<ExportSpecification> specificationMerge = ExportSpecification.merge(new SpecificationScope(scope, "merge"), thisSpecification, thatSpecification);
        policyMerge.addNestedMerges(specificationMerge);
        // The merged policy is always a file policy built from the merged specification, and it
        // replaces this root's policy; the other root's policy is left as it was.
        policyMerge.complete(new FileAccessPolicy(specificationMerge.getValue()));
        accessPolicy = policyMerge.getValue();
        return policyMerge;
    }

    /**
     * Visit type name and path relative to package directory root.
     *
     * @param visitor file visitor
     */
    public void visitFiles(BiConsumer<TypeName, Path> visitor) {
        // The same reason string must be passed to acquire and release, because release checks it
        // against the top of the stack.
        @SuppressWarnings("UnusedAssignment") String reason = "visitFiles";
        // Null means the root failed, and nothing is visited.
        Path basePath = acquireFileSystem(reason);
        if (basePath == null)
            return;
        // The separator comes from the base path's file system, so names resolve with "/" inside
        // archives and with the platform separator in directories.
        char separator = basePath.getFileSystem().getSeparator().charAt(0);
        try {
            long loadsStart = System.currentTimeMillis();
            // A successful acquire always leaves fileTree non-null.
            for (TypeName typeName : fileTree.getTypeNames())
                visitor.accept(typeName, basePath.resolve(typeName.getQualifiedClassName(separator)));
            log.trace("model-loaded-types", "loaded types in %dms at %s",
                      System.currentTimeMillis() - loadsStart, new PathKey(path));
        }
        finally {
            // Releasing in finally keeps the reason stack balanced when the visitor throws.
            releaseFileSystem(reason);
        }
    }

    /**
     * Return the type name for the named type if it exists in
     * this root.
     *
     * @param typeName type name
     * @return type name, or null if not present
     */
    public TypeName getTypeName(TypeName typeName) {
        // With a loaded tree the answer needs no file system.
        if (fileTree != null)
            return fileTree.getTypeName(typeName);
        @SuppressWarnings("UnusedAssignment") String reason = "getTypeName";
        // Acquiring builds the tree as a side effect.
        Path basePath = acquireFileSystem(reason);
        if (basePath == null)
            return null;
        try {
            return fileTree.getTypeName(typeName);
        }
        finally {
            releaseFileSystem(reason);
        }
    }

    /**
     * Visit the file reference for the class (dotted), inner class (dotted), or interface (simple) name in this root if it is
     * present.
     * <p>
     * Presence is best-effort if the type name tree could not be loaded for any reason.
     *
     * @param typeName type name
     * @param visitor file visitor
     * @param <R> visitor return type
     * @return visitor value, or null if type missing or not present (type name tree not loaded)
     */
    public <R> R visitFileIfPresent(TypeName typeName, BiFunction<TypeName,Path,R> visitor) {
        // Source-format names are rejected, but only when assertions are enabled.
        assert typeName.getFormat() != NameFormat.SOURCE;
        TypeName resolvedTypeName = null;
        // With a loaded tree, absent types return before any archive is opened.
        if (fileTree != null) {
            resolvedTypeName = fileTree.getTypeName(typeName);
            if (resolvedTypeName == null)
                return null;
        }
        @SuppressWarnings("UnusedAssignment") String reason = "visitFileIfPresent";
        Path basePath = acquireFileSystem(reason);
        if (basePath == null)
            return null;
        try {
            // When the tree was not loaded before, the acquire above has just built it, so the
            // lookup happens here.
            if ((typeName = resolvedTypeName != null ? resolvedTypeName : fileTree.getTypeName(typeName)) != null) {
                char separator = basePath.getFileSystem().getSeparator().charAt(0);
                long loadStart = System.currentTimeMillis();
                String fileName = typeName.getQualifiedClassName(separator);
                Path path = basePath.resolve(fileName);
                R result = visitor.apply(typeName, path);
                log.trace("model-loaded-type", "loaded type %s in %dms at %s",
                          typeName, System.currentTimeMillis() - loadStart, new PathKey(path));
                return result;
            }
            return null;
        }
        finally {
            // This literal must equal reason for the release check to pass.
            releaseFileSystem("visitFileIfPresent");
        }
    }

    /**
     * Return size of file tree collected under this root.
     *
     * @return size of file tree collected under this root
     */
    public int getTypeNameCount() {
        // The acquire and release exist only to force tree collection; a failed root reports 0.
        if (fileTree == null) {
            @SuppressWarnings("UnusedAssignment")
            String reason = "getTypeNameCount";
            Path basePath = acquireFileSystem(reason);
            if (basePath == null)
                return 0;
            else
                releaseFileSystem("getTypeNameCount");
        }
        return fileTree.getTypeCount();
    }

    /**
     * Return collection of package names in this path entry.
     *
     * @return collection of package names in this path entry
     */
    public Collection<PackageName> getPackageNames() {
        if (fileTree == null) {
            @SuppressWarnings("UnusedAssignment")
            String reason = "getPackageNames";
            Path basePath = acquireFileSystem(reason);
            if (basePath == null)
                return Collections.emptyList();
            else
                releaseFileSystem("getPackageNames");
        }
        return fileTree.getPackageNames();
    }

    /**
     * Return collection of type names in this path entry.
     *
     * @return collection of type names in this path entry
     */
    public Iterable<TypeName> getTypeNames() {
        if (fileTree == null) {
            @SuppressWarnings("UnusedAssignment")
            String reason = "getTypeNames";
            Path basePath = acquireFileSystem(reason);
            if (basePath == null)
                return Collections.emptyList();
            else
                releaseFileSystem("getTypeNames");
        }
        return fileTree.getTypeNames();
    }

    /**
     * Acquire file system with reason.
     * <p>
     * This method builds the file tree if needed.
     * <p>
     * If this method succeeds, a call to {@link #releaseFileSystem} with the
     * same reason should eventually be issued.
     * <p>
     * If this method fails to acquire the file system, a warning is issued
     * and this root is invalidated.
     *
     * @param reason acquire reason
     * @return nested file system path base, or null if the file system could not be acquired
     */
    private Path acquireFileSystem(String reason) {
        // Failure is permanent for this root; later calls never retry the open.
        if (failed)
            return null;
        Path basePath;
        // Directories are used in place and never touch the pool.
        if (directory) {
            basePath = path;
        }
        else {
            // The shared pool is the lock for nestedPath and the open statistics.
            synchronized (nestedFileSystemPool) {
                try {
                    // nestedPath is null before the first open and after the pool closes it, so
                    // the archive is reopened on demand.
                    if (nestedPath == null) {
                        long openStart = System.currentTimeMillis();
                        nestedPath = NestedFileSystemProvider.newFileSystem(path).getPath(nestedName);
                        // Open time in milliseconds is narrowed to int for the statistics.
                        int openTime = (int)(System.currentTimeMillis() - openStart);
                        log.trace("model-open-nested", "opened nested file system (%s) in %dms at %s", reason, openTime, key);
                        zfsOpenCount++;
                        zfsOpenTotalTime += openTime;
                        if (openTime > zfsOpenMaxTime)
                            zfsOpenMaxTime = openTime;
                        // Registering lets the pool close this file system later through
                        // closeNestedFileSystem.
                        nestedFileSystemPool.addTransient(this);
                    }
                    basePath = nestedPath;
                }
                catch (IOException|ProviderNotFoundException|UnsupportedOperationException e) {
                    if (!this.failed)   //  log on transitional failed edge
                        this.log.warning("model-root-not-read", "root %s is not readable: %s", key, e).scope(key);
                    this.failed = true;
                    if (fileTree == null)   //  start with empty file tree if there isn't one (keep existing if there is)
                        fileTree = new FileTree();
                    return null;
                }
            }
        }
        // The reason is pushed only after a successful open, so a null return needs no release.
        nestedFileSystemOpens.push(reason);
        // The tree is collected once, on the first successful acquire, and kept across later
        // closes and reopens.
        if (fileTree == null) {
            long collectionStart = System.currentTimeMillis();
            try {
                fileTree = new FileTree(basePath, nameSpace);
                //  Log any type trees that were not collected.
                for (Map.Entry<Path, IOException> error : fileTree.getErrors().entrySet())
                    log.error("model-type-uncollected", "collecting type failed at %s: %s", error.getKey(), error.getValue())
                       .scope(path);
            }
            catch (Exception e) {
                // Any collection failure leaves an empty tree, so callers see no types instead of
                // a null tree; the root is not marked failed.
                fileTree = new FileTree();
                log.error("model-types-uncollected", "collecting types failed in %s: %s", ClassPathRoot.this, e)
                        .exception(e);
            }
            finally {
                // Runs after both paths, and fileTree is non-null in each.
                log.trace("model-collected-types", "collected %d types in %dms in %s",
                          fileTree.getTypeCount(), System.currentTimeMillis() - collectionStart, new PathKey(path));
            }
        }
        return basePath;
    }

    /**
     * Close nested file system for reason.
     * <p>
     * This method must <em>not</em> be called if there is a caller in this file system.
     *
     * @param reason close reason
     */
    void closeNestedFileSystem(String reason) {
        // Requires an open nested path; a directory root never has one.
        try {
            nestedPath.getFileSystem().close();
            // nestedPath is cleared after the close, and also after an IOException, so the next
            // acquire opens the file system again.
            nestedPath = null;
            log.trace("model-close-nested", "close nested file system %s (%s)", key, reason);
        }
        catch (IOException e) {
            nestedPath = null;
            log.trace("model-close-exception", "close nested file system failed at %s: %s", key, e);
        }
    }

    /**
     * Release acquired file system for reason.
     * <p>
     * The reason must match the reason of the most recent acquire.
     *
     * @param reason reason
     */
    private void releaseFileSystem(String reason) {
        // push, peekFirst and pop all work on the head of the deque, so acquires and releases nest
        // last-in first-out. Releasing never closes the file system; closing is left to the pool.
        String matchingReason = nestedFileSystemOpens.peekFirst();
        if (matchingReason == null)
            throw new IllegalStateException("no matching acquire for " + reason + " release");
        if (!reason.equals(matchingReason))
            throw new IllegalStateException("close for " + reason + " does not match open for " + matchingReason);
        nestedFileSystemOpens.pop();
    }

    /**
     * Return the reference scope.
     *
     * @return scope
     */
    public Scope getScope() {
        return scope;
    }

    /**
     * Return the reference path.
     *
     * @return path
     */
    public Path getPath() {
        return path;
    }

    /**
     * Return the status of resolving the reference path.
     *
     * @return status
     */
    public Status getStatus() {
        // JDK takes precedence, so a JDK root reports JDK even when its path did not resolve.
        if (jdk)
            return Status.JDK;
        if (!exists)
            return Status.UNRESOLVED;
        if (directory)
            return Status.DIRECTORY;
        return Status.FILE;
    }

    /**
     * Return true if this root represents a real file system directory or file.
     *
     * @return true if this root represents a real file system directory or file
     */
    public boolean exists() {
        return exists;
    }

    /**
     * Return true if this root represents a real file system directory.
     *
     * @return true if this root represents a real file system directory
     */
    public boolean isDirectory() {
        return directory;
    }

    /**
     * Return true if root uses an annotation access policy or a controlling export specification.
     *
     * @return true if root is controlled
     */
    public boolean isControlled() {
        // A non-annotation policy is expected to carry an export specification.
        return accessPolicy instanceof AnnotationAccessPolicy || accessPolicy.getExportSpecification().isControlling();
    }

    /**
     * Return true if root represents a JDK root.
     *
     * @return true if root represents a JDK root.
     */
    public boolean isJDK() {
        return jdk;
    }

    /**
     * Return access policy for this root.
     *
     * @return access policy
     */
    public AccessPolicy getAccessPolicy() {
        return accessPolicy;
    }

    /**
     * Return this root's class path file reference path key.
     *
     * @return class path file reference path key
     */
    public PathKey getReferencePath() {
        return key;
    }

    /**
     * Return the count of Zip File System opens for this root.
     *
     * @return count of Zip File System opens for this root
     */
    public int getZFSOpenCount() {
        return zfsOpenCount;
    }

    /**
     * Return the Zip File System open total time for this root.
     *
     * @return Zip File System open total time for this root
     */
    public int getZFSOpenTotalTime() {
        return zfsOpenTotalTime;
    }

    /**
     * Return the Zip File System open max time for this root.
     *
     * @return Zip File System open max time for this root
     */
    public int getZFSOpenMaxTime() {
        return zfsOpenMaxTime;
    }

    @Override
    public String toString() {
        return Paths.toString(path) + " " + accessPolicy;
    }

    /**
     * Return annotation access policy for class files loaded from owner in domain.
     *
     * @param owner class path owner
     * @param domain domain
     * @return access policy for class files loaded from owner in domain
     */
    public static AccessPolicy annotationAccessPolicy(String owner, ExportDomain domain) {
        return new AnnotationAccessPolicy(owner, domain);
    }

    /**
     * Default boot class path immutable singleton, or null until computed.
     */
    private static List<Path> defaultBootClassPath;

    /**
     * Return default boot class path singleton.
     * <p>
     * In Java 1.x JVMs this is the path list in system property "sun.boot.class.path";
     * otherwise it is the list of files in the "jmods" directory of "java.home".
     *
     * @return default boot class path singleton
     * @throws oracle.javatools.exports.command.CommandException if the default boot class path is not found
     */
    public static List<Path> getDefaultBootClassPath() throws CommandException {
        // Computed once, on the first call, and then reused.
        if (defaultBootClassPath != null)
            return defaultBootClassPath;
        List<Path> bootClassPath = new ArrayList<>();
        // Versions before 9 start with "1.", as in "1.8.0"; later versions start with the major
        // number.
        if (System.getProperty("java.version").startsWith("1.")) {
            String property = System.getProperty("sun.boot.class.path");
            if (property == null)
                throw new CommandException("Boot class path unspecified and JVM fallback property \"sun.boot.class.path\" undefined");
            // The property lists paths separated by File.pathSeparator, which is ":" on Unix and
            // ";" on Windows.
            for (String path : property.split(File.pathSeparator))
                bootClassPath.add(Paths.get(path));
        }
        else {
            String javaHome = System.getProperty("java.home");
            Path jmods = Paths.get(javaHome).resolve("jmods");
            if (!Files.isDirectory(jmods))
                throw new CommandException("Boot class path unspecified and no jmods directory fond in Java home %s", javaHome);
            // Every entry of the directory is added, in the order the stream returns them.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(jmods)) {
                for (Path path : stream)
                    bootClassPath.add(path);
            }
            catch (IOException e) {
                throw new CommandException(e, "Boot class path unspecified and jmods directory %s not read: %s", jmods, e);
            }
        }
        // Unmodifiable because every caller shares the same list.
        defaultBootClassPath = Collections.unmodifiableList(bootClassPath);
        return defaultBootClassPath;
    }
}
