package oracle.javatools.exports.common;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * A read-only list view of an array. Changes to the array show through the view.
 * @param <E> The element type.
 */
public class UnmodifiableArrayWrapper<E> extends AbstractList<E> implements RandomAccess {
    private final E[] array;

    /**
     * @param array The array to view.
     */
    public UnmodifiableArrayWrapper(E[] array) {
        this.array = array;
    }

    @Override
    public E get(int index) {
        return array[index];
    }

    @Override
    public int size() {
        return array.length;
    }
}
