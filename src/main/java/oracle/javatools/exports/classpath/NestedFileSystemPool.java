package oracle.javatools.exports.classpath;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread safe repository of {@code ClassPathRoot}s.
 */
public class NestedFileSystemPool {

    public static final int DEFAULT_TRANSIENT_LIMIT = 2;

    private LinkedHashMap<Path,ClassPathRoot> permanentRoots = new LinkedHashMap<>();
    /**
     * Insertion-ordered, so the eldest entry is the root added earliest; with the default limit 2,
     * adding a third root closes and evicts the first.
     */
    private LinkedHashMap<Path,ClassPathRoot> transientRoots = new LinkedHashMap<Path,ClassPathRoot>() {

        @Override
        protected boolean removeEldestEntry(Map.Entry<Path, ClassPathRoot> eldest) {
            boolean evict = size() > transientLimit;
            if (evict) {
                // The evicted root's nested file system is closed before it leaves the map.
                eldest.getValue().closeNestedFileSystem("cache eviction");
            }
            return evict;
        }
    };

    private final int transientLimit;

    public NestedFileSystemPool() {
        this.transientLimit = DEFAULT_TRANSIENT_LIMIT;
    }

    public NestedFileSystemPool(int transientLimit) {
        this.transientLimit = transientLimit;
    }

    /**
     * Add a root that shall not be closed until close is called.
     *
     * @param root class path root.
     */
    public synchronized void addPermanent(ClassPathRoot root) {
        Path path = root.getPath();
        // Moving a root to permanent removes its transient entry without closing it.
        this.transientRoots.remove(path);
        this.permanentRoots.put(path, root);
    }

    /**
     * Add a transient root that shall be closed when the cache holds more than transientLimit entries.
     *
     * @param root class path root.
     */
    public synchronized void addTransient(ClassPathRoot root) {
        this.transientRoots.put(root.getPath(), root);
    }

    /**
     * Close all {@code ClassPathRoot}s.
     *
     * @param reason reason passed to each root when closing
     */
    public synchronized void close(String reason) {
        // Both maps are emptied after closing, so the pool can be filled again.
        for (ClassPathRoot root : permanentRoots.values()) {
            root.closeNestedFileSystem(reason);
        }
        permanentRoots.clear();
        for (ClassPathRoot root : transientRoots.values()) {
            root.closeNestedFileSystem(reason);
        }
        transientRoots.clear();
    }
}
