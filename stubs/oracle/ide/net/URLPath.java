/*
 * Small replacement for a class of an outside library (oracle.ide.net) that
 * cannot be had. It was written only from what this project's callers use: they iterate over the
 * URLs of a class path.
 */
package oracle.ide.net;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** An ordered list of URLs, such as a class path. */
public class URLPath implements Iterable<URL> {
    private final List<URL> urls = new ArrayList<>();

    public URLPath() {
    }

    public URLPath(URL... urls) {
        this(Arrays.asList(urls));
    }

    public URLPath(Collection<URL> urls) {
        for (URL url : urls) {
            add(url);
        }
    }

    /** Appends a URL (null is ignored). */
    public void add(URL url) {
        if (url != null) {
            urls.add(url);
        }
    }

    public int size() {
        return urls.size();
    }

    public List<URL> asList() {
        return Collections.unmodifiableList(urls);
    }

    public URL[] toArray() {
        return urls.toArray(new URL[0]);
    }

    @Override
    public Iterator<URL> iterator() {
        return asList().iterator();
    }

    @Override
    public String toString() {
        return urls.toString();
    }
}
