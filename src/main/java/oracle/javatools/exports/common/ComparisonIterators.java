package oracle.javatools.exports.common;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.function.Function;

import oracle.javatools.util.MultiMap;

/**
 * This iterator is for walking through two sorted collections. Elements are
 * returned in sorted order.
 */
public class ComparisonIterators {
  //--------------------------------------------------------------------------
  // Nested Classes
  //--------------------------------------------------------------------------

  /**
   * Comparison is the result of a comparison of two elements.
   */
  public static enum Comparison {
    /**
     * LESS_THAN means only the left side supplies the step's element, GREATER_THAN only the right
     * side, and EQUAL both sides.
     */
    LESS_THAN,
    EQUAL,
    GREATER_THAN;
  }  
  
  //--------------------------------------------------------------------------
  // Construction
  //--------------------------------------------------------------------------

  /**
   * Create an iterator for the specified sorted iterables.
   *
   * @param left The first iterable.
   * @param right The second iterable.
   */
  public static <E extends Comparable<? super E>> ComparisonIterator<E> iterator(Iterable<E> left, Iterable<E> right)
  {
    // Elements must already be sorted by their natural order; the merge never re-sorts them.
    return new ComparisonIterator<E>(left, right, Comparator.naturalOrder());
  }
  
  /**
   * Create an iterator for the specified sorted iterables.
   *
   * @param left The first iterable.
   * @param right The second iterable.
   * @param comparator The comparator for the iteration order.
   */
  public static <E> ComparisonIterator<E> iterator(Iterable<E> left, Iterable<E> right, Comparator<? super E> comparator)
  {
    return new ComparisonIterator<E>(left, right, comparator);
  }

  /**
   * Create an iterator for the iterables extracted by the specified mapping
   * function from each of the specified source objects.
   *
   * @param left The first object.
   * @param right The second object.
   * @param iterableMapper This function extracts an iterable from an object.
   */
  public static <C,E extends Comparable<? super E>> ComparisonIterator<E> iterator(C left, C right, Function<C,Iterable<E>> iterableMapper)
  {
    // The mapper is applied once to each source object, the left one first.
    return new ComparisonIterator<E>(iterableMapper.apply(left), iterableMapper.apply(right), Comparator.naturalOrder());
  }
  
  /**
   * Create an iterator for the iterables extracted by the specified mapping
   * function from each of the specified source objects.
   *
   * @param left The first object.
   * @param right The second object.
   * @param iterableMapper This function extracts an iterable from an object.
   * @param comparator The comparator for the iteration order.
   */
  public static <C,E> ComparisonIterator<E> iterator(C left, C right, Function<C,Iterable<E>> iterableMapper, Comparator<? super E> comparator)
  {
    return new ComparisonIterator<E>(iterableMapper.apply(left), iterableMapper.apply(right), comparator);
  }
  
  /**
   * Create an iterator for the specified sorted maps. The iteration order
   * is based on the keys. If this iterator encounters entries with equal
   * keys, then it will return them in an undefined order.
   *
   * @param left The first map.
   * @param right The second map.
   */
  public static <K extends Comparable<? super K>,V> MapComparisonIterator<K,V> mapIterator(SortedMap<K,V> left, SortedMap<K,V> right)
  {
    // Ordering comes from the comparator of the first non-null map, or natural order when that
    // comparator is null.
    return new MapComparisonIterator<K,V>(left, right);
  }

  /**
   * Create an iterator for the specified sorted maps. The iteration order
   * is based on the keys. If this iterator encounters entries with equal
   * keys, then it will return them in an undefined order.
   *
   * @param left The first map.
   * @param right The second map.
   * @param comparator The comparator for the iteration order.
   */
  public static <K,V> MapComparisonIterator<K,V> mapIterator(SortedMap<K,V> left, SortedMap<K,V> right, Comparator<? super K> comparator)
  {
    return new MapComparisonIterator<K,V>(left, right, comparator);
  }


  /**
   * Create an iterator for the maps extracted by the specified mapping
   * function from each of the specified source objects. If this iterator
   * encounters entries with equal keys, then it will return them in an
   * undefined order.
   *
   * @param left The first object.
   * @param right The second object.
   * @param mapMapper This function extracts a map from an object.
   */
  public static <T,K extends Comparable<K>,V> MapComparisonIterator<K,V> mapIterator(T left, T right, Function<T,SortedMap<K,V>> mapMapper)
  {
    return new MapComparisonIterator<K,V>(mapMapper.apply(left), mapMapper.apply(right), Comparator.naturalOrder());
  }

