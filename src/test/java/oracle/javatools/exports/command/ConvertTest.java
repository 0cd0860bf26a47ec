/*
 * Checks the convert command, which turns records of client uses into other forms. It converts a
 * uses list into an export specification and a signature list, audit reports into CSV rows and
 * signature lists, and pairs of reports or report folders into a CSV of differences. Inputs come
 * from the test resources next to this class through input, and every output is written into the
 * temporary folder and compared either in full or by pattern. A status of 1 with a message marks
 * an option combination that convert rejects.
 */
package oracle.javatools.exports.command;

import java.nio.file.Path;

import oracle.javatools.exports.Fixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * {@code exports convert} on the inputs shipped in the test resources folder {@code convert/}: a
 * client uses file ({@code uses.lis}), two audit reports of two workspaces ({@code app-report.xml},
 * {@code lib-report.xml}) and, in {@code right/}, a later {@code app-report.xml} that lists the
 * same two uses in the other order and one more.
 */
public class ConvertTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Path input(String name) throws Exception {
        // Looks the name up relative to this class's package, so the files sit in a convert folder
        // beside the class on the test class path.
        return Path.of(ConvertTest.class.getResource("convert/" + name).toURI());
    }

    @Test
    public void usesFile() throws Exception {
        Path dir = folder.getRoot().toPath();
        String uses = input("uses.lis").toString();
        // -access restricted sets the members attribute of the generated package, and -owner demo
        // fills both the owner and source attributes.
        Fixture.Run run = Fixture.exports(dir, "convert", uses, "-toexport", "x.xml", "-access", "restricted",
                                          "-owner", "demo", "-tosignature", "x.lis");
        assertEquals(run.toString(), 0, run.status);
        String spec = Fixture.read(dir.resolve("x.xml"));
        assertTrue(spec, spec.contains("<lib-exports source=\"demo\" owner=\"demo\""));
        assertTrue(spec, spec.contains("<package name=\"com.example\" members=\"restricted\">"));
        // (?s) lets the pattern span lines and \s* allows any whitespace, so this checks only that
        // the method comes before the field inside class Foo.
        assertTrue(spec, spec.matches("(?s).*<class name=\"Foo\">\\s*<method name=\"bar\\(int\\)\"/>\\s*<field\\s+name=\"size\"/>\\s*</class>.*"));
        // %n expects the platform line separator, with one line each for the class, the method and
        // the field.
        assertEquals(String.format("com.example.Foo%ncom.example.Foo.bar(int)%ncom.example.Foo.size%n"),
                     Fixture.read(dir.resolve("x.lis")));

        // concealed is not an allowed -access value for convert, so the run ends with status 1.
        Fixture.Run concealed = Fixture.exports(dir, "convert", uses, "-toexport", "y.xml", "-access", "concealed");
        assertEquals(concealed.toString(), 1, concealed.status);
        assertTrue(concealed.output, concealed.output.contains("convert command prohibits value of \"concealed\" for -access option"));
    }

    /**
     * Two reports in one run (the reader used to keep the first report's workspace), one of them
     * with a library use before an element use (sorting them for the signature list used to throw
     * ClassCastException).
     */
    @Test
    public void auditReports() throws Exception {
        Path dir = folder.getRoot().toPath();
        // Both reports are converted in one run, and -source demo becomes the # SOURCE header line
        // of the signature list.
        Fixture.Run run = Fixture.exports(dir, "convert", input("app-report.xml").toString(), input("lib-report.xml").toString(),
                                          "-tocsv", "r.csv", "-tosignature", "r.lis", "-source", "demo");
        assertEquals(run.toString(), 0, run.status);
        String rule = "oracle.jdeveloper.audit.export.used-api-discrete";
        assertEquals(String.format("WORKSPACE,PROJECT,FILE,LINE,RULE,SUPPRESSED,MESSAGE%n"
                                   + "/w/app.jws,/w/app/app.jpr,/w/app/src/A.java,3,%1$s,false,class com.example/Foo is concealed: use Bar%n"
                                   + "/w/app.jws,/w/app/app.jpr,/w/app/src/A.java,7,%1$s,false,method com.example/Foo/bar(int) used restricted: ask first%n"
                                   + "/w/lib.jws,/w/lib/lib.jpr,,0,%1$s,false,Library \"Demo Lib\" at lib/demo.jar has 5 references%n"
                                   + "/w/lib.jws,/w/lib/lib.jpr,/w/lib/src/B.java,5,%1$s,false,field com.example/Foo/size used exported: ok%n", rule),
                     Fixture.read(dir.resolve("r.csv")));
        // One line per used API; the library row adds nothing to the signature list.
        assertEquals(String.format("# SOURCE demo%ncom.example.Foo%ncom.example.Foo.bar(int)%ncom.example.Foo.size%n"),
                     Fixture.read(dir.resolve("r.lis")));

        // With neither files nor -left and -right, there is nothing to convert.
        Fixture.Run none = Fixture.exports(dir, "convert", "-tocsv", "none.csv");
        assertEquals(none.toString(), 1, none.status);
        assertTrue(none.output, none.output.contains("files parameter or -left option and -right option required"));
    }

    /**
     * Two reports, then two folders of reports: the header names the properties, and issues are
     * paired by the properties, not by their place in the file.
     */
    @Test
    public void differences() throws Exception {
        Path dir = folder.getRoot().toPath();
        Path left = input("app-report.xml");
        Path right = input("right/app-report.xml");
        // Foo and bar are in both reports and come out as changed, while size is only in the right
        // report and comes out as added.
        String expected = String.format("API,ACCESS,DIFFERENCE%n"
                                        + "com.example.Foo,concealed,changed%n"
                                        + "com.example.Foo.bar(int),restricted,changed%n"
                                        + "com.example.Foo.size,exported,added%n");
        // -properties chooses the CSV columns and their order, and the header repeats them.
        Fixture.Run reports = Fixture.exports(dir, "convert", "-left", left.toString(), "-right", right.toString(),
                                              "-tocsv", "d.csv", "-properties", "API,ACCESS,DIFFERENCE");
        assertEquals(reports.toString(), 0, reports.status);
        assertEquals(expected, Fixture.read(dir.resolve("d.csv")));

        // With folders, -left and -right are roots and the positional file is named relative to
        // the left root: app-report.xml in convert/ pairs with app-report.xml in convert/right/,
        // which gives the same CSV.
        Fixture.Run folders = Fixture.exports(dir, "convert", "-left", left.getParent().toString(), "-right", right.getParent().toString(),
                                              left.toString(), "-tocsv", "f.csv", "-properties", "API,ACCESS,DIFFERENCE");
        assertEquals(folders.toString(), 0, folders.status);
        assertEquals(expected, Fixture.read(dir.resolve("f.csv")));

        // A file outside the left root cannot be made relative to it, so the run fails with status
        // 1.
        Fixture.Run outside = Fixture.exports(dir, "convert", "-left", left.getParent().toString(), "-right", right.getParent().toString(),
                                              left.toString(), dir.resolve("x.xml").toString(), "-tocsv", "g.csv");
        assertEquals(outside.toString(), 1, outside.status);
        assertTrue(outside.output, outside.output.contains("Path " + dir.resolve("x.xml") + " not relative to root " + left.getParent()));

        // -left without -right is rejected.
        Fixture.Run alone = Fixture.exports(dir, "convert", "-left", left.toString(), "-tocsv", "h.csv");
        assertEquals(alone.toString(), 1, alone.status);
        assertTrue(alone.output, alone.output.contains("convert command requires both or neither of -left option and -right option"));
    }

    /** A library use and an issue of another rule have no DIFFERENCE (that used to throw ClassCastException). */
    @Test
    public void differencesOfOtherIssues() throws Exception {
        Path dir = folder.getRoot().toPath();
        // A format template: the library count is filled in per file, 5 on the left and 6 on the
        // right, so the two sides differ only there.
        String report = "<audit><models><model id=\"m0\"><file><url>file:/w/lib.jws</url></file></model></models><rules>"
            + "<rule id=\"r0\"><name>oracle.jdeveloper.audit.export.used-api-discrete</name></rule><rule id=\"r1\"><name>other</name></rule></rules>"
            + "<violation rule=\"r0\"><location model=\"m0\"/><message>Library \"Demo Lib\" at lib/demo.jar has %s references</message></violation>"
            + "<violation rule=\"r1\"><location model=\"m0\"/><message>other</message></violation></audit>\n";
        Fixture.write(dir.resolve("l.xml"), String.format(report, 5));
        Fixture.write(dir.resolve("r.xml"), String.format(report, 6));
        Fixture.Run run = Fixture.exports(dir, "convert", "-left", "l.xml", "-right", "r.xml", "-tocsv", "d.csv",
                                          "-properties", "LIBRARY,API,DIFFERENCE");
        assertEquals(run.toString(), 0, run.status);
        // The r1 issue has no library and no API, which gives the empty row; the library row is
        // changed because of its count.
        assertEquals(String.format("LIBRARY,API,DIFFERENCE%n,,changed%nDemo Lib,,changed%n"), Fixture.read(dir.resolve("d.csv")));
    }

    /** The used-api rule, whose messages carry no access (it used to fail an assertion). */
    @Test
    public void usedApiRule() throws Exception {
        Path dir = folder.getRoot().toPath();
        // A used-api message ends with "used" and names no access.
        Fixture.write(dir.resolve("u.xml"), "<audit><models><model id=\"m0\"><file><url>file:/w/app.jws</url></file></model></models>"
                      + "<rules><rule id=\"r0\"><name>oracle.jdeveloper.audit.export.used-api</name></rule></rules>"
                      + "<violation rule=\"r0\"><location model=\"m0\"/><message>method com.example/Foo/bar(int) used</message></violation></audit>\n");
        Fixture.Run run = Fixture.exports(dir, "convert", "u.xml", "-tocsv", "u.csv", "-properties", "API,ACCESS");
        assertEquals(run.toString(), 0, run.status);
        // The ACCESS column stays empty for this use.
        assertEquals(String.format("API,ACCESS%ncom.example.Foo.bar(int),%n"), Fixture.read(dir.resolve("u.csv")));
    }
}
