/*
 * Builds a key that names a resource as a root path plus an entry string. A jar-scheme path is
 * split into the jar file system's own path and the path inside it. Any other path keeps its path
 * and gets an empty entry. equals, hashCode and toString all read only those two fields.
 */
package oracle.javatools.exports.file;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;

/**
 * An immutable key for a specific resource within a file system.<br>
 * A path inside a jar file system is keyed by the jar file path plus the entry within it.
 *
 */

public final class PathKey {
   
    private final Path path;
    private final String entry;
    /**
     * Cached hash code, where 0 means not yet computed; a key whose real hash is 0 is recomputed
     * on every call.
     */
    private int hash;
   
   
    public PathKey(Path path) {
        if (path == null) throw new NullPointerException();
        FileSystem fs = path.getFileSystem();
        if ("jar".equals(fs.provider().getScheme())) {
            // The root is the jar file system's string form parsed as a path, and a path with no
            // name elements gets the entry "/".
            this.path = Paths.get(path.getFileSystem().toString());
            entry = (path.getNameCount() > 0) ? path.toString() : "/";
        } else {
            this.path = path;
            entry = "";
        }
    }
   
   
    public PathKey(Path path, String entry) {
        if (path == null) throw new NullPointerException("path == null");
        if (path.getFileSystem() != FileSystems.getDefault()) throw new IllegalArgumentException("path file system not default");
        if (entry == null) throw new NullPointerException("entry == null");
        this.path = path;
        this.entry = entry;
    }
   
   
    public Path getRootPath() {
        return path;
    }
   
   
    public String getEntry() {
        return entry;
    }
   
   
    public String relativize(Path basePath) {
        String head;
        // Uses the whole root when the base is null, has no name elements or is not a prefix; e.g.
        // root /a/b.jar, entry x/y, base /a gives b.jar/x/y with a "/" separator.
        if (basePath == null || basePath.getNameCount() <= 0 || !path.startsWith(basePath)) {
            head = path.toString();
        } else {
            head = Paths.relativize(path, basePath);
        }
        return entry.isEmpty() ? head : head + path.getFileSystem().getSeparator() + entry;
    }
   
   
    @Override public boolean equals(Object object) {
        if (!(object instanceof PathKey)) return false;
        PathKey that = (PathKey) object;
        return path.equals(that.path) && entry.equals(that.entry);
    }
   
   
    @Override public int hashCode() {
        int hash = this.hash;
        if (hash != 0) return hash;
        hash = path.hashCode();
        if (!entry.isEmpty()) hash = 31 * hash + entry.hashCode();
        this.hash = hash;
        return hash;
    }
   
   
    @Override public String toString() {
        return entry.isEmpty() ? path.toString() : path.toString() + path.getFileSystem().getSeparator() + entry;
    }
   
}
