/*
 * Checks the generate command, which reads compiled classes and writes an export specification, a
 * comments file, signature lists by access, a library descriptor and logs into the -d folder.
 * WIDGET and ENGINE are the shared sources, also used by AnalyzeTest. Widget carries the
 * annotations whose effects are checked, and Engine, unannotated and in another package, stands
 * for code outside the exported API. Each test compiles these sources into the temporary folder
 * with Fixture.compile, runs the tool, and inspects the status, the console output and the files.
 */
package oracle.javatools.exports.command;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.javatools.exports.Fixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GenerateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final String WIDGET = "package com.acme.api;\n"
        + "import oracle.javatools.annotations.*;\n"
        + "@Exported public class Widget {\n"
        + "  public Widget() {}\n"
        + "  public void draw() {}\n"
        + "  @Restricted(\"use draw instead\") public void paint() {}\n"
        + "  @Concealed(\"internal\") public void poke() {}\n"
        + "  @Comment(\"number drawn\") public int count;\n"
        + "}\n";

    /**
     * Has no annotations, so generate leaves com.acme.impl out of the specification and lists
     * Engine as concealed.
     */
    static final String ENGINE = "package com.acme.impl;\n"
        + "public class Engine { public void run() {} }\n";

    @Test
    public void generate() throws Exception {
        Path dir = folder.getRoot().toPath();
        Fixture.compile(dir.resolve("classes"), WIDGET, ENGINE);
        Fixture.Run run = Fixture.exports(dir, "generate", "classes", "-d", "out");
        assertEquals(run.toString(), 0, run.status);
        assertTrue(run.output, run.output.contains("out/lib-exports.xml created in"));
        Path out = dir.resolve("out");
        String exports = Fixture.read(out.resolve("lib-exports.xml"));
        // Only the annotated package enters the specification, with paint given access restricted.
        assertTrue(exports, exports.contains("<package name=\"com.acme.api\">")
                            && exports.contains("<method name=\"paint()\" access=\"restricted\"/>"));
        assertFalse(exports, exports.contains("com.acme.impl"));
        String comments = Fixture.read(out.resolve("lib-comments.xml"));
        // Comments are keyed by dotted member name; paint's text comes from its @Restricted value,
        // not from a @Comment.
        assertTrue(comments, comments.contains("<comment name=\"com.acme.api.Widget.paint()\" comment=\"use draw instead\"/>")
                             && comments.contains("<comment name=\"com.acme.api.Widget.count\" comment=\"number drawn\"/>"));
        String exported = Fixture.read(out.resolve("exported-signatures.lis.zip"));
        assertTrue(exported, exported.contains("METHOD com.acme.api.Widget.draw()\n"));
        // The exported list leaves out paint and poke, which are listed under their own access
        // instead.
        assertFalse(exported, exported.contains("paint") || exported.contains("poke"));
        assertEquals("METHOD com.acme.api.Widget.paint()\n", Fixture.read(out.resolve("restricted-signatures.lis.zip")));
        String concealed = Fixture.read(out.resolve("concealed-signatures.lis.zip"));
        assertTrue(concealed, concealed.contains("METHOD com.acme.api.Widget.poke()\n")
                              && concealed.contains("CLASS com.acme.impl.Engine\n"));
        String library = Fixture.read(out.resolve("lib-exports.library"));
        // The descriptor's class path is relative to the out folder, so ../classes/ reaches the
        // input folder.
        assertTrue(library, library.contains("<classpath export=\"library\">../classes/</classpath>")
                            && library.contains("<export-specification>lib-exports.xml</export-specification>"));
        assertTrue(Files.isRegularFile(out.resolve("problem-types.lis")));
        assertTrue(Files.isRegularFile(out.resolve("exports.log")));

        // generate refuses -compareto, even though the rest of the run is valid.
        Fixture.Run compare = Fixture.exports(dir, "generate", "classes", "-d", "out", "-compareto", "out");
        assertEquals(1, compare.status);
        assertTrue(compare.output, compare.output.contains("generate command prohibits -compareto option"));
        // With no class path argument, the run stops at validation with status 1.
        Fixture.Run none = Fixture.exports(dir, "generate", "-d", "out");
        assertEquals(1, none.status);
        assertTrue(none.output, none.output.contains("classpath parameter required"));
    }

    /**
     * Every output from a jar: a type without an extension access of its own (that used to throw in
     * the baseline writer) and roots without an export specification (that used to throw in the
     * packages and types writers). The baseline is read back by compare.
     */
    @Test
    public void outputAll() throws Exception {
        Path dir = folder.getRoot().toPath();
        // The compiled output is packed into widget.jar, so the class path root is a jar rather
        // than a folder.
        Fixture.jar(dir.resolve("widget.jar"), Fixture.compile(dir.resolve("classes"), WIDGET));
        Fixture.Run run = Fixture.exports(dir, "generate", "widget.jar", "-d", "out", "-output", "all");
        assertEquals(run.toString(), 0, run.status);
        // -output all writes the types CSV, which here holds only its header row.
        assertEquals(String.format("PACKAGE,NAME,PATH,LIBRARY,SPECIFICATION,ACCESS,USES%n"), Fixture.read(dir.resolve("out/types.csv.zip")));
        assertTrue(Fixture.read(dir.resolve("out/baseline.xsig.zip")).contains("CLASS com.acme.api/Widget 1 exported\n"));
        // out stands for out/baseline.xsig.zip, so compare reads the new baseline against itself
        // and finds no errors.
        Fixture.Run compare = Fixture.exports(dir, "compare", "out/baseline.xsig.zip", "out", "-d", "cmp");
        assertEquals(compare.toString(), 0, compare.status);
        assertTrue(compare.output, compare.output.contains("no comparison errors"));
    }

    /** A class whose name ends in '$' (as other JVM languages write) beside its namesake. */
    @Test
    public void dollarClassName() throws Exception {
        Path dir = folder.getRoot().toPath();
        Fixture.compile(dir.resolve("classes"), WIDGET);
        // Compiled into the same folder, Widget$.class sits next to Widget.class, and Widget must
        // still be handled as its own class.
        Fixture.compile(dir.resolve("classes"), "package com.acme.api; class Widget$ {}");
        Fixture.Run run = Fixture.exports(dir, "generate", "classes", "-d", "out");
        assertEquals(run.toString(), 0, run.status);
        assertTrue(Fixture.read(dir.resolve("out/exported-signatures.lis.zip")).contains("METHOD com.acme.api.Widget.draw()\n"));
    }

    /** -bootclasspath replaces the JDK's jmods: here nothing resolves java.lang.Object. */
    @Test
    public void bootClassPath() throws Exception {
        Path dir = folder.getRoot().toPath();
        Fixture.compile(dir.resolve("classes"), WIDGET);
        Files.createDirectories(dir.resolve("empty"));
        // An empty folder plus a jar that does not exist, which together with classes gives 1
        // controlled and 2 uncontrolled class path entries; the missing root is only logged.
        Fixture.Run run = Fixture.exports(dir, "generate", "classes", "-bootclasspath", "empty,missing.jar", "-d", "out");
        assertEquals(run.toString(), 0, run.status);
        assertTrue(run.output, run.output.contains("Found 1 controlled and 2 uncontrolled class path entries"));
        String log = Fixture.read(dir.resolve("out/exports.log"));
        // Without the JDK's classes, java.lang.Object cannot be resolved, and that is logged
        // without failing the run.
        assertTrue(log, log.contains("unresolved type java.lang.Object"));
        assertTrue(log, log.contains("root missing.jar does not exist"));
    }

    /** A .library scope narrows the domain to the packages its class path holds. */
    @Test
    public void scopeLibrary() throws Exception {
        Path dir = folder.getRoot().toPath();
        Fixture.compile(dir.resolve("classes"), WIDGET, ENGINE);
        Fixture.compile(dir.resolve("api"), WIDGET);
        // The scope library's class path holds only api, whose one package is com.acme.api.
        Fixture.write(dir.resolve("scope.library"), "<library name=\"Scope\"><classpath>api</classpath></library>\n");
        Fixture.write(dir.resolve("domain.xml"), "<lib-exports owner=\"acme\" xmlns=\"http://xmlns.oracle.com/ide/export\">"
                      + "<domains><domain name=\"com.acme.api\"/><domain name=\"com.acme.impl\"/></domains></lib-exports>\n");
        // -scope takes a comma-separated list. missing.library is logged as not read, and the
        // two-package domain from domain.xml is intersected with the scope's single package.
        Fixture.Run run = Fixture.exports(dir, "generate", "classes", "-domain", "domain.xml",
                                          "-scope", "scope.library,missing.library", "-d", "out");
        assertEquals(run.toString(), 0, run.status);
        assertTrue(run.output, run.output.contains("Modifying domain by intersection with 1 specified package"));
        String exports = Fixture.read(dir.resolve("out/lib-exports.xml"));
        assertTrue(exports, exports.contains("<domain name=\"com.acme.api\"/>"));
        // com.acme.impl drops out of the domain, so neither the specification nor the concealed
        // list mentions it.
        assertFalse(exports, exports.contains("com.acme.impl"));
        assertFalse(Fixture.read(dir.resolve("out/concealed-signatures.lis.zip")).contains("Engine"));
        String log = Fixture.read(dir.resolve("out/exports.log"));
        assertTrue(log, log.contains("package com.acme.impl not in domain"));
        assertTrue(log, log.contains("scope library missing.library not read"));
    }
}
