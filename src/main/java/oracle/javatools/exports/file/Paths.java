package oracle.javatools.exports.file;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ide.net.JarUtil;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;

/**
 * A utility class providing static methods for handling java.nio.file Paths.<br>
 * <br>
 * The methods here are an attempt to bring together different techniques for getting a Path with the one that bests fits a given scenario, i.e.
 * files or jar entries, etc.<br>
 * <br>
 * Note that currently the "default" FileSystem Path where the JVM is running is assumed.
 *
 */

public class Paths {
   
    private static final String SEPARATOR = FileSystems.getDefault().getSeparator();
   
   
    private Paths() {}
   
   
    /**
     * Simple call to java.nio.file.Paths, in case this handling is needed.
     *
     * @param first The path string or initial part of the path string
     * @param more Additional strings to be joined to form the path string
     * @return java.nio.file.Path
     */
    public static Path get(String first, String... more) {
        return java.nio.file.Paths.get(first, more);
    }
   
   
    /**
     * Simple call to java.nio.file.Paths, in case this handling is needed.
     *
     * @param uri the URI to convert
     * @return java.nio.file.Path
     */
    public static Path get(URI uri) {
        return java.nio.file.Paths.get(uri);
    }
   
   
    /**
     * Same as zip file path, though an attempt is made to create a ZipFileSystem.<br>
     * The idea is to use this as a direct replacement for java.nio.file.Paths.get(...), such as: java.nio.file.Paths.get("C:\\Temp\\demo.zip\\folder1\\folder2");<br>
     * Since zip files are not distinguishable due to no magic number, this method checks the string for the pattern: ".zip\folder" or ".jar\folder"
     * (or with "/" as separator)<br>
     * If the pattern is found, an attempt is made to open the part up to the suffix as a nested file system and to resolve the remaining part as an entry within it;
     * if that fails, the remaining part is simply resolved against the file path.<br>
     * <br>
     * Since directories can be zipped with other directories, the first instance of ".zip\..." in the path will match for checking for a zip file.<br>
     * For example: given a path such as "C:\Temp\40.zip\top\80.zip\dz1\folder2"<br>
     * The first instance of ".zip\" in the path will match "40.zip\", this is assumed to be a zip file.<br>
     * Thus, for entries, such as ...zip\top\80.zip..., the "top" folder is found within the zip file to make part of the path for this to be further handled as a zip.<br>
     * <br>
     * If the Path is not a zip, then you will get back java.nio.file.Paths.get(...) using the <b>original, unmodified</b> path.<br>
     *
     * @param path A path
     * @return java.nio.file.Path
     */
    public static Path getExtended(String path) {
        // The first ".jar" or ".zip" followed by a separator wins. For example,
        // "C:\Temp\40.zip\top\80.zip\dz1" gives zipPath "C:\Temp\40.zip" and zipEntries
        // "/top/80.zip/dz1".
        Matcher matcher = MATCHER.pattern().matcher(path);
        if (matcher.find()) {
            String zipPath = path.substring(0, matcher.end(1));
            // The entry keeps its leading separator, now "/", so it resolves from the root of the
            // nested file system.
            String zipEntries = path.substring(matcher.start(2)).replace(SEPARATOR, "/");
            try {
                Path zipFile = new File(zipPath).toPath();
                FileSystem zipFS = NestedFileSystemProvider.newFileSystem(zipFile);
                return zipFS.getPath(zipEntries);
            } catch (FileSystemNotFoundException | IOException e) {
                // fall back to a plain path below
            }
            Path zipFile = new File(zipPath).toPath();
            // The archive could not be opened, so the entry names are resolved as plain
            // subdirectories of the archive's path.
            return zipFile.resolve(java.nio.file.Paths.get("", zipEntries.split("/")));
        }
        return java.nio.file.Paths.get(path);
    }
   
   
    /**
     * Same as java.nio.file.Paths.get(uri), though if no file system is found for a jar URI, the entry is resolved against the jar file path.<br>
     *
     * @param uri the URI to convert
     * @return java.nio.file.Path
     */
    public static Path getExtended(URI uri) {
        Path path;
        try {
            path = java.nio.file.Paths.get(uri);
        } catch (FileSystemNotFoundException e) {
            if (!"jar".equals(uri.getScheme())) {
                throw e;
            }
            String tmp = uri.getSchemeSpecificPart();
            // The entry is what follows the last "!/" in the URI.
            int index = tmp.lastIndexOf("!/");
            String part1 = tmp.substring(0, index);
            if (part1.startsWith("file:")) {
                part1 = part1.substring("file:".length());
            }
            tmp = tmp.substring(index + 2);
            URI resolved;
            try {
                resolved = new URI("file", null, part1, null);
                path = java.nio.file.Paths.get(resolved);
                path = path.resolve(java.nio.file.Paths.get("", tmp.split("/")));
            } catch (URISyntaxException urise) {
                // The original FileSystemNotFoundException is rethrown rather than the syntax
                // error.
                throw e;
            }
        }
        return path;
    }
   
   
    public static Path getExtended(URL url) {
        Path path;
        String entry;
        // A jar URL is split into the jar file's URL and the entry, so only the file part goes
        // through URI conversion.
        if ("jar".equalsIgnoreCase(url.getProtocol())) {
            entry = JarUtil.getJarEntry(url);
            url = JarUtil.getJarFileURL(url);
        } else {
            entry = null;
        }
        URI uri;
        try {
            uri = url.toURI();
        } catch (URISyntaxException cause) {
            // toURI rejects URLs with characters that are illegal in a URI. The multi-argument URI
            // constructor quotes them instead.
            try {
                uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            } catch (URISyntaxException urise) {
                // Both failures are kept, with the toURI failure as the cause.
                urise.initCause(cause);
                throw new IllegalArgumentException(urise);
            }
        }
        path = java.nio.file.Paths.get(uri);
        if (entry == null) return path;
        try {
            // The entry is resolved against the nested file system's root when the archive opens.
            // Otherwise it becomes subdirectories of the jar file path.
            path = NestedFileSystemProvider.newFileSystem(path).getPath("/").resolve(entry);
        } catch (FileSystemNotFoundException | IOException fsnfe) {
            path = path.resolve(java.nio.file.Paths.get("", entry.split("/")));
        }
        return path;
    }
   
   
    public static Path getAsDefaultPath(URL url) {
        if ("jar".equalsIgnoreCase(url.getProtocol())) {
            String entry = JarUtil.getJarEntry(url);
            // An entry inside a jar has no default file system path, so null is returned. A jar
            // URL with an empty entry maps to the jar file itself.
            if (!entry.isEmpty()) return null;
            url = JarUtil.getJarFileURL(url);
        }
        URI uri;
        try {
            uri = url.toURI();
        } catch (URISyntaxException cause) {
            try {
                uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            } catch (URISyntaxException urise) {
                urise.initCause(cause);
                throw new IllegalArgumentException(urise);
            }
        }
        return java.nio.file.Paths.get(uri);
    }
   
   
    private static final String SEPARATOR_GROUP;
   
