package oracle.javatools.exports.file;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A buffered writer that discards all that is written to it, standing for an output that was not
 * requested.
 */
public class NullBufferedWriter extends BufferedWriter {
    public NullBufferedWriter() {
        super(Writer.nullWriter());
    }

    /**
     * @param path The file to write, or null when the output was not requested.
     * @param charset The character set of the file.
     * @return A writer to the file, or a writer that discards all that is written when the path is
     * null.
     * @throws IOException The file cannot be opened for writing.
     */
    public static BufferedWriter writerOrNullWriter(Path path, Charset charset) throws IOException {
        return (path == null) ? new NullBufferedWriter() : Files.newBufferedWriter(path, charset);
    }
}
