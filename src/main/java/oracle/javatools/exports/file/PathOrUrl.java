package oracle.javatools.exports.file;

import java.net.URL;
import java.nio.file.Path;

import oracle.ide.net.URLFileSystem;

/**
 * Allows clients of a service to provide either a file system path or an URL.
 */
public class PathOrUrl {

    /** Set to a URL if a URL is given */
    private URL url;

    /** Set to a path if a path is given */
    private Path path;

    /**
     * Exactly one of path and url is set here; the other is derived on first request.
     */
    public PathOrUrl(Path path) {
        if (path == null) throw new IllegalArgumentException("path == null");
        this.path = path;
    }

    public PathOrUrl(URL url) {
        if (url == null) throw new IllegalArgumentException("url == null");
        this.url = url;
    }

    public Path getPath() {
        if (path != null) return path; // If path was given, then return it
        // Converts once and caches the result, so both fields are set afterwards.
        return path = Paths.getExtended(url);
    }

    public URL getUrl() {
        if (url != null) return url; // If URL was given, then return it
        return url = Paths.toUrl(path);
    }

    @Override
    public String toString() {
        // Prefers the URL whenever it is set, including one cached by getUrl.
        return (url != null  ?
                URLFileSystem.getPlatformPathName( url ) :
                Paths.toString(path) );
    }
}
