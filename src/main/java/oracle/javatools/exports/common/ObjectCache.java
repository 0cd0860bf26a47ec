package oracle.javatools.exports.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * This class is used to cache objects. All access to a cache created by
 * <code>synchronizedCache</code> is synchronized.
 */
public abstract class ObjectCache<K,V> {
  
  /**
   * Associate a key with an object in the cache. If there is already an
   * object associated with a key then the existing object is returned.
   * 
   * @param key The key.
   * @param value The value to associate with the key.
   * @return The object to use for the value. This may be the object that
   * was passed or another object with the same properties.
   */
  public abstract V cache(K key, V value);

  /**
   * Returns a value from the cache or computes one from key. If the key is
   * not currently mapped to a value the compute function is used to
   * calculate a value.
   * 
   * This method mimics the java.util.Map method of the same name, so should
   * you have any questions about how the cache should behave you can see
   * the java docs for the Map.computeIfAbsent method.
   * 
   * @param key The key.
   * @param computeFunction The function that can compute a value from the key.
   * @return The value that was already cached, or the new value computed
   * by applying the compute function to the key.
   */
  public abstract V cache(K key, Function<? super K, ? extends V> computeFunction);

  //--------------------------------------------------------------------------
  // Factory
  //--------------------------------------------------------------------------

  /**
   * Create a synchronized cache. This is safe to use in a multi-threaded
   * environment.
   */
  public static <K,V> ObjectCache<K,V> synchronizedCache() {
    return new SynchronizedObjectCache<>();
  }

  /**
   * Create a cache that stores nothing and always uses the given or
   * computed value.
   */
  public static ObjectCache nullCache() {
    // This is returned raw, so it can be assigned to an ObjectCache of any key and value types.
    return new NullObjectCache<>();
  }

  //--------------------------------------------------------------------------
  // Nested Classes
  //--------------------------------------------------------------------------
  
  private static final class SynchronizedObjectCache<K,V> extends ObjectCache<K,V> {

    public final synchronized V cache(K key, V value) {
      // The first value stored for a key wins, and later calls get that value back rather than
      // their own. A key stored with null is replaced by the next value, since HashMap.putIfAbsent
      // treats a null value as absent.
      final V predecessor = map.putIfAbsent(key, value);
      return predecessor != null ? predecessor : value;
    }
    
    public synchronized V cache(K key, Function<? super K, ? extends V> computeFunction) {
      // The compute function runs while the lock is held, so other callers wait for it. If it
      // returns null, nothing is stored and null is returned.
      return map.computeIfAbsent(key, computeFunction);
    }

    private Map<K,V> map = new HashMap<>();
  }  
  
  private static final class NullObjectCache<K,V> extends ObjectCache<K,V> {

    public final V cache(K key, V value) {
      return value;
    }
    
    public V cache(K key, Function<? super K, ? extends V> computeFunction) {
      // Nothing is kept, so the function runs on every call.
      return computeFunction.apply(key);
    }
  }

}
