package oracle.javatools.exports.common;

import java.util.AbstractList;
import java.util.List;
import java.util.function.Function;

/**
 * A read-only list view of another list that maps each element as it is read.
 * @param <S> The underlying list's element type.
 * @param <E> The view's element type.
 */
public class UnmodifiableMappingListWrapper<S, E> extends AbstractList<E> {
    private final List<? extends S> list;
    private final Function<? super S, ? extends E> mapping;

    /**
     * @param list The list to view.
     * @param mapping The function applied to each element read.
     */
    public UnmodifiableMappingListWrapper(List<? extends S> list, Function<? super S, ? extends E> mapping) {
        this.list = list;
        this.mapping = mapping;
    }

    @Override
    public E get(int index) {
        return mapping.apply(list.get(index));
    }

    @Override
    public int size() {
        return list.size();
    }
}
