package oracle.javatools.exports.common;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This an iterator for iterating over a collection of arrays of objects.
 */
public class ArrayIteratorIterator implements Iterator {
  //--------------------------------------------------------------------------
  // Constructors
  //--------------------------------------------------------------------------

  /**
   * Create an iterator for the specified arrays.
   *
   * @param arrays The arrays to iterate.
   */
  public ArrayIteratorIterator(Object[]... arrays) {
    super();
    this.iterator = Arrays.asList(arrays).iterator();
    // Prefetch the first element so that hasNext only has to test next for null.
    this.next = this.advance();
  }
  
  /**
   * Create an iterator for the arrays returned by the specified iterator.
   *
   * @param iterator The iterator over the arrays to iterate.
   */
  public ArrayIteratorIterator(Iterator iterator) {
    super();
    this.iterator = iterator;
    this.next = this.advance();
  }

  //--------------------------------------------------------------------------
  // Public Methods
  //--------------------------------------------------------------------------

  /**
   * Return <code>true</code> if there are more non-null objects to
   * iterate over.
   *
   * @return The result.
   */
  public boolean hasNext() {
    return (this.next != null);
  }

  /**
   * Return the next non-null object.
   *
   * @return The result.
   * @throws NoSuchElementException If there are no more non-null objects to
   *   iterate over.
   */
  public Object next() {
    if (this.next == null)
      throw new NoSuchElementException();
    Object result = this.next;
    this.next = this.advance();
    return result;
  }
  
  //--------------------------------------------------------------------------
  // Private Methods
  //--------------------------------------------------------------------------

  /**
   * Advance the iterator to the next object.
   *
   * @return The next object or <code>null</code> if iteration
   * is complete.
   */
  private Object advance() {
    // This loops rather than tests once, so empty arrays are skipped. The initial empty array
    // makes the first call fetch from the iterator.
    while (this.index >= this.array.length)
      if (this.iterator.hasNext()) {
        // The iterator must yield Object[] values; anything else fails this cast, and a null array
        // fails on its length.
        this.array = (Object[])this.iterator.next();
        this.index = 0;
      }
      else
        return null;
    // A null array element is returned as null, which hasNext reads as the end, so iteration stops
    // at the first null element.
    return this.array[this.index++];
  }

  /**
   * This operation is not supported, as this is a read-only iterator.
   */
  public void remove() {
    throw new UnsupportedOperationException();
  }

  //--------------------------------------------------------------------------
  // Fields
  //--------------------------------------------------------------------------

  private Iterator iterator;
  private Object[] array = new Object[0];
  private int      index = 0;
  private Object   next;
}
