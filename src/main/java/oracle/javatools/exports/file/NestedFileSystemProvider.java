package oracle.javatools.exports.file;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;

/**
 * Opens archives (jar, zip, jmod) as file systems, including archives that lie inside another
 * archive's file system. The JDK's zip file system does the work; each call opens a new file
 * system that the caller closes.
 */
public final class NestedFileSystemProvider {
    private NestedFileSystemProvider() {
    }

    /**
     * @param path The archive, in the default file system or in another archive's file system.
     * @return A new file system over the archive's entries.
     * @throws IOException The archive does not exist or is not an archive.
     */
    public static FileSystem newFileSystem(Path path) throws IOException {
        try {
            return FileSystems.newFileSystem(path, (ClassLoader) null);
        } catch (ProviderNotFoundException e) {
            throw new IOException("Not an archive: " + path, e);
        }
    }
}