  /**
   * Create an iterator for the maps extracted by the specified mapping
   * function from each of the specified source objects. If this iterator
   * encounters entries with equal keys, then it will return them in an
   * undefined order.
   *
   * @param left The first object.
   * @param right The second object.
   * @param mapMapper This function extracts a map from an object.
   * @param comparator The comparator to order the map entries.
   */
  public static <T,K,V> MapComparisonIterator<K,V> mapIterator(T left, T right, Function<T,SortedMap<K,V>> mapMapper, Comparator<? super K> comparator)
  {
    return new MapComparisonIterator<K,V>(mapMapper.apply(left), mapMapper.apply(right), comparator);
  }
  
  /**
   * Create an iterator for the specified multi-maps. The iteration order
   * is based on the keys with ties broken by the values.
   *
   * @param left The first multi-map.
   * @param right The second multi-map.
   */
  public static <K extends Comparable<? super K>,V extends Comparable<? super V>> MapComparisonIterator<K,V> multiMapIterator(MultiMap<K,V> left, MultiMap<K,V> right)
  {
    // The entries of both multi-maps must already come in key order and then value order, by
    // natural ordering.
    return new MapComparisonIterator<K,V>(left, right);
  }

  /**
   * Create an iterator for the specified multi-maps. The iteration order
   * is based on the keys with ties broken by the values.
   *
   * @param left The first multi-map.
   * @param right The second multi-map.
   * @param keyComparator The comparator for the iteration order.
   * @param valueComparator The comparator for ties in the key order.
   */
  public static <K,V> MapComparisonIterator<K,V> multiMapIterator(MultiMap<K,V> left, MultiMap<K,V> right, Comparator<? super K> keyComparator, Comparator<? super V> valueComparator)
  {
    // Null comparators fall back to natural order.
    return new MapComparisonIterator<K,V>(left, right, keyComparator, valueComparator);
  }

  //--------------------------------------------------------------------------  
  // Nested Classes
  //--------------------------------------------------------------------------

  /**
   * This an iterator for iterating over two collections of sorted elements.
   * Each step reports how the next elements of the two collections compare;
   * <code>left</code> and <code>right</code> return the elements of that step,
   * with <code>null</code> for a side that has no element in it.
   */
  public static class ComparisonIterator<E> implements Iterator<Comparison> {
    //------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------

    /**
     * Create an iterator for the specified sorted
     * collections. Elements are returned in sorted order.
     *
     * @param left The first collection.
     * @param right The second collection.
     * @param comparator The comparator for the iteration order.
     */
    public ComparisonIterator(Iterable<E> left, Iterable<E> right, Comparator<? super E> comparator) {
      // A null or empty iterable is treated as exhausted, and its iterator field stays null. That
      // field is only used while the matching next element is non-null. Each side is read one
      // element ahead, so the first element of each iterable is consumed here.
      super();

      this.comparator = comparator;
      
      Iterator<E> iterator;
      
      if (left != null) {
        iterator = left.iterator();
        if (iterator.hasNext()) {
          this.iLeft = iterator;
          this.nextLeft = this.iLeft.next();
        }
      }
      if (right != null) {
        iterator = right.iterator();
        if (iterator.hasNext()) {
          this.iRight = iterator;
          this.nextRight = this.iRight.next();            
        }
      }
    }
    
    //------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------

    /**
     * Return <code>true</code> if there are more elements in the collections
     * to iterate over.
     *
     * @return The result.
     */
    public boolean hasNext() {
      // A null element inside either iterable cannot be told apart from exhaustion, so that side
      // ends at its first null.
      return (this.nextLeft != null) ||
             (this.nextRight != null);
    }

    /**
     * Return the comparison between the next pair of elements.
     * Use <code>left</code> and <code>right</code> to retrieve the elements.
     *
     * @return The result.
     * @throws NoSuchElementException If there are no more elements in the
     * collections to iterate over.
     */
    public Comparison next() {
      // Once one side is exhausted, the other is drained one element per call without comparing.
      if (this.nextLeft == null) {
        if (this.nextRight == null)
          throw new NoSuchElementException();
        else {
          this.left  = null;
          this.right = this.nextRight;
          this.nextRight = this.iRight.hasNext() ? this.iRight.next() : null;                  
          return Comparison.GREATER_THAN;
        }
      }
      else
      if (this.nextRight == null) {
        this.left  = this.nextLeft;
        this.right = null;
        this.nextLeft = this.iLeft.hasNext() ? this.iLeft.next() : null;                
        return Comparison.LESS_THAN;
      }
      
      // Both inputs must be sorted by this comparator for the steps to come out in order. For
      // example, left [1, 3] and right [2, 3] give LESS_THAN (1, null), then GREATER_THAN (null,
      // 2), then EQUAL (3, 3).
      int comparison = this.comparator.compare(this.nextLeft, this.nextRight);
  
      if (comparison < 0) {
        this.left       = this.nextLeft;
        this.right      = null;
        this.nextLeft = this.iLeft.hasNext() ? this.iLeft.next() : null;      
        return Comparison.LESS_THAN;
      }
      else
      if (comparison > 0) {
        this.left       = null;
        this.right      = this.nextRight;
        this.nextRight = this.iRight.hasNext() ? this.iRight.next() : null;
        return Comparison.GREATER_THAN;
      }
      else {
        // Equal elements consume one element from each side, so duplicates pair up one to one. A
        // second 3 on the left alone would follow as LESS_THAN.
        this.left       = this.nextLeft;
        this.right      = this.nextRight;
        this.nextLeft   = this.iLeft.hasNext() ? this.iLeft.next() : null;                
        this.nextRight = this.iRight.hasNext() ? this.iRight.next() : null;
        return Comparison.EQUAL;
      }
    }
  
