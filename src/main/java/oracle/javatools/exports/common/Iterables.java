package oracle.javatools.exports.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * This class implements iterables.
 */
public class Iterables {

  /**
   * Create an iterable over the specified array. The iterator created for this
   * iterable will not support the <code>remove</code> operation.
   * 
   * @param array The array.
   */
  public static <T> Iterable<T> iterable(T[] array)
  {
    // An always-true filter gives a plain array iterable through the same class.
    return new FilteredArrayIterable<T>(array, (element)->{ return true; });
  }

  /**
   * Create an iterable over the specified iterable. The iterator created for this
   * iterable will not support the <code>remove</code> operation.
   * 
   * @param iterable The input iterable.
   * @param condition Include only those input elements that match this condition.
   */
  public static <T> Iterable<T> filteredIterable(Iterable<T> iterable, Predicate<T> condition)
  {
    return new FilteredIterable<T>(iterable, condition);
  }

  /**
   * Create an iterable over the specified iterable. The iterator created for this
   * iterable will not support the <code>remove</code> operation.
   * 
   * @param iterable The input iterable.
   * @param condition Include only those input elements that match this condition.
   * @param map Map the filtered input elements to output elements.
   */
  public static <T,R> Iterable<R> filteredIterable(Iterable<T> iterable, Predicate<T> condition, Function<T,R> map)
  {
    return new FilteredMappedIterable<T,R>(iterable, condition, map);
  }

  /**
   * Create an iterable over the specified array. The iterator created for this
   * iterable will not support the <code>remove</code> operation.
   * 
   * @param array The array.
   * @param condition Include only those array elements that match this condition.
   */
  public static <T> Iterable<T> filteredIterable(T[] array, Predicate<T> condition)
  {
    return new FilteredArrayIterable<T>(array, condition);
  }

  /**
   * Create an iterable over the specified array. The iterator created for this
   * iterable will not support the <code>remove</code> operation.
   * 
   * @param array The array.
   * @param condition Include only those input elements that match this condition.
   * @param map Map the filtered input elements to output elements.
   */
  public static <T,R> Iterable<R> filteredIterable(T[] array, Predicate<T> condition, Function<T,R> map)
  {
    return new FilteredMappedArrayIterable<T,R>(array, condition, map);
  }

  /**
   * Create an iterator over the specified iterator. The created iterator
   * will not support the <code>remove</code> operation.
   * 
   * @param iterator The input iterator.
   * @param condition Include only those input elements that match this condition.
   */
  public static <T> Iterator<T> filteredIterator(Iterator<T> iterator, Predicate<T> condition)
  {
    return new FilteredIterator<T>(iterator, condition);
  }

  /**
   * Create an iterator over the specified iterator. The created iterator
   * will not support the <code>remove</code> operation.
   * 
   * @param iterator The input iterator.
   * @param condition Include only those input elements that match this condition.
   * @param map Map the filtered input elements to output elements.
   */
  public static <T,R> Iterator<R> filteredIterator(Iterator<T> iterator, Predicate<T> condition, Function<T,R> map)
  {
    return new FilteredMappedIterator<T,R>(iterator, condition, map);
  }

  /**
   * Create an iterator over the specified array. The created iterator
   * will not support the <code>remove</code> operation.
   * 
   * @param array The input array.
   * @param condition Include only those input elements that match this condition.
   */
  public static <T> Iterator<T> filteredIterator(T[] array, Predicate<T> condition)
  {
    return new FilteredArrayIterator<T>(array, condition);
  }
  
  /**
   * Create an iterator over the specified array. The created iterator
   * will not support the <code>remove</code> operation.
   * 
   * @param array The input array.
   * @param condition Include only those input elements that match this condition.
   * @param map Map the filtered input elements to output elements.
   */
  public static <T,R> Iterator<R> filteredIterator(T[] array, Predicate<T> condition, Function<T,R> map)
  {
    return new FilteredMappedArrayIterator<T,R>(array, condition, map);
  }

  /**
   * Create an iterable over the specified source iterable. The iterator created for this
   * iterable will not support the <code>remove</code> operation.
   * 
   * @param iterable The input iterable.
   */
  public static <T> Iterable<T> flatteningIterable(Iterable<? extends Iterable<T>> iterable)
  {
    return new FlatteningIterable<T>(iterable);
  }
  
