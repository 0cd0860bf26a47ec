package oracle.javatools.exports.test;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assume.assumeNotNull;

/**
 * An example of a caller's signature test: captures the installation named by the system
 * property {@code oracle.javatools.exports.middleware.home} and compares it with the resource
 * {@code baseline.xsig.zip} beside this class, the approvals in {@code approvals/} and the scope in
 * {@code scope-files.lis}. {@link ExportSignatureTestTest} builds such an installation and runs it.
 */
public class ExampleExportSignatureTest extends AbstractExportSignatureTest {
    private static final String HOME = "oracle.javatools.exports.middleware.home";

    @Before
    public void installation() {
        // Run on its own (without an installation) the example is skipped.
        assumeNotNull(System.getProperty(HOME));
    }

    /** Works beside the middleware home rather than in java.io.tmpdir. */
    @Override
    protected Path getWorkingDirectory() {
        try {
            return Files.createDirectories(Path.of(System.getProperty(HOME)).resolveSibling("work"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void universal() throws Exception {
        test(Domain.UNIVERSAL);
    }
}
