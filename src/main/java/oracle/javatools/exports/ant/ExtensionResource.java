package oracle.javatools.exports.ant;

import java.util.Objects;

import org.apache.tools.ant.types.resources.FileResource;

/**
 * Defines an extension, a FileResource naming an extension jar file, or an
 * extension of the installation by its id.
 */
public class ExtensionResource
  extends FileResource
{
  /** The extension id, or null. */
  private String id;

  /**
   * Sets the id of the extension.
   *
   * @param id the extension id
   */
  public void setId(String id)
  {
    this.id = id;
  }

  /**
   * Returns the id of the extension.
   *
   * @return the extension id, or null if none was set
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
      (isReference() || Objects.equals(id, ((ExtensionResource) other).getId()));
  }

  @Override
  public int hashCode()
  {
    return isReference() ? super.hashCode() : 31 * super.hashCode() + Objects.hashCode(id);
  }
}
