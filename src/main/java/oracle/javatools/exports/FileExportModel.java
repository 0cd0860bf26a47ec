/*
 * Answers export-access queries at three levels: a model maps package names to package models, a
 * package model maps type names to type models and lists resources, and a type model lists its
 * members. All answers come from maps, lists and default values passed to the constructors, and
 * Factory creates each level through ExportModel.Factory's creation methods. Package lookups write
 * back into the package map, so the model changes as it is queried.
 */
package oracle.javatools.exports;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FileExportModel<P extends ExportModel.PackageExportModel>
    implements ExportModel {
  private final Object id;
  private final String owner;
  private final ExportModel.ExportDomain domain;
  /**
   * getPackage adds an entry here for each new name it is asked about, so this map must accept
   * puts.
   */
  private final Map<String, P> packages;
  private final P defaultPackageAccess;
  /**
   * Returned for names that the domain rejects, while defaultPackageAccess is returned for names
   * it accepts.
   */
  private final P nullPackageAccess;

  public FileExportModel(Object id, String owner, ExportModel.ExportDomain domain, Map<String, P> packages,
                         P defaultPackageAccess, P nullPackageAccess) {
    super();
    this.id = id;
    this.owner = owner;
    this.domain = domain;
    this.packages = packages;
    this.defaultPackageAccess = defaultPackageAccess;
    this.nullPackageAccess = nullPackageAccess;
  }

  @Override
  public Object getId() {
    return id;
  }

  @Override
  public String getOwner() {
    return owner;
  }

  /**
   * A name already in the map is returned as stored, even if the domain would now reject it. If
   * the chosen default is null, computeIfAbsent records nothing and returns null, so the lookup is
   * tried again on the next call.
   */
  @Override
  public P getPackage(String name) {
    // Unknown packages are cached with the default access if the domain accepts them
    return packages.computeIfAbsent(name, n -> domain.accepts(name) ? defaultPackageAccess : nullPackageAccess);
  }

  /**
   * Only the exact class, id and owner are compared; domain and packages are ignored, which
   * matches hashCode. A null id or owner on this object throws a NullPointerException when it is
   * compared with another model of the same class.
   */
  @Override
  public boolean equals(Object that) {
    return that != null && getClass() == that.getClass() && id.equals(((FileExportModel<?>) that).id) &&
           owner.equals(((FileExportModel<?>) that).owner);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, owner);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + id + "]";
  }

  public static class FilePackageExportModel<T extends TypeExportModel>
      implements PackageExportModel {
    private final Access access;
    private final Map<String, T> types;
    private final List<String> resources;
    private final T defaultTypeResourceAccess;

    protected FilePackageExportModel(Access access, Map<String, T> types, List<String> resources,
                                     T defaultTypeResourceAccess) {
      super();
      this.access = access;
      this.types = types;
      this.resources = resources;
      this.defaultTypeResourceAccess = defaultTypeResourceAccess;
    }

    @Override
    public Access getAccess() {
      return access;
    }

    /**
     * A null map gives every type the default. With a map, a name that is not in it also gets the
     * default, for example "Foo" when the map holds only "Bar".
     */
    @Override
    public T getType(String name) {
      if (types != null) {
        return types.getOrDefault(name, defaultTypeResourceAccess);
      }
      return defaultTypeResourceAccess;
    }

    /**
     * When a list is present, membership alone decides the result. Without a list, the default
     * type's access is used, so that default must then be non-null.
     */
    @Override
    public Access getResource(String name) {
      if (resources != null) {
        return resources.contains(name) ? Access.EXPORTED : Access.CONCEALED;
      }
      return defaultTypeResourceAccess.getAccess();
    }
  }

  public static class FileTypeExportModel
      implements TypeExportModel {
    private final Access access;
    private final Access extension;
    private final List<String> members;
    private final Access defaultMemberAccess;

    protected FileTypeExportModel(Access access, Access extension, List<String> members,
                                  Access defaultMemberAccess) {
      super();
      this.access = access;
      this.extension = extension;
      this.members = members;
      this.defaultMemberAccess = defaultMemberAccess;
    }

    @Override
    public Access getAccess() {
      return access;
    }

    @Override
    public Access getExtension() {
      return extension;
    }

    /**
     * The members list is only read when defaultMemberAccess is null. A non-null default overrides
     * the list completely, and if both are null the result is null. The search is a linear scan
     * that stops at the first equal name.
     */
    @Override
    public Access getMember(String name) {
      if (defaultMemberAccess == null && members != null) {
        for (String child : members) {
          if (child.equals(name)) {
            return Access.EXPORTED;
          }
        }
        return Access.CONCEALED;
      }
      return defaultMemberAccess;
    }
  }

  /**
   * Fixes the factory's generic types to the three file-based classes above, so each creation
   * method simply calls the matching constructor.
   */
  public static class Factory
      extends ExportModel.Factory<FileExportModel<FilePackageExportModel<FileTypeExportModel>>,
          FilePackageExportModel<FileTypeExportModel>, FileTypeExportModel> {
    public Factory()
        throws ParserConfigurationException, SAXException {
      super();
    }

    /**
     * The schema stream goes unchanged to the base factory's constructor, which declares the same
     * parser exceptions.
     */
    public Factory(InputStream schema)
        throws ParserConfigurationException, SAXException {
      super(schema);
    }

    @Override
    public FileExportModel<FilePackageExportModel<FileTypeExportModel>> createAccessModel(
        Object id,
        String owner, ExportModel.ExportDomain domain,
        Map<String, FilePackageExportModel<FileTypeExportModel>> packages,
        FilePackageExportModel<FileTypeExportModel> defaultPackageAccess,
        FilePackageExportModel<FileTypeExportModel> nullPackageAccess) {
      return new FileExportModel<>(id, owner, domain, packages, defaultPackageAccess, nullPackageAccess);
    }

    @Override
    public FilePackageExportModel<FileTypeExportModel> createPackageAccessModel(
        Access access, Map<String, FileTypeExportModel> types, List<String> resources,
        FileTypeExportModel defaultTypeResourceAccess) {
      return new FilePackageExportModel<>(access, types, resources, defaultTypeResourceAccess);
    }

    @Override
    public FileTypeExportModel createTypeAccessModel(Access access, Access extension,
                                                     List<String> members, Access defaultMemberAccess) {
      return new FileTypeExportModel(access, extension, members, defaultMemberAccess);
    }
  }
}
