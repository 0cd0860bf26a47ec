/*
 * Runs the merge task from a build file over two comments files and checks its log and the merged
 * file it writes. The first input comes from the file attribute and the second from a nested
 * filelist. The merged result is read back with RemediationCommentsReader and compared as a map of
 * name to comment.
 */
package oracle.javatools.exports.ant;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Map;

import oracle.javatools.exports.Fixture;
import oracle.javatools.exports.comment.RemediationCommentsReader;
import oracle.javatools.exports.common.StringPool;
import oracle.javatools.exports.message.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MergeCommentsTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void merge() throws Exception {
        Path dir = folder.getRoot().toPath();
        // This input carries the comment namespace and the a.B comment that the merge is expected
        // to keep.
        Fixture.write(dir.resolve("a/lib-comments.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<lib-comments xmlns=\"http://xmlns.oracle.com/ide/comment\">\n"
            + "  <comment name=\"a.B\" comment=\"use a.C\"/>\n"
            + "</lib-comments>\n");
        // The second file lacks the namespace: its schema issue is logged and its comments merged.
        Fixture.write(dir.resolve("b/lib-comments.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<lib-comments>\n"
            + "  <comment name=\"a.B\" comment=\"other\"/>\n"
            + "  <comment name=\"a.C.m()\">call <code>n()</code> &amp; more</comment>\n"
            + "</lib-comments>\n");
        // failonerror is true, yet the schema issue in the second file must not stop the build,
        // since Fixture.ant would otherwise throw.
        Path build = Fixture.write(dir.resolve("build.xml"), "<project basedir=\".\">\n"
            + "  <taskdef name=\"mergecomments\" classname=\"oracle.javatools.exports.ant.MergeCommentsTask\"/>\n"
            + "  <target name=\"merge\">\n"
            + "    <mergecomments file=\"a/lib-comments.xml\" tofile=\"merged.xml\" failonerror=\"true\">\n"
            + "      <filelist dir=\"b\" files=\"lib-comments.xml\"/>\n"
            + "    </mergecomments>\n"
            + "  </target>\n"
            + "</project>\n");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Fixture.ant(build, "merge", log);

        // Inputs are named by their resource names, here both "lib-comments.xml".
        String text = log.toString();
        assertTrue(text, text.contains("Duplicate comment ignored for a.B in lib-comments.xml"));
        assertTrue(text, text.contains("Comments file lib-comments.xml has 1 issue:"));
        Map<String, String> merged = new RemediationCommentsReader(StringPool.synchronizedPool(), true, false)
            .read(dir.resolve("merged.xml"), Log.newLog());
        // The first input's a.B wins.
        assertEquals(Map.of("a.B", "use a.C", "a.C.m()", "call <code>n()</code> & more"), merged);
        // The output carries the namespace even though one input lacked it.
        assertTrue(Fixture.read(dir.resolve("merged.xml")).contains("xmlns=\"http://xmlns.oracle.com/ide/comment\""));
    }
}
