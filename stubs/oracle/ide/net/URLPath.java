/*
 * Small replacement for a class of an outside library (oracle.ide.net) that
 * cannot be had. It was written only from what this project's callers use: they iterate over the
 * URLs of a class path.
 */
package oracle.ide.net;

import java.net.URL;
import java.util.Iterator;
import java.util.List;

/** An ordered list of URLs, such as a class path. */
public class URLPath implements Iterable<URL> {
    private final List<URL> urls;

    public URLPath(URL... urls) {
        this.urls = List.of(urls);
    }

    @Override
    public Iterator<URL> iterator() {
        return urls.iterator();
    }
}