    static {
        // "/" is always accepted. A backslash separator must be doubled to stay literal in the
        // regex.
        if (SEPARATOR.equals("/")) {
            SEPARATOR_GROUP = SEPARATOR;
        } else if (SEPARATOR.equals("\\")) {
            SEPARATOR_GROUP = "/|\\\\";
        } else {
            SEPARATOR_GROUP = "/|" + SEPARATOR;
        }
    }
   
   
    /**
     * Group 1 is the suffix without the dot and group 2 the separator. On Windows ".zip\" and
     * ".zip/" both match. getExtended reads the split points from these groups.
     */
    private final static Matcher MATCHER = Pattern.compile("[.](jar|zip)(" + SEPARATOR_GROUP + ")").matcher("");
   
   
    public static boolean isDefaultScheme(Path path) {
        return FileSystems.getDefault().equals(path.getFileSystem());
    }
   
   
    public static boolean isJarScheme(Path path) {
        return "jar".equals(path.getFileSystem().provider().getScheme());
    }
   
   
    public static Path getParent(Path path) {
        Path parent = path.getParent();
        // The root of a jar file system has no parent, so the jar file's path is returned instead.
        if (parent == null && isJarScheme(path)) {
            parent = java.nio.file.Paths.get(path.getFileSystem().toString());
        }
        return parent;
    }
   
   
    public static Path getFileName(Path path) {
        Path name = path.getFileName();
        // The root of a jar file system has no file name, so the jar file's name is used.
        if (name == null && isJarScheme(path)) {
            name = java.nio.file.Paths.get(path.getFileSystem().toString()).getFileName();
        }
        return name;
    }
   
   
    public static Path getDefaultPath(Path path) {
        return isJarScheme(path) ? java.nio.file.Paths.get(path.getFileSystem().toString()) : path;
    }
   
   
    /**
     * If the file suffix (extension) is important.
     *
     * @param path
     * @return the suffix including the dot, e.g. ".jar", or "" if there is none
     */
    public static String getSuffix(Path path) {
        String name = getFileName(path).toString();
        int i = name.lastIndexOf('.');
        // Only the last name is searched, so dots in directory names don't count. "a.tar.gz" gives
        // ".gz" and ".profile" gives ".profile".
        return (i >= 0) ? name.substring(i) : "";
    }
   
   
    public static boolean hasSuffix(Path path, String... suffixes) {
        String name = Paths.getFileName(path).toString();
        for (String suffix : suffixes) {
            // The match is case-sensitive and plain endsWith. Suffixes should include the dot, or
            // "xjar" would match "jar".
            if (name.endsWith(suffix)) return true;
        }
        return false;
    }
   
   
    public static URL toUrl(Path path) {
        if (isJarScheme(path)) {
        	String pathEntry = path.toString();
        	// Jar paths are usually absolute, such as "/a/B.class". The jar URL entry is built
        	// without the leading "/".
        	if (pathEntry.charAt(0) == '/'){
        		pathEntry = pathEntry.substring(1);
        	}
            return URLFactory.newJarURL(new File(path.getFileSystem().toString()), pathEntry);
        }
        return URLFactory.newFileURL(path.toFile());
    }
   
   
    public static String toString(Path path) {
        if (path == null) return "null";
        // The jar file path and entry are joined directly, such as "/x/lib.jar" plus "/a/B.class".
        if (isJarScheme(path)) return path.getFileSystem().toString() + path.toString();
        return path.toString();
    }
   
   
    public static String relativize(Path path, Path basePath) {
        if (path == null) return null;
        if (basePath == null) return Paths.toString(path);
        Path filePath = path;
        String entry = "";
        if (Paths.isJarScheme(path)) {
            filePath = java.nio.file.Paths.get(path.getFileSystem().toString());
            if (path.getNameCount() > 0) {
                // For example, "lib/x.jar!/a/B.class". The jar root adds nothing, giving just the
                // relative jar path.
                entry = "!" + path;
            }
        }
        try {
            return basePath.relativize(filePath) + entry;
        } catch (IllegalArgumentException e) {
            return Paths.toString(path);
        }
    }
   
   
    public static String relativize(URL url, Path basePath) {
        if (url == null) return null;
        if (basePath == null) return URLFileSystem.getPlatformPathName(url);
        if (isJarScheme(basePath)) {
            // A jar base is replaced by the directory holding the jar file, since the relative
            // spec is computed between default file system locations.
            basePath = getDefaultPath(basePath).getParent();
        }
        URL baseUrl = URLFactory.newDirURL(basePath.toFile());
        String entry = "";
        if (JarUtil.isJarURL(url)) {
            entry = JarUtil.getJarEntry(url);
            if (!entry.isEmpty()) {
                entry = "!" + entry;
            }
            url = JarUtil.getJarFileURL(url);
        }
        return URLFileSystem.toRelativeSpec(url, baseUrl) + entry;
    }
   
   
    private static Path currentWorkingDirectory;
   
   
    public static Path getCurrentWorkingDirectory() {
        // The result is cached after the first call. ide.startingcwd takes precedence over
        // user.dir, and surrounding quotes are stripped.
        if (currentWorkingDirectory != null) return currentWorkingDirectory;
        String directory = System.getProperty("ide.startingcwd");
        if (directory == null) {
            directory = System.getProperty("user.dir");
        }
        if (directory.startsWith("\"") && directory.endsWith("\"")) {
            directory = directory.substring(1, directory.length() - 1);
        }
        currentWorkingDirectory = new File(directory).toPath();
        return currentWorkingDirectory;
    }
   
}
