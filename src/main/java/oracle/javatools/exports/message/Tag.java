package oracle.javatools.exports.message;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.javatools.exports.file.PathKey;

/**
 * An ID-value tag of a {@link Message}.
 * <p>
 * A tag consists of an identifier (a string) and its associated value.
 * <p>
 * The set of all tag IDs is available in {@link #tagIds}.
 */
public class Tag implements Comparable<Tag> {

  /**
   * Get all tag IDs.
   *
   * @return the tag IDs
   */
  public static Set<String> tagIds () {
    // This returns the live shared set, not a copy, so iterating it requires synchronizing on the
    // set.
    return TAG_IDS;
  }

  /**
   * Create a tag.
   *
   * @param id    the tag's ID
   * @param value the tag's value
   */
  public Tag (final String id, final Object value) {
    this.id    = id;
    // paths outside the default file system are wrapped in a PathKey
    this.value = value instanceof Path && ((Path) value).getFileSystem() != FileSystems.getDefault() ? new PathKey((Path) value) :
                 value;
    // Every constructed tag records its ID in the shared set. The set only grows, and it is
    // synchronized so that concurrent constructors can add to it.
    TAG_IDS.add(id);
  }

  /**
   * Get this tag's ID.
   *
   * @return the ID
   */
  public String getId () {
    return this.id;
  }

  /**
   * Get this tag's value.
   *
   * @return the value
   */
  public Object getValue () {
    return this.value;
  }

  @Override
  public int compareTo (final Tag that) {
    return this.id.compareTo(that.id);
  }

  @Override
  public boolean equals (final Object that) {
    // Equality, hashing and ordering use only the ID. Two tags with the same ID and different
    // values are equal, so a set keeps one tag per ID.
    return that instanceof Tag && id.equals(((Tag) that).id);
  }

  @Override
  public int hashCode () {
    return id.hashCode();
  }

  /**
   * Return a string representation of this tag's ID.
   *
   * @return a string representation of this tag's ID
   */
  @Override
  public String toString () {
    return String.valueOf(this.id);
  }

  private final static Set<String> TAG_IDS = Collections.synchronizedSet(new HashSet<>());

  private final String id;

  private final Object value;

}
