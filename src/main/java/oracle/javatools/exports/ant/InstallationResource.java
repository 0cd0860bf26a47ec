package oracle.javatools.exports.ant;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Reference;
import org.apache.tools.ant.types.resources.FileResource;

/**
 * Defines an installation, a FileResource that accepts no name, file,
 * basedir or refid attribute.
 */
public class InstallationResource
  extends FileResource
{
  /**
   * Prevents a name from being set.
   */
  @Override
  public void setName(String name)
  {
    // LibraryList maps an installation to ClassesSource.installation() without reading a file, so
    // every attribute that would locate one is refused when the build file is parsed.
    throw new BuildException(
      "name attribute not validation for <installation>");
  }

  /**
   * Prevents a file from being set.
   */
  public void setFile(File file)
  {
    throw new BuildException(
      "file attribute not validation for <installation>");
  }

  /**
   * Prevents a baseDir from being set.
   */
  public void setBaseDir(File file)
  {
    throw new BuildException(
      "basedir attribute not validation for <installation>");
  }

  /**
   * Prevents a refid.
   */
  public void setRefid(Reference r)
  {
    // A refid is refused as well, so an installation cannot point at another resource.
    throw new BuildException(
      "refid attribute not validation for <installation>");
  }
}
