package oracle.javatools.exports;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import static org.junit.Assert.assertTrue;

/**
 * Shared by the tests: compiles small libraries, runs the command line as its users do, and reads
 * what it writes.
 */
public final class Fixture {
    private Fixture() {
    }

    /** What a run of the command line left: its exit status and all it printed. */
    public static final class Run {
        public final int status;
        public final String output;

        Run(int status, String output) {
            this.status = status;
            this.output = output;
        }

        @Override
        public String toString() {
            return "status " + status + ":\n" + output;
        }
    }

    private static final Pattern TYPE = Pattern.compile("package\\s+([\\w.]+);.*?(?:class|interface|enum)\\s+(\\w+)",
                                                        Pattern.DOTALL);

    /**
     * Compiles Java sources, each a whole compilation unit, against the test class path (which
     * holds the access annotations) into a folder.
     * @return the folder
     */
    public static Path compile(Path classes, String... sources) throws IOException {
        Files.createDirectories(classes);
        List<JavaFileObject> units = new ArrayList<>();
        for (String source : sources) {
            Matcher matcher = TYPE.matcher(source);
            assertTrue("no package and type in " + source, matcher.find());
            String name = (matcher.group(1) + "." + matcher.group(2)).replace('.', '/');
            units.add(new SimpleJavaFileObject(URI.create("string:///" + name + ".java"), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return source;
                }
            });
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        List<String> options = List.of("-d", classes.toString(), "-cp", System.getProperty("java.class.path"));
        assertTrue("fixture sources do not compile", compiler.getTask(null, null, null, options, null, units).call());
        return classes;
    }

    /** Packs a folder into a jar, with the given extra entries (name, text, name, text, ...). */
    public static Path jar(Path jar, Path folder, String... entries) throws IOException {
        Files.createDirectories(jar.toAbsolutePath().getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            if (folder != null) {
                List<Path> files = new ArrayList<>();
                try (var stream = Files.walk(folder)) {
                    stream.filter(Files::isRegularFile).sorted().forEach(files::add);
                }
                for (Path file : files) {
                    out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                    out.write(Files.readAllBytes(file));
                }
            }
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(Charset.defaultCharset()));
            }
        }
        return jar;
    }

    /**
     * Lays out a middleware home whose jdeveloper/configuration/bundles.info lists the extension
     * jar acme.widgets.jar, holding the given META-INF/extension.xml, after the usual header lines.
     */
    public static Path middlewareHome(Path home, String manifest) throws IOException {
        jar(home.resolve("jdeveloper/extensions/acme.widgets.jar"), null, "META-INF/extension.xml", manifest);
        write(home.resolve("jdeveloper/configuration/bundles.info"),
              "#encoding=UTF-8\n#version=1\nacme.widgets,1.0.0,../extensions/acme.widgets.jar,4,false\n");
        return home;
    }

    /** Writes a text file, creating its folders, and returns its path. */
    public static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        return Files.writeString(file, text, Charset.defaultCharset());
    }

    /** Reads a text output; a name ending in .zip is read through its one entry. */
    public static String read(Path file) throws IOException {
        if (!file.toString().endsWith(".zip")) {
            return Files.readString(file, Charset.defaultCharset());
        }
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(file))) {
            in.getNextEntry();
            return new String(in.readAllBytes(), Charset.defaultCharset());
        }
    }

    /**
     * Runs {@code exports args...} in a new Java process with assertions on, in the given working
     * folder, as a user runs it.
     */
    public static Run exports(Path directory, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                                                       "-ea", "-cp", System.getProperty("java.class.path"),
                                                       "oracle.javatools.exports.application.Exports"));
        command.addAll(List.of(args));
        Files.createDirectories(directory);
        Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        return new Run(process.waitFor(), output.toString(Charset.defaultCharset()));
    }

    /**
     * Runs a target of an Ant build file in Ant, with the build file's folder as its base (not the
     * basedir property that Surefire sets), writing Ant's log to the given stream.
     */
    public static void ant(Path build, String target, ByteArrayOutputStream log) {
        Project project = new Project();
        DefaultLogger logger = new DefaultLogger();
        logger.setMessageOutputLevel(Project.MSG_INFO);
        logger.setOutputPrintStream(new PrintStream(log, true));
        logger.setErrorPrintStream(new PrintStream(log, true));
        project.addBuildListener(logger);
        project.init();
        project.setBaseDir(build.toAbsolutePath().getParent().toFile());
        ProjectHelper.configureProject(project, build.toFile());
        project.executeTarget(target);
    }
}
