/*
 * Small replacement for a class of an outside library (oracle.javatools.util) that cannot be
 * had. Written from this project's callers only; it offers just what they use.
 */
package oracle.javatools.util;

import java.util.TreeSet;

/**
 * A set in natural order. Callers use only the {@link java.util.SortedSet} API, so
 * {@link TreeSet} does the work.
 */
public class ArraySortedSet<E> extends TreeSet<E> {
    private static final long serialVersionUID = 1L;
}
