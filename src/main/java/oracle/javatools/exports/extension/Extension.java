package oracle.javatools.exports.extension;

import java.nio.file.Path;
import java.util.List;

import oracle.javatools.exports.library.FileExportLibrary;

/**
 * An extension: a jar file with an extension manifest ({@code META-INF/extension.xml}) and the
 * libraries that manifest declares.
 */
public class Extension {

    private final Object origin;
    private final String id;
    private final Path filePath;
    private final List<FileExportLibrary> libraries;

    /**
     * Constructs an extension.
     *
     * @param origin the object that listed the extension, for example the path of a
     *        {@code bundles.info} file or a command scope
     * @param id the extension id
     * @param filePath the path of the extension jar file
     * @param libraries the libraries declared by the extension manifest
     */
    public Extension(Object origin, String id, Path filePath, List<FileExportLibrary> libraries) {
        this.origin = origin;
        this.id = id;
        this.filePath = filePath;
        this.libraries = libraries;
    }

    /**
     * Returns the object that listed the extension.
     *
     * @return the origin
     */
    public Object getOrigin() {
        return origin;
    }

    /**
     * Returns the extension id.
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the path of the extension jar file.
     *
     * @return the file path
     */
    public Path getFilePath() {
        return filePath;
    }

    /**
     * Returns the libraries declared by the extension manifest, in document order.
     *
     * @return the libraries
     */
    public List<FileExportLibrary> getLibraries() {
        return libraries;
    }

    @Override
    public String toString() {
        return id + " at " + filePath;
    }
}
