/*
 * Small replacement for a class of an outside library (oracle.javatools.util) that cannot be
 * had. Written from this project's callers only; it offers just what they use.
 */
package oracle.javatools.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A sorted set (natural order unless a comparator is given). {@link #add} answers false for a
 * duplicate. (The original is array-backed; callers only use the {@link SortedSet} API, so
 * plain delegation to {@link TreeSet} is enough.)
 */
public class ArraySortedSet<E> extends TreeSet<E> {
    private static final long serialVersionUID = 1L;

    public ArraySortedSet() {
    }

    public ArraySortedSet(Comparator<? super E> comparator) {
        super(comparator);
    }

    public ArraySortedSet(Collection<? extends E> elements) {
        super(elements);
    }
}
