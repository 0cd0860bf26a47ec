/*
 * Message scope for a jar file under a parent scope, shown as the file's path relative to a given
 * base path.
 */
package oracle.javatools.exports.library;

import java.nio.file.Path;

import oracle.javatools.exports.file.PathKey;
import oracle.javatools.exports.message.Scope;

public class JarScope extends Scope {
    private PathKey file;

    public JarScope(Scope scope, Path file) {
        super(scope, null);
        this.file = new PathKey(file);
    }

    @Override
    public String toString(Path basePath) {
        return file.relativize(basePath);
    }
}
