/*
 * Declares a chain of access policies that resolves a CompatibilityAccess and an optional comment
 * for each package, type and member. A caller first gets a PackageAccessPolicy for a package, then
 * asks it for a TypeAccessPolicy per type, then asks that for a MemberAccessPolicy per member.
 * Each step is handed the Annotations found on that element. An implementation may also expose an
 * ExportSpecification behind its decisions.
 */
package oracle.javatools.exports.classpath;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.PackageName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.exports.specification.ExportSpecification;

public interface AccessPolicy {

  // -- LIFECYCLE METHODS -----------------------------------------------------------------------------------

  public PackageAccessPolicy getPolicyForPackage(Package packag,PackageName packageName,Annotations annotations);

  /**
   * The annotation-based implementation returns null here, as it has no specification behind it.
   */
  public ExportSpecification getExportSpecification();

  // -- INTERFACE AccessPolicy.PackageAccessPolicy ----------------------------------------------------------------

  interface PackageAccessPolicy {

    /**
     * In the annotation-based implementation, type is the enclosing type for an inner type and
     * null for a top-level one, and log receives conflicts found in the annotations.
     */
    public TypeAccessPolicy getPolicyForType(Package packag,Type type,TypeName typeName,Annotations annotations,
                                             Log log);

    public CompatibilityAccess getDefaultMemberAccess();

    public String getComment();

  } /* INTERFACE AccessPolicy.PackageAccessPolicy */

  // -- INTERFACE AccessPolicy.TypeAccessPolicy -------------------------------------------------------------------

  interface TypeAccessPolicy {

    public MemberAccessPolicy getPolicyForMember(Type type,MemberName memberName,Annotations annotations);

    /**
     * In the annotation-based implementation this is true only when the member's own annotations
     * give an access.
     */
    public boolean isPolicyForMemberExplicit(Type type,MemberName memberName,Annotations annotations);

    public CompatibilityAccess getAccess();

    public CompatibilityAccess getExtension();

    public String getComment();

  } /* INTERFACE AccessPolicy.TypeAccessPolicy */

  // -- INTERFACE AccessPolicy.MemberAccessPolicy -----------------------------------------------------------------

  interface MemberAccessPolicy {

    public CompatibilityAccess getAccess();

    public String getComment();

  } /* INTERFACE AccessPolicy.MemberAccessPolicy */

  // -- INTERFACE AccessPolicy.Annotations ------------------------------------------------------------------------

  /**
   * Represents the access annotations found on a package, type or member.
   * Values are null where the corresponding annotation or component is absent.
   */
  interface Annotations {

    public CompatibilityAccess getAccess();

    public String getComment();

    public boolean isExportedExtensionExpandsRestricted();

    public CompatibilityAccess getExtension();

    public String getAnnotationSimpleName();

  } /* INTERFACE AccessPolicy.Annotations */

} /* INTERFACE AccessPolicy */