  /**
   * Create an iterator over the specified source iterator. The created iterator
   * will not support the <code>remove</code> operation.
   * 
   * @param iterator The input iterator.
   */
  public static <T> Iterator<T> flatteningIterator(Iterator<? extends Iterable<T>> iterator)
  {
    return new FlatteningIterator<T>(iterator);
  }
  
  /**
   * Create an iterable over the result of mapping the input iterable.
   * 
   * @param iterable The input iterable.
   * @param map The mapping function.
   */
  public static <T,R> Iterable<R> mappedIterable(Iterable<T> iterable, Function<T,R> map)
  {
    // The mapper runs once per returned element, at the time next is called.
    return new FilteredMappedIterable<T,R>(iterable, (x)->true, map);
  }
  
  /**
   * Create an iterable over the result of mapping the input array.
   * 
   * @param array The input array.
   * @param map The mapping function.
   */
  public static <T,R> Iterable<R> mappedIterable(T[] array, Function<T,R> map)
  {
    return new FilteredMappedArrayIterable<T,R>(array, (x)->true, map);
  }
  
  /**
   * Create an iterator over the result of mapping the input iterator.
   * 
   * @param iterator The input iterator.
   * @param map The mapping function.
   */
  public static <T,R> Iterator<R> mappedIterator(Iterator<T> iterator, Function<T,R> map)
  {
    return new FilteredMappedIterator<T,R>(iterator, (x)->true, map);
  }

  /**
   * Create an iterator over the result of mapping the input array.
   * 
   * @param array The input array.
   * @param map The mapping function.
   */
  public static <T,R> Iterator<R> mappedIterator(T[] array, Function<T,R> map)
  {
    return new FilteredMappedArrayIterator<T,R>(array, (x)->true, map);
  }
  
  /**
   * Create a sorted list of the elements returned from the specified iterator.
   * 
   * @param iterator The iterator.
   * @return The result.
   */
  public static <T> List<T> sortedList(Iterator<T> iterator) {
    List<T> elements = new ArrayList<>();
    while (iterator.hasNext())
      elements.add(iterator.next());
    // A null comparator sorts by natural order, so elements must be Comparable or sort throws
    // ClassCastException. List.sort is stable, so equal elements keep their iteration order.
    elements.sort(null);
    return elements;
  }

  /**
   * Create a sorted list of the elements returned from the specified iterator.
   * 
   * @param iterator The iterator.
   * @param comparator The comparator for the ordering. A null comparator can
   * be used for elements that implement the <code>Comparable</code> interface.
   * @return The result.
   */
  public static <T> List<T> sortedList(Iterator<T> iterator, Comparator<? super T> comparator) {
    List<T> elements = new ArrayList<>();
    while (iterator.hasNext())
      elements.add(iterator.next());
    elements.sort(comparator);
    return elements;
  }
  
  /**
   * Create a sorted list of the elements collected from the specified iterable.
   * 
   * @param iterable The iterable.
   * @return The result.
   */
  @SuppressWarnings("unchecked")
  public static <T> List<T> sortedList(Iterable<T> iterable) {
    // Collections are measured first so the list is sized once; other iterables grow it as needed.
    List<T> elements = (iterable instanceof Collection) ? new ArrayList<T>(((Collection<T>)iterable).size()) : new ArrayList<T>();
    for (T element : iterable)
      elements.add(element);
    elements.sort(null);
    return elements;
  }
  
  /**
   * Create a sorted list of the elements collected from the specified iterable.
   * 
   * @param iterable The iterable.
   * @param comparator The comparator for the ordering. A null comparator can 
   * be used for elements that implement the <code>Comparable</code> interface.
   * @return The result.
   */
  @SuppressWarnings("unchecked")
  public static <T> List<T> sortedList(Iterable<T> iterable, Comparator<? super T> comparator) {
    List<T> elements = (iterable instanceof Collection) ? new ArrayList<T>(((Collection<T>)iterable).size()) : new ArrayList<T>();
    for (T element : iterable)
      elements.add(element);
    elements.sort(comparator);
    return elements;
  }

  //--------------------------------------------------------------------------
  // Nested Classes
  //--------------------------------------------------------------------------

