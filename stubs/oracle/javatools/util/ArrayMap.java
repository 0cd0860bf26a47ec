/*
 * Small replacement for a class of an outside library (oracle.javatools.util) that cannot be
 * had. Written from this project's callers only; it offers just what they use.
 */
package oracle.javatools.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps its entries in insertion order. (The original is array-backed; callers only
 * use the {@link Map} API, so plain delegation to {@link LinkedHashMap} is enough.)
 */
public class ArrayMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public ArrayMap() {
    }

    public ArrayMap(Map<? extends K, ? extends V> map) {
        super(map);
    }
}
