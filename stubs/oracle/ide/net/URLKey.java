/*
 * Small replacement for a class of an outside library (oracle.ide.net) that
 * cannot be had. It was written only from what this project's callers use.
 */
package oracle.ide.net;

import java.net.URL;
import java.util.Locale;

/**
 * A URL usable as a map or set key. Unlike {@link URL#equals}, equality never resolves host
 * names: two keys are equal when the canonical forms of their URLs are. The canonical form
 * lower-cases scheme and host, drops an empty authority ({@code file:///x} equals
 * {@code file:/x}), removes {@code .} and {@code ..} segments, re-encodes the path consistently
 * and ignores a trailing {@code /}. For a {@code jar:} URL the archive URL is canonicalised the
 * same way.
 */
public final class URLKey {
    private final URL url;
    private final String canonical;

    private URLKey(URL url) {
        this.url = url;
        this.canonical = canonical(url);
    }

    /** A key for the URL; null for null. */
    public static URLKey getInstance(URL url) {
        return url == null ? null : new URLKey(url);
    }

    /** The URL this key was made from. */
    public URL toURL() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof URLKey && ((URLKey) o).canonical.equals(canonical);
    }

    @Override
    public int hashCode() {
        return canonical.hashCode();
    }

    /** The platform path name of the URL (see {@link URLFileSystem#getPlatformPathName}). */
    @Override
    public String toString() {
        return URLFileSystem.getPlatformPathName(url);
    }

    private static String canonical(URL url) {
        if (JarUtil.isJarURL(url)) {
            String entry = URLFactory.encode(URLFactory.removeDots(JarUtil.getJarEntry(url)));
            return "jar:" + canonical(JarUtil.getJarFileURL(url)) + "!/" + stripSlash(entry);
        }
        StringBuilder sb = new StringBuilder(url.getProtocol().toLowerCase(Locale.ROOT)).append(':');
        String host = url.getHost();
        if (url.getAuthority() != null && !url.getAuthority().isEmpty()) {
            sb.append("//");
            if (url.getUserInfo() != null) {
                sb.append(url.getUserInfo()).append('@');
            }
            sb.append(host == null ? "" : host.toLowerCase(Locale.ROOT));
            if (url.getPort() >= 0 && url.getPort() != url.getDefaultPort()) {
                sb.append(':').append(url.getPort());
            }
        }
        String path = URLFactory.encode(URLFactory.removeDots(URLFactory.decode(url.getPath())));
        sb.append(path.equals("/") ? path : stripSlash(path));
        if (url.getQuery() != null) {
            sb.append('?').append(url.getQuery());
        }
        if (url.getRef() != null) {
            sb.append('#').append(url.getRef());
        }
        return sb.toString();
    }

    private static String stripSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }
}
