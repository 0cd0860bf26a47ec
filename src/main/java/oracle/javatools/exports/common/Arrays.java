package oracle.javatools.exports.common;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Array utilities: the {@link java.util.Arrays} methods that the importers of this class call,
 * plus membership tests and unmodifiable list views.
 */
public final class Arrays {
    private Arrays() {
    }

    /**
     * @param array The array, whose elements may be null.
     * @param element The element sought, which may be null.
     * @return Whether the array holds an element equal to the one sought.
     */
    public static boolean contains(Object[] array, Object element) {
        for (Object item : array) {
            if (Objects.equals(item, element)) return true;
        }
        return false;
    }

    /**
     * @param element The element sought, which may be null.
     * @param array The array, whose elements may be null.
     * @return Whether the element is contained in the array.
     */
    public static boolean isContained(Object element, Object[] array) {
        return contains(array, element);
    }

    /**
     * @param array The array to wrap.
     * @return An unmodifiable list view of the array.
     */
    public static <T> List<T> asUnmodifiableList(T[] array) {
        return new UnmodifiableArrayWrapper<>(array);
    }

    @SafeVarargs
    public static <T> List<T> asList(T... array) {
        return java.util.Arrays.asList(array);
    }

    public static String toString(Object[] array) {
        return java.util.Arrays.toString(array);
    }

    public static void sort(Object[] array) {
        java.util.Arrays.sort(array);
    }

    public static void sort(Object[] array, int fromIndex, int toIndex) {
        java.util.Arrays.sort(array, fromIndex, toIndex);
    }

    public static <T> void sort(T[] array, Comparator<? super T> comparator) {
        java.util.Arrays.sort(array, comparator);
    }

    public static int binarySearch(Object[] array, Object key) {
        return java.util.Arrays.binarySearch(array, key);
    }

    public static <T> int binarySearch(T[] array, T key, Comparator<? super T> comparator) {
        return java.util.Arrays.binarySearch(array, key, comparator);
    }
}
