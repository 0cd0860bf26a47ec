/*
 * Small replacement for a class of an outside library (oracle.javatools.util) that cannot be
 * had. Written from this project's callers only; it offers just what they use.
 */
package oracle.javatools.util;

import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in insertion order. Callers use only the {@link java.util.Map}
 * API, so {@link LinkedHashMap} does the work.
 */
public class ArrayMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
}
