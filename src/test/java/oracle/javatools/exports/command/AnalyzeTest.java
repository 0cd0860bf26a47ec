/*
 * Runs the analyze command end to end. Each test compiles fixture sources into a temporary folder
 * and runs the exports tool there through Fixture.exports with command-line arguments. It then
 * checks the exit status, the console output and the files written into the -d folder: status 0 is
 * a successful run and 1 a rejected or failed one. GenerateTest supplies the WIDGET and ENGINE
 * sources, so a descriptor written by generate can be analyzed here. middlewareHome builds an
 * installation layout shared by the extension and alias tests, while librariesOrClassPath drives
 * CommandInput.validate directly instead of going through the command line.
 */
package oracle.javatools.exports.command;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.javatools.exports.Fixture;
import oracle.javatools.exports.command.CommandInput.CommandType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AnalyzeTest {
    /**
     * A fresh temporary folder for each test method, so output folders such as out, bad and none
     * never hold files from another test; the file count in outputItems depends on this.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Analyzes the library descriptor that generate wrote, read back with schema validation. */
    @Test
    public void analyzeGeneratedLibrary() throws Exception {
        Path dir = folder.getRoot().toPath();
        // The descriptor that generate writes points its class path back at this classes folder,
        // which is why libraries.lis later contains classes/.
        Fixture.compile(dir.resolve("classes"), GenerateTest.WIDGET, GenerateTest.ENGINE);
        // Generate must succeed first because it writes gen/lib-exports.library, the descriptor
        // that the next run analyzes.
        assertEquals(0, Fixture.exports(dir, "generate", "classes", "-d", "gen").status);
        Fixture.Run run = Fixture.exports(dir, "analyze", "gen/lib-exports.library", "-d", "out");
        assertEquals(run.toString(), 0, run.status);
        // One descriptor gives exactly one library, and analyze reports on the console that schema
        // validation is on.
        assertTrue(run.output, run.output.contains("Schema validation enabled") && run.output.contains("Found 1 library"));
        Path out = dir.resolve("out");
        String baseline = Fixture.read(out.resolve("baseline.xsig.zip"));
        // Baseline lines use slash-separated package/type/member names followed by an access word,
        // while the .lis lists below use dotted names; paint carries @Restricted in WIDGET, and
        // Engine, with no annotation, comes out concealed.
        assertTrue(baseline, baseline.contains("METHOD com.acme.api/Widget/paint() restricted void")
                             && baseline.contains("CLASS com.acme.impl/Engine 1 concealed"));
        assertTrue(Fixture.read(out.resolve("exported-signatures.lis.zip")).contains("METHOD com.acme.api.Widget.draw()\n"));
        // An exact match rather than contains: paint is the only restricted member, so the
        // restricted list holds just that one line.
        assertEquals("METHOD com.acme.api.Widget.paint()\n", Fixture.read(out.resolve("restricted-signatures.lis.zip")));
        assertTrue(Fixture.read(out.resolve("concealed-signatures.lis.zip")).contains("CLASS com.acme.impl.Engine\n"));
        String libraries = Fixture.read(out.resolve("libraries.lis"));
        assertTrue(libraries, libraries.startsWith("Library \"lib-exports\"") && libraries.contains("classes/"));
        assertTrue(Fixture.read(out.resolve("packages.csv.zip")).contains("\ncom.acme.impl,"));
        assertTrue(Fixture.read(out.resolve("types.csv.zip")).contains("\ncom.acme.api,Widget,"));
        // Nothing in the analyzed set uses Widget, so it shows up as exported but unused; the
        // missing-uses list must exist even though nothing is checked inside it.
        assertTrue(Fixture.read(out.resolve("recent-uses-exported-unused.lis")).contains("TYPE com.acme.api.Widget\n"));
        assertTrue(Files.isRegularFile(out.resolve("recent-uses-missing.lis")));
        String log = Fixture.read(out.resolve("exports.log"));
        // Schema validation errors from the XML parser carry a cvc- code, and a descriptor written
        // by generate must produce none.
        assertFalse(log, log.contains("cvc-"));

        // The misspelled classpth element breaks the schema, yet analyze still exits with 0 and
        // only logs the parser message, so schema problems are reported without stopping the run.
        Fixture.write(dir.resolve("bad.library"), "<library name=\"Bad\"><classpth export=\"all\">classes</classpth></library>\n");
        // -output issues limits what is written; this check only needs exports.log.
        Fixture.Run bad = Fixture.exports(dir, "analyze", "bad.library", "-d", "bad", "-output", "issues");
        assertEquals(bad.toString(), 0, bad.status);
        String badLog = Fixture.read(dir.resolve("bad/exports.log"));
        assertTrue(badLog, badLog.contains("Invalid content was found starting with element 'classpth'"));

        // A file with no <library> element is a harder failure than the schema error above: the
        // run ends with status 1 and names the file as not read.
        Fixture.write(dir.resolve("none.library"), "<extension id=\"e\"/>\n");
        Fixture.Run none = Fixture.exports(dir, "analyze", "none.library", "-d", "none");
        assertEquals(none.toString(), 1, none.status);
        assertTrue(none.output, none.output.contains("library none.library not read") && none.output.contains("no <library> element"));
    }

    /** A package outside the domain, dropped, leaves its types behind for the next package. */
    @Test
    public void packageOutsideDomain() throws Exception {
        Path dir = folder.getRoot().toPath();
        Fixture.compile(dir.resolve("classes"), GenerateTest.WIDGET, GenerateTest.ENGINE);
        // With export="library", access on this class path comes from the export specification
        // named in the descriptor, here w.xml.
        Fixture.write(dir.resolve("w.library"), "<library name=\"W\"><classpath export=\"library\">classes</classpath>"
                      + "<export-specification>w.xml</export-specification></library>\n");
        // The domain lists only com.acme.api, yet the specification first declares com.acme.impl
        // with class Engine and only then an empty com.acme.api package element.
        Fixture.write(dir.resolve("w.xml"), "<lib-exports owner=\"acme\" xmlns=\"http://xmlns.oracle.com/ide/export\">"
                      + "<domains><domain name=\"com.acme.api\"/></domains><package name=\"com.acme.impl\">"
                      + "<class name=\"Engine\"/></package><package name=\"com.acme.api\"/></lib-exports>\n");
        Fixture.Run run = Fixture.exports(dir, "analyze", "w.library", "-d", "out");
        assertEquals(run.toString(), 0, run.status);
        // Widget must still be exported as a class of com.acme.api even though an out-of-domain
        // package came before it.
        assertTrue(Fixture.read(dir.resolve("out/exported-signatures.lis.zip")).contains("CLASS com.acme.api.Widget\n"));
    }

    /** "uses" alone selects four recent-uses lists; "notes" is a type name, not "no" + "tes". */
    @Test
    public void outputItems() throws Exception {
        Path dir = folder.getRoot().toPath();
        Fixture.compile(dir.resolve("classes"), GenerateTest.WIDGET);
        // Under export="all" even poke, annotated @Concealed in WIDGET, counts as exported, and
        // nothing uses it.
        Fixture.write(dir.resolve("w.library"), "<library name=\"W\"><classpath export=\"all\">classes</classpath></library>\n");
        Fixture.Run uses = Fixture.exports(dir, "analyze", "w.library", "-d", "out", "-output", "uses");
        assertEquals(uses.toString(), 0, uses.status);
        // Counting the entries checks that only the four recent-uses lists are written, with not
        // even exports.log beside them; this relies on out being fresh.
        try (var files = Files.list(dir.resolve("out"))) {
            assertEquals(4, files.count());
        }
        assertTrue(Fixture.read(dir.resolve("out/recent-uses-exported-unused.lis")).contains("METHOD com.acme.api.Widget.poke()\n"));
        // The type name is rejected with status 1 and a message that quotes it.
        Fixture.Run notes = Fixture.exports(dir, "analyze", "w.library", "-d", "out", "-output", "notes");
        assertEquals(1, notes.status);
        assertTrue(notes.output, notes.output.contains("analyze command prohibits type \"notes\" in -output option"));
        // analyze refuses -exports with status 1.
        Fixture.Run exports = Fixture.exports(dir, "analyze", "w.library", "-d", "out", "-exports", "x.xml");
        assertEquals(1, exports.status);
        assertTrue(exports.output, exports.output.contains("analyze command prohibits -exports option"));
    }

    /** Analyze takes libraries or a class path, exactly one of them (reached through the API). */
    @Test
    public void librariesOrClassPath() throws Exception {
        // Building the input through the API skips argument parsing, so only validate's own checks
        // are exercised.
        CommandInput input = new CommandInput(CommandType.ANALYZE);
        // An anonymous CommandOutput with no overrides, passed to validate as its output.
        CommandOutput output = new CommandOutput() { };
        try {
            input.validate(output);
            fail();
        } catch (CommandException e) {
            assertEquals("analyze command requires one of libraries property or classpath property", e.getMessage());
        }
        Path dir = folder.getRoot().toPath();
        // w.library is never written: validate rejects having both properties set, so the file is
        // not read before the prohibition is reported.
        input.setLibraries(List.of(ClassesSource.library(dir.resolve("w.library"))));
        input.setClassPath(List.of(dir));
        try {
            input.validate(output);
            fail();
        } catch (CommandException e) {
            assertEquals("analyze command prohibits libraries property and classpath property", e.getMessage());
        }
    }

    /**
     * A middleware home whose bundles.info lists an extension jar declaring two libraries, with an
     * alias given twice.
     */
    private Path middlewareHome(Path dir) throws Exception {
        // Creates the three subfolders expected in a home layout; extensionInMiddlewareHome
        // asserts that no Middleware warning appears for this home.
        Path home = dir.resolve("mwh");
        for (String sub : new String[] {"oracle_common", "wlserver", "jdeveloper/ide/macros"}) {
            Files.createDirectories(home.resolve(sub));
        }
        // Each jar is compiled from its own folder, so widgets.jar holds only com.acme.api and
        // gadgets.jar only com.acme.impl.
        Fixture.jar(home.resolve("lib/widgets.jar"), Fixture.compile(dir.resolve("api"), GenerateTest.WIDGET));
        Fixture.jar(home.resolve("lib/gadgets.jar"), Fixture.compile(dir.resolve("impl"), GenerateTest.ENGINE));
        // The class paths are relative to the extension jar, whose origin is
        // jdeveloper/extensions/acme.widgets.jar, so ../../lib/widgets.jar resolves to
        // lib/widgets.jar under the home. The second alias reuses the first alias's name for the
        // other library.
        return Fixture.middlewareHome(home, "<extension id=\"acme.widgets\">\n"
                    + "  <library id=\"acme.widgets.api\" name=\"Acme Widgets\">\n"
                    + "    <classpath export=\"all\">../../lib/widgets.jar</classpath>\n"
                    + "  </library>\n"
                    + "  <library id=\"acme.gadgets\" name=\"Acme Gadgets\">\n"
                    + "    <classpath export=\"none\">../../lib/gadgets.jar</classpath>\n"
                    + "  </library>\n"
                    + "  <alias name=\"Acme Widgets 1.0\" library=\"Acme Widgets\"/>\n"
                    + "  <alias name=\"Acme Widgets 1.0\" library=\"Acme Gadgets\"/>\n"
                    + "</extension>\n");
    }

    @Test
    public void extensionInMiddlewareHome() throws Exception {
        Path dir = folder.getRoot().toPath();
        middlewareHome(dir);
        // [extension:id] selects every library that the named extension declares, here two.
        Fixture.Run run = Fixture.exports(dir, "analyze", "[extension:acme.widgets]", "-middlewarehome", "mwh", "-d", "out");
        assertEquals(run.toString(), 0, run.status);
        assertFalse(run.output, run.output.contains("warning: Middleware"));
        assertTrue(run.output, run.output.contains("Found 2 libraries"));
        String libraries = Fixture.read(dir.resolve("out/libraries.lis"));
        // libraries.lis records each library's id, its extension jar as the origin, and each class
        // path entry relative to the home together with its export mode.
        assertTrue(libraries, libraries.contains("id:         acme.widgets.api\norigin:     jdeveloper/extensions/acme.widgets.jar")
                              && libraries.contains("[all-] lib/widgets.jar") && libraries.contains("Library \"Acme Gadgets\""));
        assertTrue(Fixture.read(dir.resolve("out/exported-signatures.lis.zip")).contains("METHOD com.acme.api.Widget.draw()\n"));
        // Engine comes from the export="none" library, so it is listed as concealed.
        assertTrue(Fixture.read(dir.resolve("out/concealed-signatures.lis.zip")).contains("CLASS com.acme.impl.Engine\n"));

        // acme.gadgets is a library id, not an extension id, so the lookup fails with status 1.
        Fixture.Run unknown = Fixture.exports(dir, "analyze", "[extension:acme.gadgets]", "-middlewarehome", "mwh", "-d", "out");
        assertEquals(1, unknown.status);
        assertTrue(unknown.output, unknown.output.contains("Extension acme.gadgets not found"));
    }

    @Test
    public void installationAndAlias() throws Exception {
        Path dir = folder.getRoot().toPath();
        middlewareHome(dir);
        // [installation] selects every library in the home, and -output keeps only the libraries
        // list and the issues log.
        Fixture.Run run = Fixture.exports(dir, "analyze", "installation", "-middlewarehome", "mwh", "-d", "all",
                                          "-output", "libraries,issues");
        assertEquals(run.toString(), 0, run.status);
        String libraries = Fixture.read(dir.resolve("all/libraries.lis"));
        assertTrue(libraries, libraries.contains("Library \"Acme Widgets\"") && libraries.contains("Library \"Acme Gadgets\""));

        // The first alias given for a name is kept; the later one is only warned about.
        Fixture.Run alias = Fixture.exports(dir, "analyze", "[library:Acme Widgets 1.0]", "-middlewarehome", "mwh",
                                            "-d", "one", "-output", "libraries,issues");
        assertEquals(alias.toString(), 0, alias.status);
        String one = Fixture.read(dir.resolve("one/libraries.lis"));
        // Resolving the alias keeps the first mapping, so only Acme Widgets is listed.
        assertTrue(one, one.startsWith("Library \"Acme Widgets\"") && !one.contains("Gadgets"));
        assertTrue(Fixture.read(dir.resolve("one/exports.log")).contains("alias \"Acme Widgets 1.0\" of \"Acme Gadgets\" ignored"));

        // Without -middlewarehome the installation token has no home to resolve against, and the
        // run stops with status 1.
        Fixture.Run noHome = Fixture.exports(dir, "analyze", "installation", "-d", "all");
        assertEquals(1, noHome.status);
        assertTrue(noHome.output, noHome.output.contains("-middlewarehome required for [installation]"));
    }
}
