package oracle.javatools.exports.common;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to pool (intern) strings. All access to a pool created
 * by <code>synchronizedPool</code> is synchronized.
 */
public abstract class StringPool {
  
  /**
   * Insert a string into the cache. If this string is already in the cache, 
   * return the string that is in the cache.
   * 
   * @param string The string to pool.
   */
  public abstract String pool(String string);
  
  //--------------------------------------------------------------------------
  // Factory
  //--------------------------------------------------------------------------

  /**
   * Create a synchronized pool. This is safe to use in a multi-threaded
   * environment.
   */
  public static StringPool synchronizedPool() {
    return new SynchronizedStringPool();
  }
  
  /**
   * Create a synchronized pool. This is safe to use in a multi-threaded
   * environment.
   * 
   * @param strings The strings to pool.
   */
  public static StringPool synchronizedPool(Collection<String> strings) {
    final StringPool pool = new SynchronizedStringPool();
    // The first of several equal strings becomes the pooled instance.
    for (String string : strings)
      pool.pool(string);
    return pool;
  }
  
  /**
   * Create a pool that stores nothing and returns each string as given.
   */
  public static StringPool nullPool() {
    return new NullStringPool();
  }

  //--------------------------------------------------------------------------
  // Nested Classes
  //--------------------------------------------------------------------------
  
  private static final class SynchronizedStringPool extends StringPool {

    public final synchronized String pool(String string) {
      // Using the string as its own key returns the first equal instance seen, so equal strings
      // share one object. A null string returns null.
      final String predecessor = map.putIfAbsent(string, string);
      return predecessor != null ? predecessor : string;
    }
    
    private final Map<String,String> map = new HashMap<>();
    
  }
  
  private static final class NullStringPool extends StringPool {

    public final String pool(String string) {
      // This returns the argument itself, so equal strings are never shared.
      return string;
    }
    
  }
  
}
