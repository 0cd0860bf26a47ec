package oracle.javatools.exports.classpath;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.javatools.exports.Fixture;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The comparison rules, through {@code exports compare} of two captured baselines of one library
 * whose second version changes many elements at once.
 */
public class BaselineComparisonTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Path dir;

    private static final String LIBRARY = "<library name=\"lib\"><classpath export=\"library\">classes/</classpath>"
                                          + "<export-specification>lib-exports.xml</export-specification></library>";

    /** Writes dir/v/lib.library with the classes and the specification's package content. */
    private static void library(String v, String spec, String... sources) throws Exception {
        Fixture.compile(dir.resolve(v + "/classes"), sources);
        Fixture.write(dir.resolve(v + "/lib.library"), LIBRARY);
        Fixture.write(dir.resolve(v + "/lib-exports.xml"),
                      "<lib-exports owner=\"t\" xmlns=\"http://xmlns.oracle.com/ide/export\"><package name=\"p\">"
                      + spec + "</package></lib-exports>");
        Fixture.Run run = Fixture.exports(dir, "capture", v + "/lib.library", "-source", v, "-d", "b" + v,
                                          "-output", "baseline");
        assertEquals(run.toString(), 0, run.status);
    }

    /**
     * In v1, C exports m(), k() and f, restricts r() and w(), and conceals h(). In v2, m(), r() and
     * h() are gone, k() moved up to B, f is restricted, w() exported, n() added exported and i()
     * concealed; D is gone and E became an interface.
     */
    @BeforeClass
    public static void baselines() throws Exception {
        dir = folder.getRoot().toPath();
        library("v1", "<class name=\"B\"/><class name=\"C\"><field name=\"f\"/><method name=\"k()\"/>"
                      + "<method name=\"m()\"/><method name=\"r()\" access=\"restricted\"/>"
                      + "<method name=\"w()\" access=\"restricted\"/></class><class name=\"D\"/><class name=\"E\"/>",
                "package p; public class B {}",
                "package p; public class C extends B { public int f; public void h() {} public void k() {}"
                + " public void m() {} public void r() {} public void w() {} }",
                "package p; public class D { public void d() {} }",
                "package p; public class E {}");
        library("v2", "<class name=\"B\"/><class name=\"C\"><field name=\"f\" access=\"restricted\"/>"
                      + "<method name=\"n()\"/><method name=\"w()\"/></class><interface name=\"E\"/>",
                "package p; public class B { public void k() {} }",
                "package p; public class C extends B { public int f; public void i() {} public void n() {}"
                + " public void w() {} }",
                "package p; public interface E {}");
    }

    private static List<String> lines(String file) throws Exception {
        return Files.readAllLines(dir.resolve(file), Charset.defaultCharset());
    }

    @Test
    public void changesAreClassifiedByAccessAndKind() throws Exception {
        Fixture.Run run = Fixture.exports(dir, "compare", "bv1", "bv2", "-d", "out");
        assertEquals(run.toString(), 5, run.status);
        // Exported: removal, narrowing, change of kind are errors; a removed type takes its members along
        assertEquals(List.of("narrowed FIELD p.C.f exported to restricted", "removed METHOD p.C.m()",
                             "removed CLASS p.D", "changed CLASS p.E to INTERFACE", "removed CONSTRUCTOR p.E()"),
                     lines("out/baseline-errors.lis"));
        // Restricted: the same removal is a warning; concealed h() and i() and the inherited k() are no change
        assertEquals(List.of("removed METHOD p.C.r()"), lines("out/baseline-warnings.lis"));
        assertEquals(List.of("widened METHOD p.C.w() restricted to exported", "added METHOD p.B.k()",
                             "added METHOD p.C.n()"),
                     lines("out/baseline-notes.lis"));
        assertEquals(List.of(), lines("out/baseline-errors-used.lis"));

        Fixture.Run missing = Fixture.exports(dir, "compare", "bv1", "none", "-d", "missing");
        assertEquals(1, missing.status);
        assertTrue(missing.output, missing.output.contains("Baseline none not read"));
    }

    @Test
    public void approvalsTakeChangesOutOfTheLists() throws Exception {
        Fixture.write(dir.resolve("approvals/a.lis"), "# approved\n\nremoved METHOD p.C.r()\n  removed METHOD p.C.m()\n"
                                                      + "removed METHOD p.C.zz()\nremoved METHOD p.C.r()\n");
        Fixture.Run run = Fixture.exports(dir, "compare", "bv1", "bv2", "-d", "ok", "-approvals", "approvals");
        assertEquals(run.toString(), 4, run.status);
        assertEquals(List.of("removed METHOD p.C.m()", "removed METHOD p.C.r()"), lines("ok/matched-approvals.lis"));
        assertEquals(List.of("removed METHOD p.C.zz()"), lines("ok/unmatched-approvals.lis"));
        assertEquals(List.of(), lines("ok/baseline-warnings.lis"));
        assertEquals(4, lines("ok/baseline-errors.lis").size());
        assertTrue(lines("ok/exports.log").contains("warning: duplicate baseline change approval"
                                                    + " \"removed METHOD p.C.r()\" in approvals/a.lis"));
    }
}
