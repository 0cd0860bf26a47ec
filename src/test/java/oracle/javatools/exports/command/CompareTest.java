/*
 * Covers the commands that read or write baselines: capture writes baseline.xsig.zip from a
 * library, compare diffs two baselines, and capture or merge with -compareto diff a new library
 * against an earlier baseline. setUp writes both library versions, an approvals file a.lis naming
 * the expected removal, and the v1 baseline that most tests start from. An unapproved removal is
 * an error that ends the run with status 1, while an addition is only a note; REMOVAL and ADDITION
 * hold the single line each case produces.
 */
package oracle.javatools.exports.command;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.javatools.exports.Fixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The baseline jobs: compare two baselines, and capture or merge a library with -compareto. Version
 * v1 of the library exports p.C.m(), version v2 replaces it with p.C.n().
 */
public class CompareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The only line that any v1-to-v2 comparison puts in the errors list: m disappears.
     */
    private static final List<String> REMOVAL = List.of("removed METHOD p.C.m()");
    /**
     * The addition of n, which is reported as a note and not as an error.
     */
    private static final List<String> ADDITION = List.of("added METHOD p.C.n()");

    /** Writes dir/v/lib.library: class p.C exporting its field f and the method named. */
    private static void library(Path dir, String v, String method) throws Exception {
        // Field f is declared the same way in both versions, so the method is the only difference
        // between v1 and v2.
        Fixture.compile(dir.resolve(v + "/classes"),
                        "package p; public class C { public int f; public void " + method + "() {} }");
        // export="library" takes access from lib-exports.xml, which exports f and the one named
        // method.
        Fixture.write(dir.resolve(v + "/lib.library"),
                      "<library name=\"lib\"><classpath export=\"library\">classes/</classpath>"
                      + "<export-specification>lib-exports.xml</export-specification></library>");
        Fixture.write(dir.resolve(v + "/lib-exports.xml"),
                      "<lib-exports owner=\"t\" xmlns=\"http://xmlns.oracle.com/ide/export\"><package name=\"p\">"
                      + "<class name=\"C\"><field name=\"f\"/><method name=\"" + method + "()\"/></class>"
                      + "</package></lib-exports>");
    }

    /** Writes both versions and captures v1 into b1, with the approval of the removal in a.lis. */
    private Path setUp() throws Exception {
        Path dir = folder.getRoot().toPath();
        library(dir, "v1", "m");
        library(dir, "v2", "n");
        // The approval uses the same line format as baseline-errors.lis, so the removal line can
        // be matched exactly.
        Fixture.write(dir.resolve("a.lis"), "removed METHOD p.C.m()\n");
        // -source v1 tags the baseline with its source, and -output baseline writes only the
        // baseline file.
        Fixture.Run capture = Fixture.exports(dir, "capture", "v1/lib.library", "-source", "v1", "-d", "b1",
                                              "-output", "baseline");
        assertEquals(capture.toString(), 0, capture.status);
        return dir;
    }

    private static List<String> lines(Path file) throws Exception {
        // An empty file gives an empty list, which is how the tests assert that no errors were
        // found.
        return Files.readAllLines(file, Charset.defaultCharset());
    }

    @Test
    public void compare() throws Exception {
        Path dir = setUp();
        assertEquals(0, Fixture.exports(dir, "capture", "v2/lib.library", "-source", "v2", "-d", "b2",
                                        "-output", "baseline").status);

        // Status 1 because the removal has no approval.
        Fixture.Run run = Fixture.exports(dir, "compare", "b1/baseline.xsig.zip", "b2/baseline.xsig.zip", "-d", "out");
        assertEquals(run.toString(), 1, run.status);
        assertEquals(REMOVAL, lines(dir.resolve("out/baseline-errors.lis")));
        assertEquals(ADDITION, lines(dir.resolve("out/baseline-notes.lis")));
        // differences.lis prefixes each signature with - when it is only in the left baseline and
        // + when it is only in the right one.
        assertEquals(List.of("- METHOD p.C.m()", "+ METHOD p.C.n()"), lines(dir.resolve("out/differences.lis")));
        assertTrue(run.output, run.output.contains("1 comparison error"));

        // The folders b1 and b2 stand for the baseline files inside them. With a.lis, the removal
        // moves to matched-approvals.lis, the errors list is empty and the status becomes 0.
        Fixture.Run approved = Fixture.exports(dir, "compare", "b1", "b2", "-d", "ok", "-approvals", "a.lis");
        assertEquals(approved.toString(), 0, approved.status);
        assertEquals(REMOVAL, lines(dir.resolve("ok/matched-approvals.lis")));
        assertEquals(List.of(), lines(dir.resolve("ok/baseline-errors.lis")));
        assertEquals(ADDITION, lines(dir.resolve("ok/baseline-notes.lis")));

        // A single baseline is refused, because compare needs exactly two.
        Fixture.Run one = Fixture.exports(dir, "compare", "b1", "-d", "one");
        assertEquals(1, one.status);
        assertTrue(one.output, one.output.contains("requires exactly 2 baseline files"));
    }

    /** Line order in a baseline is free: here the types come before their ROOT line. */
    @Test
    public void rootLineLast() throws Exception {
        Path dir = setUp();
        String baseline = Fixture.read(dir.resolve("b1/baseline.xsig.zip"));
        // Cuts the text from the first ROOT line up to the second, so the whole ROOT 1 block is
        // removed.
        String root = baseline.substring(baseline.indexOf("ROOT 1 "), baseline.indexOf("ROOT 2 "));
        // The block is appended at the end and saved uncompressed as baseline.xsig, so the same
        // content in another order is compared against the original.
        Fixture.write(dir.resolve("b2/baseline.xsig"), baseline.replace(root, "") + root);
        Fixture.Run run = Fixture.exports(dir, "compare", "b1/baseline.xsig.zip", "b2/baseline.xsig", "-d", "out");
        assertEquals(run.toString(), 0, run.status);
        // No errors: putting the ROOT line last changes nothing that the comparison sees.
        assertEquals(List.of(), lines(dir.resolve("out/baseline-errors.lis")));
    }

    @Test
    public void captureComparesToBaseline() throws Exception {
        Path dir = setUp();
        // The v1 baseline is the left side of the comparison, and the approved removal lets the
        // run end with status 0.
        Fixture.Run run = Fixture.exports(dir, "capture", "v2/lib.library", "-source", "v2", "-d", "out",
                                          "-compareto", "b1/baseline.xsig.zip", "-approvals", "a.lis");
        assertEquals(run.toString(), 0, run.status);
        assertEquals(REMOVAL, lines(dir.resolve("out/matched-approvals.lis")));
        assertEquals(ADDITION, lines(dir.resolve("out/baseline-notes.lis")));
        assertEquals(List.of(), lines(dir.resolve("out/baseline-errors.lis")));
        // The new baseline is still written next to the comparison lists.
        assertTrue(Fixture.read(dir.resolve("out/baseline.xsig.zip")).contains("METHOD p/C/n() exported"));

        // Without -compareto there is no comparison for the approvals to apply to, so capture
        // refuses them.
        Fixture.Run loose = Fixture.exports(dir, "capture", "v2/lib.library", "-source", "v2", "-d", "loose",
                                            "-approvals", "a.lis");
        assertEquals(1, loose.status);
        assertTrue(loose.output, loose.output.contains("capture command prohibits -approvals option"));
    }

    @Test
    public void merge() throws Exception {
        Path dir = folder.getRoot().toPath();
        library(dir, "v1", "m");
        library(dir, "v2", "n");
        // Without -compareto, merge only writes the v1 baseline, tagged with PROPERTY SOURCE v1.
        Fixture.Run first = Fixture.exports(dir, "merge", "v1/lib.library", "-source", "v1", "-d", "m1");
        assertEquals(first.toString(), 0, first.status);
        String baseline = Fixture.read(dir.resolve("m1/baseline.xsig.zip"));
        assertTrue(baseline, baseline.contains("PROPERTY SOURCE v1") && baseline.contains("METHOD p/C/m() exported"));

        // -compareto m1 names the folder that holds the first baseline. No approvals are given, so
        // the removal fails the run while the new baseline is still written.
        Fixture.Run second = Fixture.exports(dir, "merge", "v2/lib.library", "-source", "v2", "-d", "m2",
                                             "-compareto", "m1");
        assertEquals(second.toString(), 1, second.status);
        assertEquals(REMOVAL, lines(dir.resolve("m2/baseline-errors.lis")));
        assertEquals(ADDITION, lines(dir.resolve("m2/baseline-notes.lis")));
        assertTrue(Fixture.read(dir.resolve("m2/baseline.xsig.zip")).contains("METHOD p/C/n() exported"));

        // merge cannot run without -source.
        Fixture.Run unsourced = Fixture.exports(dir, "merge", "v2/lib.library", "-d", "m3");
        assertEquals(1, unsourced.status);
        assertTrue(unsourced.output, unsourced.output.contains("merge command requires -source option"));
    }
}