  /**
   * This iterable wrapper filters elements from a wrapped iterable.
   */
  private static class FilteredIterable<T> implements Iterable<T> {
    /**
     * Create the wrapper.
     * 
     * @param iterable The wrapped iterable.
     * @param condition This condition is applied to the elements of the wrapped
     * iterable. Elements that fail this test are not returned by the wrapper.
     */
    public FilteredIterable(Iterable<T> iterable, Predicate<T> condition) {
      super();
      this.delegate  = iterable;
      this.predicate = condition;
    }

    /**
     * Create an iterator over the iterable and filtering according to the
     * conditions described above.
     * 
     * @see Iterable#iterator()
     */
    @Override
    public Iterator<T> iterator() {
      // Each call starts a new pass over the delegate, so this can be iterated again as long as
      // the delegate allows it.
      return new FilteredIterator<T>(this.delegate.iterator(), this.predicate);
    }

    private final Iterable<T> delegate;
    private final Predicate<T> predicate;
  }

  /**
   * This iterable wrapper filters and maps elements from a wrapped iterable.
   */
  private static class FilteredMappedIterable<T, R> implements Iterable<R> {

    /**
     * Create the wrapper.
     * 
     * @param iterable The wrapped iterable.
     * @param condition This condition is applied to the elements of the wrapped
     * iterable. Elements that fail this test are not returned by the wrapper.
     * @param map This mapping is applied to the elements of the wrapped
     * iterable.
     */
    public FilteredMappedIterable(Iterable<T> iterable, Predicate<T> condition,
      Function<T, R> map) {
      super();
      this.delegate  = iterable;
      this.predicate = condition;
      this.mapper    = map;
    }

    /**
     * Create an iterator over the iterable and filtering and mapping according
     * to the conditions described above.
     * 
     * @see Iterable#iterator()
     */
    @Override
    public Iterator<R> iterator() {
      return new FilteredMappedIterator<T, R>(this.delegate.iterator(),
        this.predicate, this.mapper);
    }

    private final Iterable<T> delegate;
    private final Predicate<T> predicate;
    private final Function<T, R>      mapper;
  }
  
  /**
   * This iterable wrapper filters elements from an array.
   */
  private static class FilteredArrayIterable<T> implements Iterable<T> {
    /**
     * Create the wrapper.
     * 
     * @param array The wrapped array.
     * @param condition This condition is applied to the elements of the wrapped
     * iterable. Elements that fail this test are not returned by the wrapper.
     */
    public FilteredArrayIterable(T[] array, Predicate<T> condition) {
      super();
      // The array is held by reference, so later changes to it show in iterators created
      // afterwards and in unfinished ones.
      this.array  = array;
      this.filter = condition;
    }

    /**
     * Create an iterator over the iterable and filtering according to the
     * conditions described above.
     * 
     * @see Iterable#iterator()
     */
    @Override
    public Iterator<T> iterator() {
      return new FilteredArrayIterator<T>(this.array, this.filter);
    }

    private final T[] array;
    private final Predicate<T> filter;
  }
  
  /**
   * This iterable wrapper filters and maps elements from an array.
   */
  private static class FilteredMappedArrayIterable<T, R> implements Iterable<R> {

    /**
     * Create the wrapper.
     * 
     * @param array The wrapped array.
     * @param condition This condition is applied to the elements of the wrapped
     * iterable. Elements that fail this test are not returned by the wrapper.
     * @param map This mapping is applied to the elements of the wrapped
     * iterable.
     */
    public FilteredMappedArrayIterable(T[] array, Predicate<T> condition,
      Function<T, R> map) {
      super();
      this.array  = array;
      this.filter = condition;
      this.mapper = map;
    }

    /**
     * Create an iterator over the iterable and filtering and mapping according
     * to the conditions described above.
     * 
     * @see Iterable#iterator()
     */
    @Override
    public Iterator<R> iterator() {
      return new FilteredMappedArrayIterator<T, R>(this.array, this.filter, this.mapper);
    }

    private final T[] array;
    private final Predicate<T> filter;
    private final Function<T, R>      mapper;
  }

