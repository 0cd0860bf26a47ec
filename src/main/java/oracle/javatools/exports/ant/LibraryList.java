package oracle.javatools.exports.ant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.javatools.exports.command.ClassesSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;

/**
 * Encapsulates a list of libraries and extensions resources.
 */
public class LibraryList
    extends Path
{
  /** Cached list of class sources built from the resources. */
  private List<ClassesSource> list;

  /**
   * Create a new Path element.
   *
   * @param p Project to work with
   */
  public LibraryList(Project p)
  {
    super(p);
  }

  /**
   * Adds an ExtensionResource to the Path.
   *
   * @param r The ExtensionResource to add
   */
  public void addExtension(ExtensionResource r)
  {
    add(r);
  }

  /**
   * Adds a LibraryResource to the Path
   *
   * @param r The LibraryResource to add
   */
  public void addLibrary(LibraryResource r)
  {
    add(r);
  }

  /**
   * Adds an InstallationResource to the Path
   *
   * @param r The InstallationResource to add
   */
  public void addInstallation(InstallationResource r)
  {
    add(r);
  }

  /**
   * Returns a List of class sources represented by the Resources.
   *
   * @return a List of class sources.
   */
  public List<ClassesSource> asList()
  {
    // The list is built once and cached. Resources added after the first call are not reflected.
    if (list == null)
    {
      list = new ArrayList<>();

      for (Iterator<Resource> i = iterator(); i.hasNext();)
      {
        Resource resource = i.next();

        // InstallationResource extends FileResource, so it must be tested before the FileResource
        // branch or it would become an UNKNOWN source.
        if (resource instanceof InstallationResource)
        {
          list.add(ClassesSource.installation());
        }
        else if (resource instanceof ExtensionResource r)
        {
          // A resource with no file passes a null path, leaving only the id to identify it.
          var p = (r.getFile() != null) ? r.getFile().toPath() : null;
          list.add(new ClassesSource(p, r.getId(), ClassesSource.SourceType.EXTENSION));
        }
        else if (resource instanceof LibraryResource r)
        {
          var p = (r.getFile() != null) ? r.getFile().toPath() : null;
          list.add(new ClassesSource(p, r.getId(), ClassesSource.SourceType.LIBRARY));
        }
        else if (resource instanceof FileResource r)
        {
          var p = (r.getFile() != null) ? r.getFile().toPath() : null;
          list.add(new ClassesSource(p, ClassesSource.SourceType.UNKNOWN));
        }
        else
        {
          // Non-file resources cannot supply a path. The build location is attached to the error
          // to point at the offending element.
          throw new BuildException("Resource " + resource + " is not a file resource",
              resource.getLocation());
        }
      }
    }

    return list;
  }
}
