package oracle.javatools.exports.common;

import java.util.AbstractList;
import java.util.RandomAccess;
import java.util.function.Function;

/**
 * A read-only list view of an array that maps each element as it is read.
 * @param <S> The array's element type.
 * @param <E> The list's element type.
 */
public class UnmodifiableMappingArrayWrapper<S, E> extends AbstractList<E> implements RandomAccess {
    private final S[] array;
    private final Function<? super S, ? extends E> mapping;

    /**
     * @param array The array to view.
     * @param mapping The function applied to each element read.
     */
    public UnmodifiableMappingArrayWrapper(S[] array, Function<? super S, ? extends E> mapping) {
        this.array = array;
        this.mapping = mapping;
    }

    @Override
    public E get(int index) {
        return mapping.apply(array[index]);
    }

    @Override
    public int size() {
        return array.length;
    }
}