  /**
   * This iterator wrapper filters elements from a wrapped iterator.
   * The iterator does not support the <code>remove</code> operation.
   */
  private static class FilteredIterator<T> implements Iterator<T> {
    /**
     * Create an iterator wrapper.
     * 
     * @param iterator The wrapped iterator.
     * @param condition This condition is applied to the elements of the wrapped
     * iterable. Elements that fail this test are not returned by the wrapper.
     */
    public FilteredIterator(Iterator<T> iterator, Predicate<T> condition) {
      super();
      this.delegate  = iterator;
      this.predicate = condition;
      // Prefetching runs the predicate and moves the delegate one element ahead, before hasNext is
      // ever called.
      this.next      = this.advance();
    }

    /**
     * @see Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
      // A null element that passes the filter cannot be told apart from the end, so iteration
      // stops there.
      return this.next != null;
    }

    /**
     * @see Iterator#next()
     */
    @Override
    public T next() {
      if (this.next == null)
        throw new NoSuchElementException();
      T result = this.next;
      this.next = this.advance();
      return result;
    }
    
    /**
     * Advance the iterator to the next element that matches the filter condition.
     *
     * @return The next element that matches the filter condition or <code>null</code>
     * if no other elements match or iteration is complete.
     */
    private T advance() {
      while (this.delegate.hasNext()) {
        T element = this.delegate.next();
        // Elements that fail the predicate are consumed from the delegate and dropped.
        if (this.predicate.test(element))
          return element;
      }
      return null;
    }

    private final Iterator<T> delegate;
    private final Predicate<T> predicate;
    private T                          next;
  }
 
  /**
   * This iterator wrapper filters and maps elements from a wrapped iterator.
   * The iterator does not support the <code>remove</code> operation.
   */
  private static class FilteredMappedIterator<T,R> implements Iterator<R> {
    /**
     * Create an iterator wrapper.
     * 
     * @param iterator The wrapped iterator.
     * @param condition This condition is applied to the elements of the wrapped
     * iterable. Elements that fail this test are not returned by the wrapper.
     * @param map This mapping is applied to the elements of the wrapped
     * iterable.
     */
    public FilteredMappedIterator(Iterator<T> iterator, Predicate<T> condition, Function<T,R> map) {
      super();
      this.delegate  = iterator;
      this.predicate = condition;
      this.mapper    = map;
      this.next      = this.advance();
    }

    /**
     * @see Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
      return this.next != null;
    }

    /**
     * @see Iterator#next()
     */
    @Override
    public R next() {
      if (this.next == null)
        throw new NoSuchElementException();
      // Mapping comes before the prefetch, so an exception from the mapper leaves this iterator on
      // the same element. A null mapped result is returned normally, since only the unmapped
      // element is tested.
      R result = this.mapper.apply(this.next);
      this.next = this.advance();
      return result;
    }

    /**
     * Advance the iterator to the next element that matches the filter condition.
     *
     * @return The next element that matches the filter condition or <code>null</code>
     * if no other elements match or iteration is complete.
     */
    private T advance() {
      while (this.delegate.hasNext()) {
        T element = this.delegate.next();
        if (this.predicate.test(element))
          return element;
      }
      return null;
    }
    
    private final Iterator<T> delegate;
    private final Predicate<T> predicate;
    private final Function<T,R>        mapper;
    private T                          next;
  }
  
  /**
   * This iterator wrapper filters elements from a wrapped array into an
   * iterator. The iterator does not support the <code>remove</code> operation.
   */
  private static class FilteredArrayIterator<T> implements Iterator<T> {
    /**
     * Create an iterator wrapper.
     * 
     * @param array The wrapped array.
     * @param condition This condition is applied to the elements of the wrapped
     * iterable. Elements that fail this test are not returned by the wrapper.
     */
    public FilteredArrayIterator(T[] array, Predicate<T> condition) {
      super();
      this.array  = array;
      this.filter = condition;
      this.length = array.length;
      // An index equal to length means exhausted. Unlike FilteredIterator, null elements that pass
      // the filter are returned like any other.
      this.index  = advance(0);
    }

    /**
     * @see Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
      return this.index < this.length;
    }

    /**
     * @see Iterator#next()
     */
    @Override
    public T next() {
      if (this.index >= this.length)
        throw new NoSuchElementException();
      final T result = this.array[this.index];
      // The search starts after the element just returned. For example, with [a, b, c] where only
      // a and c match, index goes 0, then 2, then 3, which equals length.
      this.index = advance(this.index + 1);
      return result;
    }

