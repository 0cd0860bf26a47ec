/*
 * Small replacement for a class of an outside library (oracle.ide.net) that
 * cannot be had. It was written only from what this project's callers use.
 */
package oracle.ide.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Makes URLs without checked exceptions. Directory URLs made from files end with {@code /}, so
 * that relative specs resolve inside them.
 */
public final class URLFactory {
    private URLFactory() {
    }

    /** An absolute URL; null if the spec is malformed (for example an unknown scheme). */
    public static URL newURL(String spec) {
        return newURL(null, spec);
    }

    /**
     * The spec resolved against the context as {@link URL#URL(URL, String)} does (dot segments
     * are removed); null if the result is malformed.
     */
    public static URL newURL(URL context, String spec) {
        try {
            return new URL(context, spec);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The absolute {@code file:} URL of a file; it ends with {@code /} if the file is an existing directory. */
    public static URL newFileURL(File file) {
        try {
            return file.getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Same as {@code newFileURL(new File(path))}. */
    public static URL newFileURL(String path) {
        return newFileURL(new File(path));
    }

    /** Like {@link #newFileURL(File)}, but the URL always ends with {@code /}. */
    public static URL newDirURL(File dir) {
        URL url = newFileURL(dir);
        return url.getPath().endsWith("/") ? url : newURL(url.toExternalForm() + "/");
    }

    /** {@code jar:<file URL of archive>!/<entry>}; an empty entry gives the jar root. */
    public static URL newJarURL(File archive, String entry) {
        return newJarURL(newFileURL(archive), entry);
    }

    /**
     * {@code jar:<archive>!/<entry>}, the entry percent-encoded; an empty entry gives the jar root.
     * If {@code archive} already is a jar root, its archive is reused (no nested jar URL), so
     * {@code newJarURL(jar:file:/a.jar!/, "x/y")} gives {@code jar:file:/a.jar!/x/y}.
     */
    public static URL newJarURL(URL archive, String entry) {
        String e = entry == null ? "" : entry;
        while (e.startsWith("/")) {
            e = e.substring(1);
        }
        String prefix = "jar:";
        if (JarUtil.isJarURL(archive)) {
            if (JarUtil.getJarEntry(archive).isEmpty()) {
                archive = JarUtil.getJarFileURL(archive);
            } else {
                // an archive inside an archive is not supported: the URL made here opens with
                // FileNotFoundException (its archive part names no file)
                prefix = "";
            }
        }
        try {
            return new URL(prefix + archive.toExternalForm() + "!/" + encode(e));
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    // ---- helpers shared by the package ----

    /** Percent-decodes as UTF-8; characters that are not escapes are kept as they are. */
    static String decode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                if (Character.isHighSurrogate(c) && i + 1 < s.length()) {
                    b = s.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                    i++;
                }
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static final String KEPT = "-._~!$&'()*+,;=:@/";

    /** Percent-encodes (UTF-8) every character of a path that may not appear in a URL path. */
    static String encode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || KEPT.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                  .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        return sb.toString();
    }

    /** Removes empty, {@code .} and {@code ..} segments of a path, keeping a leading and trailing {@code /}. */
    static String removeDots(String path) {
        boolean absolute = path.startsWith("/");
        boolean dir = path.endsWith("/") || path.endsWith("/.") || path.endsWith("/..");
        Deque<String> out = new ArrayDeque<>();
        for (String s : path.split("/")) {
            if (s.equals("..")) {
                if (!out.isEmpty() && !out.peekLast().equals("..")) {
                    out.removeLast();
                } else if (!absolute) {
                    out.addLast(s);
                }
            } else if (!s.isEmpty() && !s.equals(".")) {
                out.addLast(s);
            }
        }
        String result = (absolute ? "/" : "") + String.join("/", out);
        return dir && !out.isEmpty() ? result + "/" : result;
    }
}
