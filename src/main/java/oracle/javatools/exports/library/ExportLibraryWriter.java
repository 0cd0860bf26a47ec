package oracle.javatools.exports.library;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.ide.net.JarUtil;
import oracle.javatools.exports.specification.ExportLinkage;

/**
 * Writes an export library definition file ({@code *.library}) in the form that
 * {@link ExportLibraryReader} reads. Local paths are written relative to the folder of the
 * written file, which is the folder the reader resolves them against; other URLs are written
 * whole.
 */
public class ExportLibraryWriter {

    /**
     * Writes a library definition file.
     *
     * @param libraryPath the path of the library definition file to write
     * @param id the library id, or {@code null} for none
     * @param name the library name; if {@code null}, the file name without its
     *        {@code .library} suffix is written
     * @param description the library description, or {@code null} for none
     * @param flags the library flags, each written as an attribute with the value {@code true}
     * @param classPath the class path entries; each is written with its export linkage, key and
     *        manifest-export setting
     * @param exportSpecifications the export specification files by key ({@code ""} is the
     *        default key)
     * @param remediationComments the remediation comments files
     * @param dependencies the library dependencies
     * @param sourcePath the source path
     * @param docPath the doc path
     * @throws IOException if the file cannot be written
     */
    public void write(Path libraryPath, String id, String name, String description,
                      EnumSet<FileExportLibrary.LibraryFlag> flags, List<ClassPathEntry> classPath,
                      Map<String, List<URL>> exportSpecifications, List<URL> remediationComments,
                      List<LibraryDependency> dependencies, List<URL> sourcePath, List<URL> docPath)
        throws IOException {
        Path directory = libraryPath.toAbsolutePath().normalize().getParent();
        if (name == null) {
            name = libraryPath.getFileName().toString();
            if (name.endsWith(".library")) {
                name = name.substring(0, name.length() - ".library".length());
            }
        }
        try (BufferedWriter writer = Files.newBufferedWriter(libraryPath, StandardCharsets.UTF_8)) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            writer.newLine();
            writer.write("<library");
            if (id != null) {
                writeAttribute("id", id, writer);
            }
            writeAttribute("name", name, writer);
            for (FileExportLibrary.LibraryFlag flag : flags) {
                writeAttribute(flag.getAttributeName(), "true", writer);
            }
            writer.write('>');
            writer.newLine();
            if (description != null) {
                // The reader keeps the description text untrimmed, so nothing surrounds it.
                writer.write("  <description>");
                writer.write(escape(description));
                writer.write("</description>");
                writer.newLine();
            }
            for (ClassPathEntry entry : classPath) {
                writer.write("  <classpath");
                ExportLinkage linkage = entry.getExportLinkage();
                // NULL linkage is the absence of the export attribute.
                if (linkage != null && linkage != ExportLinkage.NULL) {
                    writeAttribute("export", linkage.name().toLowerCase(), writer);
                    if (!entry.getLibraryLinkageKey().isEmpty()) {
                        writeAttribute("key", entry.getLibraryLinkageKey(), writer);
                    }
                }
                if (entry.isManifestExport()) {
                    writeAttribute("manifest-export", "true", writer);
                }
                writer.write('>');
                writer.write(escape(toText(entry.getUrl(), directory)));
                writer.write("</classpath>");
                writer.newLine();
            }
            List<String> keys = new ArrayList<>(exportSpecifications.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                for (URL url : exportSpecifications.get(key)) {
                    writer.write("  <export-specification");
                    if (!key.isEmpty()) {
                        writeAttribute("key", key, writer);
                    }
                    writer.write('>');
                    writer.write(escape(toText(url, directory)));
                    writer.write("</export-specification>");
                    writer.newLine();
                }
            }
            writeElements("remediation-comments", remediationComments, directory, writer);
            for (LibraryDependency dependency : dependencies) {
                writer.write("  <dependency");
                if (dependency.isReexported()) {
                    writeAttribute("reexport", "true", writer);
                }
                writer.write('>');
                // The reader does not trim the id, so nothing surrounds it.
                writer.write(escape(dependency.getId()));
                writer.write("</dependency>");
                writer.newLine();
            }
            writeElements("sourcepath", sourcePath, directory, writer);
            writeElements("docpath", docPath, directory, writer);
            writer.write("</library>");
            writer.newLine();
        }
    }

    /**
     * Writes one element for each URL, so no list is ever joined with commas.
     */
    private static void writeElements(String element, List<URL> urls, Path directory, BufferedWriter writer)
        throws IOException {
        for (URL url : urls) {
            writer.write("  <");
            writer.write(element);
            writer.write('>');
            writer.write(escape(toText(url, directory)));
            writer.write("</");
            writer.write(element);
            writer.write('>');
            writer.newLine();
        }
    }

    /**
     * Returns the text the reader turns back into the URL. A jar URL of an archive root whose
     * name ends in an archive suffix is written as the plain archive path, which the reader makes a
     * jar root again; other jar URLs are written as {@code jar:<archive>!/<entry>}.
     */
    private static String toText(URL url, Path directory) {
        if (JarUtil.isJarURL(url)) {
            URL archive = JarUtil.getJarFileURL(url);
            String entry = JarUtil.getJarEntry(url);
            String archiveText = toText(archive, directory);
            if (entry.isEmpty() && "file".equalsIgnoreCase(archive.getProtocol()) && ARCHIVE_SUFFIX.matcher(archiveText).find()) {
                return archiveText;
            }
            return "jar:" + archiveText + "!/" + entry;
        }
        if (!"file".equalsIgnoreCase(url.getProtocol())) {
            return url.toExternalForm();
        }
        Path path;
        try {
            path = Path.of(url.toURI()).normalize();
        } catch (URISyntaxException | IllegalArgumentException exception) {
            return url.toExternalForm();
        }
        // A directory URL ends with '/', and the relative text keeps it so that it reads back as
        // the same URL.
        String slash = url.getPath().endsWith("/") ? "/" : "";
        if (directory.getRoot() == null || !directory.getRoot().equals(path.getRoot())) {
            // An absolute path is read as a plain file path.
            return path.toString().replace(File.separatorChar, '/') + slash;
        }
        String relative = directory.relativize(path).toString().replace(File.separatorChar, '/');
        if (relative.isEmpty()) {
            relative = ".";
        }
        try {
            // The reader resolves relative text as a URL reference, so characters such as spaces
            // are quoted here the way file URLs quote them.
            relative = new URI(null, null, relative, null).getRawPath();
        } catch (URISyntaxException exception) {
            // Text that cannot be quoted is written as it is.
        }
        return relative + slash;
    }

    /**
     * The suffixes, matched case-sensitively, that make the reader take a plain path as a jar root.
     */
    private static final Pattern ARCHIVE_SUFFIX = Pattern.compile("\\.(jar|war|ear|zip)$");

    private static void writeAttribute(String name, String value, BufferedWriter writer) throws IOException {
        writer.write(' ');
        writer.write(name);
        writer.write("=\"");
        writer.write(escape(value));
        writer.write('"');
    }

    /**
     * Escapes the characters that would end or break text or a double-quoted attribute value.
     */
    private static String escape(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                builder.append("&amp;");
                break;
            case '<':
                builder.append("&lt;");
                break;
            case '>':
                builder.append("&gt;");
                break;
            case '"':
                builder.append("&quot;");
                break;
            default:
                builder.append(c);
                break;
            }
        }
        return builder.toString();
    }
}