    /**
     * Find the next element that matches the filter condition.
     *
     * @return The index of the next element that matches the filter condition
     * or the array length if no other elements match.
     */
    private int advance(int index) {
      for (int i = index; i < this.length; i++) 
        if (this.filter.test(this.array[i]))
          return i;
      return this.length;
    }

    private final T[]  array;
    private final Predicate<T> filter;
    private int               index;
    private int               length;
  }
 
  /**
   * This iterator wrapper filters and maps elements from a wrapped array into an
   * iterator. The iterator does not support the <code>remove</code> operation.
   */
  private static class FilteredMappedArrayIterator<T,R> implements Iterator<R> {
    /**
     * Create an iterator wrapper.
     * 
     * @param array The wrapped array.
     * @param condition This condition is applied to the elements of the wrapped
     * iterable. Elements that fail this test are not returned by the wrapper.
     * @param map This mapping is applied to the elements of the wrapped
     * iterable.
     */
    public FilteredMappedArrayIterator(T[] array, Predicate<T> condition, Function<T,R> map) {
      super();
      this.array  = array;
      this.filter = condition;
      this.mapper = map;
      this.index  = advance(0);
    }

    /**
     * @see Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
      return this.index < this.array.length;
    }

    /**
     * @see Iterator#next()
     */
    @Override
    public R next() {
      if (this.index >= this.array.length)
        throw new NoSuchElementException();
      // The mapper runs before advancing, so a mapper exception leaves the index on this element.
      R result = this.mapper.apply(this.array[this.index]);
      this.index = advance(this.index + 1);
      return result;
    }

    /**
     * Find the next element that matches the filter condition.
     *
     * @return The index of the next element that matches the filter condition
     * or the array length if no other elements match.
     */
    private int advance(int index) {
      for (int i = index; i < this.array.length; i++) 
        if (this.filter.test(this.array[i]))
          return i;
      return this.array.length;
    }
    
    private final T[] array;
    private final Predicate<T> filter;
    private final Function<T,R>        mapper;
    private int                        index;
  }
  
  /**
   * This iterable wrapper flattens an iterable of iterables into a single
   * iterable. The iterable does not support the <code>remove</code> operation.
   */
  private static class FlatteningIterable<T> implements Iterable<T> {
    
    /**
     * Create the wrapper.
     * 
     * @param iterable The wrapped iterable.
     */
    public FlatteningIterable(Iterable<? extends Iterable<T>> iterable) {
      super();
      this.iterable = iterable;
    }

    /**
     * Create an iterator over this iterable wrapper.
     * 
     * @see Iterable#iterator()
     */
    @Override
    public Iterator<T> iterator() {
      return new FlatteningIterator<T>(this.iterable.iterator());
    }

    private final Iterable<? extends Iterable<T>> iterable;
  }

  /**
   * This iterator wrapper flattens an iterator of iterables into a single
   * iterator. The iterator does not support the <code>remove</code> operation.
   */
  private static class FlatteningIterator<T> implements Iterator<T> {
    
    /**
     * Create an iterator wrapper.
     * 
     * @param iterator The wrapped iterator.
     */
    public FlatteningIterator(Iterator<? extends Iterable<T>> iterator) {
      super();
      this.outer = iterator;
      // inner is null only when the outer iterator was empty at construction, or after hasNext
      // found everything exhausted.
      if (iterator.hasNext())
        this.inner = iterator.next().iterator();
    }

    /**
     * @see Iterator#hasNext()
     */
    @Override
    public boolean hasNext() {
      // hasNext moves the outer iterator past empty iterables, so it changes state. next relies on
      // it to leave inner on an iterable that still has an element.
      if (this.inner == null)
        return false;
      else
      if (this.inner.hasNext())
        return true;
      else
      while (this.outer.hasNext()) {
        this.inner = this.outer.next().iterator();
        if (this.inner.hasNext())
          return true;
      }
      // Clearing inner lets later calls return false at once.
      this.inner = null;
      return false;
    }

    /**
     * @see Iterator#next()
     */
    @Override
    public T next() {
      if (!this.hasNext())
        throw new NoSuchElementException();
      // Null inner elements are returned normally; only an exhausted inner iterator ends a run.
      return this.inner.next();
    }

    private final Iterator<? extends Iterable<T>> outer;
    private Iterator<T>                           inner;
  }
}