    /**
     * Return the left element of a comparison. This method returns null if the
     * current element does not come from the first collection.
     * 
     * @return The result.
     */
    public E left() {
      // This is only meaningful after next; before the first call it is null.
      return this.left;
    }
    
    /**
     * Return the right element of a comparison. This method returns null if the
     * current element does not come from the second collection.
     * 
     * @return The result.
     */
    public E right() {
      return this.right;
    }
  
    /**
     * This operation does nothing, as this is a read-only iterator.
     */
    public void remove() {
    }
    
    //------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------
    
    private Comparator<? super E> comparator;
    /**
     * These are null when that side was null or empty at construction.
     */
    private Iterator<E>           iLeft;
    private Iterator<E>           iRight;
    private E                     left;
    private E                     right;
    private E                     nextLeft;
    private E                     nextRight;
  }
  
  /**
   * This an iterator for iterating over the entries of two maps or two
   * multi-maps. Each step reports how the next entries of the two maps
   * compare; <code>left</code> and <code>right</code> return the entries of
   * that step, with <code>null</code> for a side that has no entry in it.
   */
  public static class MapComparisonIterator<K,V> {
    //------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------

    private static <K,V> Iterator<Map.Entry<K,V>> iterator(SortedMap<K,V> map) {
      // A null map yields a null iterator, which the private constructor treats as an empty side.
      return (map != null) ? map.entrySet().iterator() : null;
    }
    
    private static <K,V> Iterator<Map.Entry<K,V>> iterator(MultiMap<K,V> map) {
      return (map != null) ? map.keyValueIterator() : null;
    }
    
    /**
     * SortedMap.comparator returns null for natural ordering, and the private constructor then
     * substitutes natural order.
     */
    private static <K> Comparator<? super K> comparator(SortedMap<K,?> left, SortedMap<K,?> right) {
      if (left  != null) return left.comparator();
      if (right != null) return right.comparator();
      return null;
    }
    
    
    /**
     * Create an iterator for the specified sorted maps. The iteration order
     * is based on the keys. If this iterator encounters entries with equal
     * keys, then it will return them in an undefined order.
     *
     * @param left The first map.
     * @param right The second map.
     */
    public MapComparisonIterator(SortedMap<K,V> left, SortedMap<K,V> right)
    {
      // The value comparator always returns 0, so entries with equal keys are reported together as
      // EQUAL.
      this(iterator(left), iterator(right), comparator(left, right), (l,r)->{ return 0;});
    }      
    
    /**
     * Create an iterator for the specified sorted maps. The iteration order
     * is based on the keys. If this iterator encounters entries with equal
     * keys, then it will return them in an undefined order.
     *
     * @param left The first map.
     * @param right The second map.
     * @param comparator The comparator for the iteration order.
     */
    public MapComparisonIterator(SortedMap<K,V> left, SortedMap<K,V> right, Comparator<? super K> comparator)
    {
      // The value comparator always returns 0, so entries with equal keys are reported together as
      // EQUAL.
      this(iterator(left), iterator(right), comparator, (l,r)->{ return 0;});
    }      
    
    /**
     * Create an iterator for the specified multi-maps. The iteration order
     * is based on the keys with ties broken by the values.
     *
     * @param left The first multi-map.
     * @param right The second multi-map.
     */
    public MapComparisonIterator(MultiMap<K,V> left, MultiMap<K,V> right)
    {
      // Null comparators select natural order for both keys and values, so K and V must be
      // Comparable or compare throws ClassCastException.
      this(iterator(left), iterator(right), null, null);
    }
    
