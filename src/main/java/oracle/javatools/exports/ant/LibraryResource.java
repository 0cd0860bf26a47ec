package oracle.javatools.exports.ant;

import java.util.Objects;

import org.apache.tools.ant.types.resources.FileResource;

/**
 * Defines a library, a FileResource naming a library definition file, or a
 * library of the installation by its id.
 */
public class LibraryResource
  extends FileResource
{
  /** The library id, or null. */
  private String id;

  /**
   * Sets the id of the library.
   *
   * @param id the library id
   */
  public void setId(String id)
  {
    this.id = id;
  }

  /**
   * Returns the id of the library.
   *
   * @return the library id, or null if none was set
   */
  public String getId()
  {
    return id;
  }

  /**
   * Resources without a file are told apart by their ids, so that a
   * collection keeps each of them.
   */
  @Override
  public boolean equals(Object other)
  {
    return super.equals(other) &&
      (isReference() || Objects.equals(id, ((LibraryResource) other).getId()));
  }

  @Override
  public int hashCode()
  {
    return isReference() ? super.hashCode() : 31 * super.hashCode() + Objects.hashCode(id);
  }
}
