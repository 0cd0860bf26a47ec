package oracle.javatools.exports.ant;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Support for list of Path instances.
 * <p>
 */
public class PathList extends Path {

  /**
   * Construct an empty PathList.
   * <p>
   * @param project project to reference
   */
  public PathList(Project project) {
    super(project);
  }

  /**
   * Return the list of path elements as a list of java.nio.file.Path instances.
   * <p>
   * @return list of java.nio.file.Path instances.
   */
  public List<java.nio.file.Path> asList() {
    // Built on the first call and cached. Elements added to the path afterwards are not reflected,
    // and every call returns the same list instance.
    if (list == null) {
      list = new ArrayList<>();
      for (String element : list()) {
        list.add(Paths.get(element));
      }
    }

    return list;
  }

  /** List of java.nio.file.Path instances */
  private List<java.nio.file.Path>  list;
}