    /**
     * Create an iterator for the specified multi-maps. The iteration order
     * is based on the keys with ties broken by the values.
     *
     * @param left The first multi-map.
     * @param right The second multi-map.
     * @param keyComparator The comparator for the iteration order.
     * @param valueComparator The comparator for ties in the key order.
     */
    public MapComparisonIterator(MultiMap<K,V> left, MultiMap<K,V> right, Comparator<? super K> keyComparator, Comparator<? super V> valueComparator)
    {
      this(iterator(left), iterator(right), keyComparator, valueComparator);
    }    
    
    private MapComparisonIterator(Iterator<Map.Entry<K,V>> left, Iterator<Map.Entry<K,V>> right, Comparator<? super K> keyComparator, Comparator<? super V> valueComparator)    
    {
      super();
      // The raw casts let natural order stand in for any K or V; the type is only checked when
      // compare runs.
      this.keyComparator   = (keyComparator   != null) ? keyComparator   : (Comparator<? super K>) (Comparator) Comparator.naturalOrder();
      this.valueComparator = (valueComparator != null) ? valueComparator : (Comparator<? super V>) (Comparator) Comparator.naturalOrder();
      // As in ComparisonIterator, each side is read one entry ahead. A null or empty source leaves
      // its iterator null.
      if (left != null && left.hasNext()) {
        this.iLeft = left;
        this.nextLeft = this.iLeft.next();
      }
      else
        this.iLeft = null;
      
      if (right != null && right.hasNext()) {
        this.iRight = right;
        this.nextRight = this.iRight.next();            
      }
      else
        this.iRight = null;
    }
    
    //------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------

    /**
     * Return <code>true</code> if there are more entries to iterate over.
     *
     * @return The result.
     */
    public boolean hasNext() {
      return (this.nextLeft != null) ||
             (this.nextRight != null);
    }

    /**
     * Return the comparison between the next pair of entries.
     * Use <code>left</code> and <code>right</code> to retrieve the entries.
     *
     * @return The result.
     * @throws NoSuchElementException If there are no more entries to iterate
     * over.
     */
    public Comparison next() {
      if (this.nextLeft == null) {
        if (this.nextRight == null)
          throw new NoSuchElementException();
        else {
          this.left  = null;
          this.right = this.nextRight;
          this.nextRight = this.iRight.hasNext() ? this.iRight.next() : null;                  
          return Comparison.GREATER_THAN;
        }
      }
      else
      if (this.nextRight == null) {
        this.left  = this.nextLeft;
        this.right = null;
        this.nextLeft = this.iLeft.hasNext() ? this.iLeft.next() : null;                
        return Comparison.LESS_THAN;
      }
      
      // Keys decide first and values only break key ties, so multi-map entries that share a key
      // are merged by value.
      int comparison = this.keyComparator.compare(this.nextLeft.getKey(), this.nextRight.getKey());
      if (comparison == 0)
        comparison = this.valueComparator.compare(this.nextLeft.getValue(), this.nextRight.getValue());
      
      if (comparison < 0) {
        this.left       = this.nextLeft;
        this.right      = null;
        this.nextLeft   = this.iLeft.hasNext() ? this.iLeft.next() : null;      
        return Comparison.LESS_THAN;
      }
      else
      if (comparison > 0) {
        this.left       = null;
        this.right      = this.nextRight;
        this.nextRight = this.iRight.hasNext() ? this.iRight.next() : null;
        return Comparison.GREATER_THAN;
      }
      else {
        this.left       = this.nextLeft;
        this.right      = this.nextRight;
        this.nextLeft   = this.iLeft.hasNext() ? this.iLeft.next() : null;                
        this.nextRight = this.iRight.hasNext() ? this.iRight.next() : null;
        return Comparison.EQUAL;
      }
    }
  
    /**
     * Return the left entry of a comparison. This method returns null if the
     * current element does not come from the first collection.
     * 
     * @return The result.
     */
    public Map.Entry<K,V> left() {
      return this.left;
    }
    
    /**
     * Return the right entry of a comparison. This method returns null if the
     * current element does not come from the second collection.
     * 
     * @return The result.
     */
    public Map.Entry<K,V> right() {
      return this.right;
    }
  
    /**
     * This operation is not supported.
     */
    public void remove() {
      throw new UnsupportedOperationException();
    }
    
    //------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------

    private final Comparator<? super K> keyComparator;
    private final Comparator<? super V> valueComparator;
    private final Iterator<Map.Entry<K,V>>   iLeft;
    private final Iterator<Map.Entry<K,V>>   iRight;
    private Map.Entry<K,V>                  left;
    private Map.Entry<K,V>                  right;
    private Map.Entry<K,V>                  nextLeft;
    private Map.Entry<K,V>                  nextRight;
  }    
}
