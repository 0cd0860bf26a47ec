/*
 * Runs the Ant task through real build files in a temporary folder and checks the files it writes
 * under out. Each test compiles and jars a small annotated library, writes a build.xml whose
 * targets call the task, and runs one target through Fixture.ant. It then reads the outputs with
 * Fixture.read. Failure cases run another target of the same build file and expect a
 * BuildException with a given message.
 */
package oracle.javatools.exports.ant;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import oracle.javatools.exports.Fixture;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ExportTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Ant's log for every run in a test; it is never reset, so later runs append to what earlier
     * runs wrote.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /** Runs a target of a build file whose project element holds the given text, as Ant does. */
    private void ant(Path dir, String target, String body) throws Exception {
        // The basedir "." and the build file's folder as Ant's base make names such as demo.jar
        // and out resolve inside dir. Both task names bind the same class, and the assertions
        // below expect the name used to choose the generate or capture command.
        Path build = Fixture.write(dir.resolve("build.xml"), "<project basedir=\".\">\n"
            + "  <taskdef name=\"exports-generate\" classname=\"oracle.javatools.exports.ant.ExportTask\"/>\n"
            + "  <taskdef name=\"exports-capture\" classname=\"oracle.javatools.exports.ant.ExportTask\"/>\n"
            + body + "</project>\n");
        Fixture.ant(build, target, log);
    }

    /** A jar of an exported class Foo (with a concealed method) and a restricted class Impl. */
    private static Path demoJar(Path dir) throws Exception {
        // The value of @Restricted on Impl is expected back as Impl's comment in lib-comments.xml,
        // and the concealed hidden() is expected only in the concealed list.
        Fixture.compile(dir.resolve("classes"),
            "package com.example.api; import oracle.javatools.annotations.*;\n"
            + "@Exported public class Foo { public void bar() {} @Concealed(\"internal use\") public void hidden() {} }",
            "package com.example.api; import oracle.javatools.annotations.*;\n"
            + "@Restricted(\"use Foo instead\") public class Impl { public void run() {} }");
        return Fixture.jar(dir.resolve("demo.jar"), dir.resolve("classes"));
    }

    @Test
    public void generate() throws Exception {
        Path dir = folder.getRoot().toPath();
        demoJar(dir);
        // The none target leaves out the class path to reach the task's error.
        String body = "  <target name=\"generate\">\n"
            + "    <exports-generate directory=\"out\" owner=\"demo\" source=\"v1\">\n"
            + "      <classpath><pathelement location=\"demo.jar\"/></classpath>\n"
            + "    </exports-generate>\n"
            + "  </target>\n"
            + "  <target name=\"none\"><exports-generate directory=\"out\"/></target>\n";
        ant(dir, "generate", body);
        String exports = Fixture.read(dir.resolve("out/lib-exports.xml"));
        assertTrue(exports, exports.contains("owner=\"demo\"") && exports.contains("<class name=\"Foo\""));
        // Files ending in .zip are read through their single entry; the exported list must name
        // bar() but nothing of hidden().
        String exported = Fixture.read(dir.resolve("out/exported-signatures.lis.zip"));
        assertTrue(exported, exported.contains("METHOD com.example.api.Foo.bar()"));
        assertFalse(exported, exported.contains("hidden"));
        assertTrue(Fixture.read(dir.resolve("out/concealed-signatures.lis.zip")).contains("METHOD com.example.api.Foo.hidden()"));
        assertTrue(Fixture.read(dir.resolve("out/restricted-signatures.lis.zip")).contains("CLASS com.example.api.Impl"));
        String comments = Fixture.read(dir.resolve("out/lib-comments.xml"));
        assertTrue(comments, comments.contains("name=\"com.example.api.Impl\" comment=\"use Foo instead\""));
        assertTrue(log.toString(), log.toString().contains("lib-exports.xml created"));
        // The BuildException thrown while the target runs reaches this code through Fixture.ant.
        try {
            ant(dir, "none", body);
            fail("generate without a class path");
        } catch (BuildException e) {
            assertEquals("<generate> task requires classpath attribute or <classpath> element", e.getMessage());
        }
    }

    @Test
    public void capture() throws Exception {
        Path dir = folder.getRoot().toPath();
        demoJar(dir);
        // demo.jar is named relative to the folder of demo.library.
        Fixture.write(dir.resolve("demo.library"),
            "<library id=\"demo\" name=\"Demo\"><classpath export=\"all\">demo.jar</classpath></library>\n");
        // An extension jar named by its file, and two libraries of the installation named by id
        // alone: resources without a file must not merge into one.
        Fixture.jar(dir.resolve("acme.widgets.jar"), null, "META-INF/extension.xml",
            "<extension id=\"acme.widgets\"><library id=\"acme.widgets.api\" name=\"Acme Widgets\">"
            + "<classpath export=\"all\">demo.jar</classpath></library></extension>");
        for (String id : new String[] {"alpha", "beta"}) {
            // Five steps up from mwh/prod/plugins/jdeveloper/libraries lead back to dir, so both
            // libraries point at the same demo.jar; the task is expected to find them from their
            // ids alone under the middleware home mwh.
            Fixture.write(dir.resolve("mwh/prod/plugins/jdeveloper/libraries/" + id + ".library"),
                "<library id=\"" + id + "\" name=\"Lib " + id + "\"><classpath export=\"all\">../../../../../demo.jar</classpath></library>\n");
        }
        // output picks which files are written; nosource and exports are targets used only for the
        // error cases.
        String body = "  <target name=\"capture\">\n"
            + "    <exports-capture middlewarehome=\"mwh\" directory=\"out\" source=\"v1\" output=\"baseline,libraries,exported,issues\">\n"
            + "      <libraries>\n"
            + "        <library file=\"demo.library\"/><extension file=\"acme.widgets.jar\"/>\n"
            + "        <library id=\"alpha\"/><library id=\"beta\"/>\n"
            + "      </libraries>\n"
            + "    </exports-capture>\n"
            + "  </target>\n"
            + "  <target name=\"nosource\">\n"
            + "    <exports-capture directory=\"out\"><libraries><library file=\"demo.library\"/></libraries></exports-capture>\n"
            + "  </target>\n"
            + "  <target name=\"exports\">\n"
            + "    <exports-capture directory=\"out\" source=\"v1\" exports=\"lib-exports.xml\"><libraries><library file=\"demo.library\"/></libraries></exports-capture>\n"
            + "  </target>\n";
        ant(dir, "capture", body);
        String libraries = Fixture.read(dir.resolve("out/libraries.lis"));
        // Each of the four resources must appear as its own library entry, under its name rather
        // than its id.
        for (String name : new String[] {"\"Demo\"", "\"Acme Widgets\"", "\"Lib alpha\"", "\"Lib beta\""}) {
            assertTrue(libraries, libraries.contains("Library " + name));
        }
        String baseline = Fixture.read(dir.resolve("out/baseline.xsig.zip"));
        // In the baseline, slashes separate package, class and member, and an access word follows,
        // unlike the dotted signature lists.
        assertTrue(baseline, baseline.contains("PROPERTY SOURCE v1") && baseline.contains("METHOD com.example.api/Foo/bar() exported"));
        // Unlike generate, where Impl came out restricted, this capture expects Impl.run() in the
        // exported list.
        assertTrue(Fixture.read(dir.resolve("out/exported-signatures.lis.zip")).contains("METHOD com.example.api.Impl.run()"));
        try {
            ant(dir, "nosource", body);
            fail("capture without a source");
        } catch (BuildException e) {
            assertEquals("capture command requires source attribute", e.getMessage());
        }
        try {
            ant(dir, "exports", body);
            fail("capture with exports");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("capture command prohibits"));
        }
    }
}
