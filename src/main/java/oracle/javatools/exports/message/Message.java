/*
 * Represents one log entry: its creation time, severity, id, printf-style format, arguments, and a
 * growable array of tags that carry context such as exception, file, scope and element. Every
 * message starts from a shared per-severity tag array. Each tag call replaces the array instead of
 * writing into the old one. Lookups scan from the end, so the newest tag with a given id wins. A
 * shared null message ignores all tag calls, so logs can hand it back to chained callers.
 */
package oracle.javatools.exports.message;

import java.io.File;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.logging.Level;

import oracle.ide.net.URLKey;
import oracle.javatools.exports.common.ObjectCache;
import oracle.javatools.exports.file.PathKey;
import oracle.javatools.exports.name.ElementName;

public class Message {
    private final long time;
    private final Severity severity;
    private final String id;
    private final String format;
    private final Object[] arguments;
    private Tag[] tags;

    /**
     * Each severity maps to a one-element tag array that new messages of that severity share as
     * their starting tags.
     */
    private static final EnumMap<Severity, Tag[]> severityPool = Message.severityPool();

    private static EnumMap<Severity, Tag[]> severityPool() {
        EnumMap<Severity, Tag[]> pool;

        pool = new EnumMap<>(Severity.class);
        for (Severity severity : Severity.class.getEnumConstants()) {
            Tag tag;

            tag = new Tag("severity", severity);
            pool.put(severity, new Tag[]{tag});
        }
        return pool;
    }

    /**
     * Reference point for message times; LogWriter prints times relative to it.
     */
    public static final long TIME_ZERO_NANO = System.nanoTime();

    static {
        for (Severity severity : Severity.class.getEnumConstants()) {
            Tag tag;

            tag = new Tag("severity", severity);
            severityPool.put(severity, new Tag[]{tag});
        }
    }

    /**
     * NULL_MESSAGE is built during class initialization after severityPool, which its constructor
     * reads, so the order of these fields matters.
     */
    private static final Message NULL_MESSAGE = new Message(Log.NOTE, "?", "") {
        @Override
        public Message tag(Tag tag) {
            return this;
        }

        @Override
        public Message tag(String id, Object value) {
            return this;
        }

        @Override
        public Message tags(Tag... tag) {
            return this;
        }
    };

    static Message nullMessage() {
        return NULL_MESSAGE;
    }

    /**
     * The caches share one Tag per key across messages. file(Path) and scope key the cache on the
     * value passed in, but store the normalized key in the Tag.
     */
    private static final ObjectCache<Object, Tag> filePool = ObjectCache.synchronizedCache();
    private static final ObjectCache<Object, Tag> scopePool = ObjectCache.synchronizedCache();
    private static final ObjectCache<Object, Tag> elementPool = ObjectCache.synchronizedCache();

    public static final String EXCEPTION_TAG = "exception";
    public static final String FILE_TAG = "file";
    public static final String SCOPE_TAG = "scope";
    public static final String ELEMENT_TAG = "element";

    public Message(Severity severity, String id, String format, Object... arguments) {
        // Paths from a non-default file system are replaced by a PathKey in the array the caller
        // passed in. That array is stored as is, so the caller's varargs array is changed too.
        for (int i = 0; i < arguments.length; ++i) {
            Object argument = arguments[i];

            if (argument instanceof Path) {
                if (((Path) argument).getFileSystem() != FileSystems.getDefault()) {
                    arguments[i] = new PathKey((Path) argument);
                }
            }
        }
        this.time = System.nanoTime();
        this.severity = severity;
        this.format = format;
        this.id = id;
        this.tags = severityPool.get(severity);
        this.arguments = arguments;
    }

    public long getTime() {
        return this.time;
    }

    public Severity getSeverity() {
        return this.severity;
    }

    public Level getLevel() {
        return this.severity.getLevel();
    }

    public String getId() {
        return this.id;
    }

