package oracle.javatools.exports.test;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.javatools.exports.Fixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs {@link ExampleExportSignatureTest} on a middleware home that matches its baseline resource
 * and on one that lost two exported methods, one of them approved.
 */
public class ExportSignatureTestTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a middleware home whose jdeveloper/configuration/bundles.info lists the extension
     * acme.widgets, which declares the library "Acme Widgets" exporting all of lib/widgets.jar.
     * The resource baseline.xsig.zip is the capture of this home with members
     * "public void spin() {} public void old() {}".
     */
    static Path home(Path home, String members) throws Exception {
        Path classes = Fixture.compile(home.resolveSibling("classes"),
                                       "package com.example.widgets; public class Widget { " + members + " }");
        Fixture.jar(home.resolve("lib/widgets.jar"), classes);
        return Fixture.middlewareHome(home, "<extension id=\"acme.widgets\">\n"
                                      + "  <library id=\"acme.widgets.api\" name=\"Acme Widgets\">\n"
                                      + "    <classpath export=\"all\">../../lib/widgets.jar</classpath>\n"
                                      + "  </library>\n"
                                      + "</extension>\n");
    }

    private static Result run(Path home) {
        String key = "oracle.javatools.exports.middleware.home";
        System.setProperty(key, home.toString());
        try {
            return JUnitCore.runClasses(ExampleExportSignatureTest.class);
        } finally {
            System.clearProperty(key);
        }
    }

    @Test
    public void signatureTest() throws Exception {
        Path root = folder.getRoot().toPath();
        Result same = run(home(root.resolve("same/mwh"), "public void spin() {} public void old() {}"));
        assertTrue(same.getFailures().toString(), same.wasSuccessful());
        assertEquals(1, same.getRunCount());
        assertEquals(0, same.getIgnoreCount());
        assertTrue(Files.exists(root.resolve("same/work/output/baseline.xsig.zip")));
        assertEquals("", Fixture.read(root.resolve("same/work/output/baseline-errors.lis")));

        // spin() is gone unapproved; the removal of old() is approved in approvals/removals.lis.
        Result changed = run(home(root.resolve("changed/mwh"), ""));
        assertEquals(1, changed.getFailureCount());
        Throwable failure = changed.getFailures().get(0).getException();
        assertTrue(failure.toString(), failure instanceof AssertionError);
        assertTrue(failure.getMessage(), failure.getMessage().startsWith("1 error:\n"));
        assertTrue(failure.getMessage(), failure.getMessage().contains("removed METHOD com.example.widgets.Widget.spin()"));
        assertFalse(failure.getMessage(), failure.getMessage().contains("old()"));
    }
}
