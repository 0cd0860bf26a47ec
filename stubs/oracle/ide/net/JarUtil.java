/*
 * Small replacement for a class of an outside library (oracle.ide.net) that
 * cannot be had. It was written only from what this project's callers use.
 */
package oracle.ide.net;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helpers for {@code jar:} URLs of the shape {@code jar:<archive URL>!/<entry>}. The archive and
 * the entry are split at the last {@code "!/"}.
 */
public final class JarUtil {
    private JarUtil() {
    }

    /** Whether the URL uses the {@code jar:} scheme. False for null. */
    public static boolean isJarURL(URL url) {
        return url != null && "jar".equalsIgnoreCase(url.getProtocol());
    }

    /**
     * The entry of a jar URL, percent-decoded and without a leading {@code /}; {@code ""} for a
     * jar root (and for a URL that is not a jar URL).
     */
    public static String getJarEntry(URL url) {
        if (!isJarURL(url)) {
            return "";
        }
        String path = url.getPath();
        int i = path.lastIndexOf("!/");
        return i < 0 ? "" : URLFactory.decode(path.substring(i + 2));
    }

    /**
     * The URL of the archive of a jar URL ({@code jar:file:/x/a.jar!/e} gives
     * {@code file:/x/a.jar}). Any other URL is returned unchanged.
     */
    public static URL getJarFileURL(URL url) {
        if (!isJarURL(url)) {
            return url;
        }
        String path = url.getPath();
        int i = path.lastIndexOf("!/");
        if (i < 0) {
            i = path.endsWith("!") ? path.length() - 1 : path.length();
        }
        try {
            return new URL(path.substring(0, i));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("bad archive in jar URL: " + url, e);
        }
    }
}
