package oracle.javatools.exports.classpath;

import java.nio.file.Path;

import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.message.Scope;

/**
 * Scope used while loading a model from class path artifacts.
 */
public class ModelScope extends Scope {

    private Path file;

    public ModelScope(Path file) {
        super(null, null);
        this.file = file;
    }

    @Override
    public String toString(Path basePath) {
        // Messages show the file relative to the base path.
        return Paths.relativize(file, basePath);
    }
}
