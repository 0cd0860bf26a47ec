/*
 * Describes a message scope that points at a library through its origin URL and an optional name,
 * rendering the file relative to a base path with the name in brackets. The first constructor
 * accepts a null file, while the other two reject a null file or library up front.
 */
package oracle.javatools.exports.library;

import java.net.URL;
import java.nio.file.Path;

import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.message.Scope;

public class LibraryScope extends Scope {
    private final URL file;
    private final String name;

    public LibraryScope(Scope parent, String description, URL file, String name) {
        super(parent, description);
        this.file = file;
        this.name = name;
    }

    public LibraryScope(Scope parent, URL file, String name) {
        super(parent, null);
        if (file == null) throw new NullPointerException("file == null");
        this.file = file;
        this.name = name;
    }

    public LibraryScope(Scope parent, ExportLibrary library) {
        super(parent, null);
        if (library == null) throw new NullPointerException("library == null");
        this.file = library.getOrigin();
        this.name = library.getName();
    }

    @Override
    public String toString(Path basePath) {
        StringBuilder builder = new StringBuilder();
        if (file != null) {
            // With both file and name set, the result is the relativized file followed by [name].
            // With only a name, it is just the name. With neither, it is the empty string.
            builder.append(Paths.relativize(file, basePath));
            if (name != null) {
                builder.append('[').append(name).append(']');
            }
        } else if (name != null) {
            builder.append(name);
        }
        return builder.toString();
    }
}
