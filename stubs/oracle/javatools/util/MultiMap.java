/*
 * Small replacement for a class of an outside library (oracle.javatools.util) that cannot be
 * had. Written from this project's callers only; it offers just what they use.
 */
package oracle.javatools.util;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map from each key to a collection of values. The key map and the per-key collections are
 * created from the classes given to the constructor (each needs a public no-argument
 * constructor), so {@code new MultiMap<>(TreeMap.class, TreeSet.class)} keeps keys and values
 * sorted. {@link #keySet()} and {@link #get} answer the backing objects themselves, so they
 * can be cast to the types of those classes.
 * <p>
 * Deliberately not a {@link Map}: callers overload methods on {@code SortedMap} and
 * {@code MultiMap}, and those overloads must stay distinct.
 */
public class MultiMap<K, V> {
    @SuppressWarnings("rawtypes")
    private final Class<? extends Collection> collectionClass;
    private final Map<K, Collection<V>> map;

    /**
     * @param mapClass class of the key map, e.g. {@code TreeMap.class}
     * @param collectionClass class of each key's collection, e.g. {@code TreeSet.class}
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public MultiMap(Class<? extends Map> mapClass, Class<? extends Collection> collectionClass) {
        this.map = newInstance(mapClass);
        this.collectionClass = collectionClass;
    }

    private static <T> T newInstance(Class<? extends T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot instantiate " + type.getName(), e);
        }
    }

    /**
     * Adds a value under a key, creating the key's collection on first use.
     * @return whether the key's collection changed
     */
    @SuppressWarnings("unchecked")
    public boolean add(K key, V value) {
        Collection<V> values = map.get(key);
        if (values == null) {
            values = newInstance(collectionClass);
            map.put(key, values);
        }
        return values.add(value);
    }

    /** Answers the backing collection of a key, or null when the key is absent. */
    public Collection<V> get(K key) {
        return map.get(key);
    }

    /** Answers the backing map's own key set. */
    public Set<K> keySet() {
        return map.keySet();
    }

    /** Answers the per-key collections, in key order. */
    public Collection<Collection<V>> values() {
        return map.values();
    }

    /** Total number of values over all keys. */
    public int valuesSize() {
        int size = 0;
        for (Collection<V> values : map.values()) {
            size += values.size();
        }
        return size;
    }

    /**
     * Iterates every (key, value) pair: keys in map order, each key's values in collection
     * order. The entries are read-only; the iterator does not support removal.
     */
    public Iterator<Map.Entry<K, V>> keyValueIterator() {
        Iterator<Map.Entry<K, Collection<V>>> keys = map.entrySet().iterator();
        return new Iterator<Map.Entry<K, V>>() {
            private K key;
            private Iterator<V> values = Collections.emptyIterator();

            @Override
            public boolean hasNext() {
                while (!values.hasNext() && keys.hasNext()) {
                    Map.Entry<K, Collection<V>> entry = keys.next();
                    key = entry.getKey();
                    values = entry.getValue().iterator();
                }
                return values.hasNext();
            }

            @Override
            public Map.Entry<K, V> next() {
                if (!hasNext()) throw new NoSuchElementException();
                return new AbstractMap.SimpleImmutableEntry<>(key, values.next());
            }
        };
    }
}
