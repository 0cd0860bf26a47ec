/*
 * Small replacement for a class of an outside library (oracle.ide.net) that
 * cannot be had. It was written only from what this project's callers use.
 */
package oracle.ide.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File operations on URLs. {@code file:} URLs and {@code jar:} URLs whose archive is a
 * {@code file:} URL are handled fully (archives are read with {@link ZipFile}, which is closed
 * again, so no file stays locked); other URLs are only opened for reading through
 * {@link URLConnection} with caching off. Only {@link #openInputStream} and
 * {@link #openOutputStream} throw checked exceptions; a missing file, archive or entry gives
 * {@link FileNotFoundException}. The query methods answer false on any error.
 */
public final class URLFileSystem {
    private URLFileSystem() {
    }

    private static final int MISSING = 0, FILE = 1, DIRECTORY = 2;

    /** Opens the URL for reading. */
    public static InputStream openInputStream(URL url) throws IOException {
        if (isFileURL(url)) {
            return new FileInputStream(toFile(url)); // FileNotFoundException if missing or a directory
        }
        File archive = archiveFile(url);
        if (archive == null) {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            try {
                return connection.getInputStream();
            } catch (NoSuchFileException e) {
                throw (IOException) new FileNotFoundException(e.getMessage()).initCause(e);
            }
        }
        String entry = JarUtil.getJarEntry(url);
        ZipFile zip = openZip(archive);
        try {
            ZipEntry ze = entry.isEmpty() ? null : zip.getEntry(entry);
            if (ze == null || ze.isDirectory()) {
                throw new FileNotFoundException(getPlatformPathName(url) + " (no such file entry)");
            }
            return new FilterInputStream(zip.getInputStream(ze)) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        zip.close();
                    }
                }
            };
        } catch (IOException | RuntimeException e) {
            zip.close();
            throw e;
        }
    }

    /** Opens a {@code file:} URL for writing, creating or truncating the file. */
    public static OutputStream openOutputStream(URL url) throws IOException {
        if (!isFileURL(url)) {
            throw new IOException("cannot write to " + url);
        }
        return new FileOutputStream(toFile(url));
    }

    /** Whether the file, or the archive and its entry, exists. */
    public static boolean exists(URL url) {
        if (isFileURL(url)) {
            return toFile(url).exists();
        }
        if (archiveFile(url) != null) {
            return kind(url) != MISSING;
        }
        try (InputStream in = openInputStream(url)) {
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Whether the URL is a directory: a {@code file:} directory, a jar root or a directory inside a jar. */
    public static boolean isDirectory(URL url) {
        return isFileURL(url) ? toFile(url).isDirectory() : kind(url) == DIRECTORY;
    }

    /** Whether the URL is a regular file: a {@code file:} file, the archive of a jar root, or a file entry of a jar. */
    public static boolean isRegularFile(URL url) {
        if (isFileURL(url)) {
            return toFile(url).isFile();
        }
        File archive = archiveFile(url);
        if (archive != null && JarUtil.getJarEntry(url).isEmpty()) {
            return archive.isFile();
        }
        return kind(url) == FILE;
    }

    /**
     * The direct children (files and directories; directory URLs end with {@code /}) of a
     * {@code file:} directory or of a directory inside a jar, kept by the filter, sorted by name.
     * Empty if the URL is not such a directory.
     */
    public static URL[] list(URL directory, Predicate<URL> filter) {
        TreeMap<String, URL> children = new TreeMap<>();
        if (isFileURL(directory)) {
            File[] files = toFile(directory).listFiles();
            for (File f : files == null ? new File[0] : files) {
                children.put(f.getName(), URLFactory.newFileURL(f));
            }
        } else if (archiveFile(directory) != null && kind(directory) == DIRECTORY) {
            String prefix = JarUtil.getJarEntry(directory);
            prefix = prefix.isEmpty() || prefix.endsWith("/") ? prefix : prefix + "/";
            URL archive = JarUtil.getJarFileURL(directory);
            try (ZipFile zip = openZip(archiveFile(directory))) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    if (name.startsWith(prefix) && name.length() > prefix.length()) {
                        String rest = name.substring(prefix.length());
                        int slash = rest.indexOf('/');
                        String child = slash < 0 ? rest : rest.substring(0, slash + 1);
                        children.putIfAbsent(child, URLFactory.newJarURL(archive, prefix + child));
                    }
                }
            } catch (IOException e) {
                // not readable: no children
            }
        }
        List<URL> result = new ArrayList<>();
        for (URL child : children.values()) {
            if (filter == null || filter.test(child)) {
                result.add(child);
            }
        }
        return result.toArray(new URL[0]);
    }

    /**
     * The last path segment, percent-decoded, with its extension and without a trailing
     * {@code /}. For a jar URL, the last segment of the entry, or the archive's name for a jar root.
     */
    public static String getFileName(URL url) {
        if (url == null) {
            return null;
        }
        String path;
        if (JarUtil.isJarURL(url)) {
            path = JarUtil.getJarEntry(url);
            if (path.isEmpty()) {
                return getFileName(JarUtil.getJarFileURL(url));
            }
        } else {
            path = URLFactory.decode(url.getPath());
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The name of the file: the same as {@link #getFileName} (the extension is kept). */
    public static String getName(URL url) {
        return getFileName(url);
    }

    /**
     * The URL of the containing directory, ending with {@code /}; null at the root. For a jar
     * entry, the parent entry directory (the jar root at the top); for a jar root, the
     * directory holding the archive.
     */
    public static URL getParent(URL url) {
        if (url == null) {
            return null;
        }
        if (JarUtil.isJarURL(url)) {
            String entry = JarUtil.getJarEntry(url);
            URL archive = JarUtil.getJarFileURL(url);
            if (entry.isEmpty()) {
                return getParent(archive);
            }
            entry = entry.endsWith("/") ? entry.substring(0, entry.length() - 1) : entry;
            return URLFactory.newJarURL(archive, entry.substring(0, entry.lastIndexOf('/') + 1));
        }
        String path = url.getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }
        try {
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), path.substring(0, slash + 1));
        } catch (java.net.MalformedURLException e) {
            return null;
        }
    }

    /**
     * A readable location for messages: the native path of a {@code file:} URL,
     * {@code <archive path>!/<entry>} for a jar URL (the archive path alone for a jar root), the
     * URL string otherwise; null for null.
     */
    public static String getPlatformPathName(URL url) {
        if (url == null) {
            return null;
        }
        if (isFileURL(url)) {
            return toFile(url).getPath();
        }
        if (JarUtil.isJarURL(url)) {
            String entry = JarUtil.getJarEntry(url);
            String archive = getPlatformPathName(JarUtil.getJarFileURL(url));
            return entry.isEmpty() ? archive : archive + "!/" + entry;
        }
        return url.toExternalForm();
    }

    /**
     * The path of {@code url} relative to the directory {@code baseUrl}, with {@code /}
     * separators and decoded ({@code ../} when it lies outside); the platform path name of
     * {@code url} if both are not {@code file:} URLs or no relative path exists.
     */
    public static String toRelativeSpec(URL url, URL baseUrl) {
        if (isFileURL(url) && isFileURL(baseUrl)) {
            try {
                Path base = toFile(baseUrl).toPath().normalize();
                Path relative = base.relativize(toFile(url).toPath().normalize());
                String spec = relative.toString().replace(File.separatorChar, '/');
                return url.getPath().endsWith("/") && !spec.isEmpty() ? spec + "/" : spec;
            } catch (IllegalArgumentException e) {
                // different roots
            }
        }
        return getPlatformPathName(url);
    }

    // ---- helpers ----

    private static boolean isFileURL(URL url) {
        return url != null && "file".equalsIgnoreCase(url.getProtocol());
    }

    /** The local file of a {@code file:} URL (the path is decoded; raw characters are tolerated). */
    private static File toFile(URL url) {
        String path = URLFactory.decode(url.getPath());
        String host = url.getHost();
        return new File(host == null || host.isEmpty() ? path : "//" + host + path);
    }

    /** The archive file of a jar URL whose archive is a {@code file:} URL; null otherwise. */
    private static File archiveFile(URL url) {
        if (!JarUtil.isJarURL(url)) {
            return null;
        }
        try {
            URL archive = JarUtil.getJarFileURL(url);
            return isFileURL(archive) ? toFile(archive) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static ZipFile openZip(File archive) throws IOException {
        if (!archive.isFile()) {
            throw new FileNotFoundException(archive + " (no such archive)");
        }
        try {
            return new ZipFile(archive);
        } catch (NoSuchFileException e) {
            throw (IOException) new FileNotFoundException(archive + " (no such archive)").initCause(e);
        }
    }

    /** Whether a jar URL with a {@code file:} archive names a missing entry, a file or a directory. */
    private static int kind(URL url) {
        File archive = archiveFile(url);
        if (archive == null) {
            return MISSING;
        }
        String entry = JarUtil.getJarEntry(url);
        if (entry.endsWith("/")) {
            entry = entry.substring(0, entry.length() - 1);
        }
        try (ZipFile zip = openZip(archive)) {
            if (entry.isEmpty()) {
                return DIRECTORY;
            }
            ZipEntry ze = zip.getEntry(entry);
            if (ze != null) {
                return ze.isDirectory() ? DIRECTORY : FILE;
            }
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                if (e.nextElement().getName().startsWith(entry + "/")) {
                    return DIRECTORY;
                }
            }
        } catch (IOException | RuntimeException e) {
            // unreadable archive
        }
        return MISSING;
    }
}
