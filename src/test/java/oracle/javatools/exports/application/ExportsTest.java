/*
 * Runs the command line in a new process and checks its exit status and printed text for help, for
 * no arguments and for an unknown command.
 */
package oracle.javatools.exports.application;

import java.nio.file.Path;

import oracle.javatools.exports.Fixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExportsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void usage() throws Exception {
        Path dir = folder.getRoot().toPath();
        Fixture.Run help = Fixture.exports(dir, "-help");
        assertEquals(help.toString(), 0, help.status);
        assertTrue(help.output, help.output.contains("compare <baselines>"));
        // With no arguments the usage is printed, naming -middlewarehome, and the status is 1.
        Fixture.Run none = Fixture.exports(dir);
        assertEquals(1, none.status);
        assertTrue(none.output, none.output.contains("-middlewarehome"));
        // An unknown command also gives status 1.
        Fixture.Run unknown = Fixture.exports(dir, "frob", "x");
        assertEquals(1, unknown.status);
        assertTrue(unknown.output, unknown.output.contains("Unexpected command \"frob\""));
    }
}
