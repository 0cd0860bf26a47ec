package oracle.javatools.exports.ant;

/**
 * Defines an extension, a FileResource naming an extension jar, or an
 * extension of the installation by its id.
 */
public class ExtensionResource
  extends LibraryResource
{
}