    public String getFormat() {
        return this.format;
    }

    public Object[] getArguments() {
        return this.arguments;
    }

    /**
     * Formats the raw arguments and throws when the format does not fit them; LogWriter does its
     * own formatting instead.
     */
    public String getMessage() {
        return String.format(this.format, this.arguments);
    }

    public Message tag(Tag tag) {
        if (this == NULL_MESSAGE) {
            return this;
        }

        int count = this.tags.length;
        // The new array is assigned before the copy writes into it, so the shared per-severity
        // array is never modified. Each call copies every existing tag.
        System.arraycopy(this.tags, 0, this.tags = new Tag[count + 1], 0, count);
        this.tags[count] = tag;
        return this;
    }

    public Message tag(String id, Object value) {
        if (this == NULL_MESSAGE) {
            return this;
        }

        return tag(new Tag(id, value));
    }

    public Message tags(Tag... tags) {
        if (this == NULL_MESSAGE) {
            return this;
        }

        int count = this.tags.length;
        int newCount = tags.length;
        System.arraycopy(this.tags, 0, this.tags = new Tag[count + newCount], 0, count);
        System.arraycopy(tags, 0, this.tags, count, newCount);
        return this;
    }

    /**
     * Searches backwards, so a later tag with the same id shadows earlier ones; returns null when
     * no tag has the id.
     */
    public Tag getTag(String id) {
        for (int i = this.tags.length; --i >= 0; ) {
            Tag tag = this.tags[i];

            if (id.equals(tag.getId())) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Throws ClassCastException when the tag exists but its value is not an instance of valueType.
     */
    public <T> T getValue(String id, Class<T> valueType) {
        for (int i = this.tags.length; --i >= 0; ) {
            Tag tag = this.tags[i];

            if (id.equals(tag.getId())) {
                return valueType.cast(tag.getValue());
            }
        }
        return null;
    }

    public Object getValue(String id) {
        for (int i = this.tags.length; --i >= 0; ) {
            Tag tag = this.tags[i];

            if (id.equals(tag.getId())) {
                return tag.getValue();
            }
        }
        return null;
    }

    public Message exception(Throwable exception) {
        if (this == NULL_MESSAGE) {
            return this;
        }

        return tag(new Tag(EXCEPTION_TAG, exception));
    }

    public Message file(File file) {
        if (this == NULL_MESSAGE) {
            return this;
        }

        // The cache key is the File itself, so repeated calls with equal files reuse one Tag.
        return tag(filePool.cache(file, v -> new Tag(FILE_TAG, file)));
    }

    public Message file(URL url) {
        if (this == NULL_MESSAGE) {
            return this;
        }

        URLKey key = URLKey.getInstance(url);
        return tag(filePool.cache(key, v -> new Tag(FILE_TAG, key)));
    }

    public Message file(Path path) {
        if (this == NULL_MESSAGE) {
            return this;
        }

        PathKey key = new PathKey(path);
        return tag(filePool.cache(path, v -> new Tag(FILE_TAG, key)));
    }

    public Message scope(Object scope) {
        if (this == NULL_MESSAGE) {
            return this;
        }

        final Object s;
        if (scope instanceof URL) {
            s = URLKey.getInstance((URL) scope);
        } else if (scope instanceof Path) {
            s = new PathKey((Path) scope);
        } else {
            s = scope;
        }
        return tag(scopePool.cache(scope, v -> new Tag(SCOPE_TAG, s)));
    }

    public Message element(ElementName element) {
        if (this == NULL_MESSAGE) {
            return this;
        }

        return tag(elementPool.cache(element, v -> new Tag(ELEMENT_TAG, element)));
    }

    public Message element(Object element) {
        if (this == NULL_MESSAGE) {
            return this;
        }

        return tag(elementPool.cache(element, v -> new Tag(ELEMENT_TAG, element)));
    }

    @Override
    public String toString() {
        return this.severity + " " + this.id;
    }
}
