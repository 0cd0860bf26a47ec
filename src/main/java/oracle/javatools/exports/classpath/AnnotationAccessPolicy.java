/*
 * Derives access policies from access annotations and package defaults alone, with no export
 * specification behind them. getPolicyForPackage picks a package default from the package's
 * annotations or its stored default. The returned package policy resolves each type, falling back
 * to the outer type's reference access or the package default. Each type policy then resolves
 * members, falling back to the type's access. Immutable shared defaults for exported, restricted,
 * concealed and null access are returned whenever there is no comment or extension to record;
 * otherwise a new instance carries them.
 */
package oracle.javatools.exports.classpath;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.PackageName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.exports.specification.ExportDomain;
import oracle.javatools.exports.specification.ExportSpecification;

public class AnnotationAccessPolicy implements AccessPolicy {

  /* -- FIELDS ----------------------------------------------------------*/

  private final String owner;
  /**
   * Packages whose name this domain dominates get a default chosen from their access; all others
   * get the null-access default.
   */
  private final ExportDomain domain;

  /* -- CONSTRUCTOR -----------------------------------------------------*/

  AnnotationAccessPolicy(String owner,ExportDomain domain) {
    this.owner = owner;
    this.domain = domain;
  }

  /* -- METHODS ---------------------------------------------------------*/

  public Object getId() {
    // Every instance reports the same id, in line with equals, which compares by class alone.
    return "<annotation>";
  }

  public String getOwner() {
    return owner;
  }

  public ExportSpecification getExportSpecification() {
    return null;
  }

  public PackageAccessPolicy getPolicyForPackage(Package packag,PackageName name,Annotations annotations) {
    CompatibilityAccess access = null;
    String comment = null;
    // Annotations take precedence over the package's stored default. The package is read only when
    // annotations is null, and if both are null, access and comment stay null.
    if (annotations!=null) {
      access = annotations.getAccess();
      comment = annotations.getComment();
    }
    else if (packag!=null) {
      access = packag.getDefaultMemberAccess();
      comment = packag.getAccessComment();
    }
    AnnotationPackageAccessPolicy policy;
    if (domain.dominates(name)) {
      // The access is combined with CONCEALED by mostExported, and the result selects one of three
      // shared defaults; any other result throws.
      switch (CompatibilityAccess.mostExported(access,CompatibilityAccess.CONCEALED)) {
        case EXPORTED:
          policy = AnnotationPackageAccessPolicy.EXPORTED_DEFAULT;
          break;
        case RESTRICTED:
          policy = AnnotationPackageAccessPolicy.RESTRICTED_DEFAULT;
          break;
        case CONCEALED:
          policy = AnnotationPackageAccessPolicy.CONCEALED_DEFAULT;
          break;
        default:
          throw new IllegalStateException("unexpected access: "+CompatibilityAccess.mostExported(access,CompatibilityAccess.CONCEALED));
      }
    }
    else {
      // Outside the domain, the package default carries a type policy with null access, so
      // unannotated types and members in it get null access too.
      policy = AnnotationPackageAccessPolicy.NULL_DEFAULT;
    }
    // A comment needs its own instance, reusing the chosen default's type policy. For example, an
    // EXPORTED package with a comment gets a new policy wrapping the exported type default, while
    // without a comment the shared constant is returned.
    return comment == null ? policy : new AnnotationPackageAccessPolicy(comment,policy.defaultMemberAccess);
  }


  /* -- INHERITED METHODS -----------------------------------------------*/

  public boolean equals(Object that) {
    // Owner and domain are ignored, so any two instances of the same class compare equal.
    return that!=null && that.getClass()==getClass();
  }

  public String toString() {
    return "ANNOTATION";
  }

  /* -- SUBCLASS AnnotationAccessPolicy.AnnotationPackageAccessPolicy ---*/

  static class AnnotationPackageAccessPolicy implements PackageAccessPolicy {

    /* -- FIELDS ------------------------------------------------------*/

    private static final AnnotationPackageAccessPolicy
      EXPORTED_DEFAULT = new AnnotationPackageAccessPolicy(null,AnnotationTypeAccessPolicy.EXPORTED_DEFAULT);
    private static final AnnotationPackageAccessPolicy
      RESTRICTED_DEFAULT = new AnnotationPackageAccessPolicy(null,AnnotationTypeAccessPolicy.RESTRICTED_DEFAULT);
    private static final AnnotationPackageAccessPolicy
      CONCEALED_DEFAULT = new AnnotationPackageAccessPolicy(null,AnnotationTypeAccessPolicy.CONCEALED_DEFAULT);
    /**
     * Each shared package default has no comment and wraps the type default with the matching
     * access; this one wraps the null-access type default.
     */
    private static final AnnotationPackageAccessPolicy
      NULL_DEFAULT = new AnnotationPackageAccessPolicy(null, AnnotationTypeAccessPolicy.NULL_DEFAULT);

    private final String comment;
    /**
     * Type policy whose access is reported as the package's default member access and used as the
     * access of top-level types that have none of their own.
     */
    private final TypeAccessPolicy defaultMemberAccess;

    /* -- CONSTRUCTOR -------------------------------------------------*/

    AnnotationPackageAccessPolicy(String comment,TypeAccessPolicy defaultMemberAccess) {
      this.comment = comment;
      this.defaultMemberAccess = defaultMemberAccess;
    }

    /* -- METHODS -----------------------------------------------------*/

    /**
     * Return the default member access.
     * @return a CompatibilityAccess, as above.
     */
    public CompatibilityAccess getDefaultMemberAccess() {
      return defaultMemberAccess.getAccess();
    }

    /**
     * Return the package comment, if any.
     * @return the comment, null if there is none.
     */
    public String getComment() {
      return comment;
    }

    /**
     * Return the annotation policy for the given type.
     * If the annotations give no access, the outer type's reference access is used,
     * or the package default access for a top-level type.
     * @param packag current package, may be null
     * @param outerType enclosing type if an inner type, otherwise null
     * @param name current type's name
     * @param annotations the type's access annotations
     * @param log message log
     */
    public AnnotationTypeAccessPolicy getPolicyForType(Package packag,Type outerType,TypeName name, Annotations annotations, Log log) {
      // Inner types must already have a reference access, since it becomes their fallback; this is
      // checked only when assertions are enabled.
      assert (outerType==null || outerType.getReferenceAccess()!=null) :"Type "+outerType+" not controlled";
      // Unlike in getPolicyForPackage, annotations is dereferenced directly here and must not be
      // null.
      CompatibilityAccess access = annotations.getAccess();
      CompatibilityAccess extension =  annotations.getExtension();
      String comment = annotations.getComment();
      if (annotations.isExportedExtensionExpandsRestricted()) {
        // The conflict is reported against the type's name, and resolution then continues with the
        // values read above.
        log.error("type-restricted-expands-extension",
          "annotation @Restricted on type %s prohibits extension=Access.EXPORTED: using Access.RESTRICTED",name).
          element(name);
      }
      if (access==null) {
        // Example: an unannotated inner type of a RESTRICTED outer type gets RESTRICTED, while an
        // unannotated top-level type in a package using the exported default gets EXPORTED.
        access = outerType==null ? defaultMemberAccess.getAccess() : outerType.getReferenceAccess();

      }
      // With no extension or comment to keep, a shared default chosen by access is enough. A null
      // access, or any value the switch does not list, falls through to the null-access default.
      if (extension==null && comment==null) {
        if (access!=null) {
          switch (access) {
            case EXPORTED :
              return AnnotationTypeAccessPolicy.EXPORTED_DEFAULT;
            case RESTRICTED :
              return AnnotationTypeAccessPolicy.RESTRICTED_DEFAULT;
            case CONCEALED :
              return AnnotationTypeAccessPolicy.CONCEALED_DEFAULT;
          }
        }
        return AnnotationTypeAccessPolicy.NULL_DEFAULT;
      }
      // Here the type keeps its extension or comment, which the shared defaults cannot hold; the
      // access may still be null.
      return new AnnotationTypeAccessPolicy(access,comment,extension);
    }

  } /* SUBCLASS AnnotationAccessPolicy.AnnotationPackageAccessPolicy */

  /* -- SUBCLASS AnnotationAccessPolicy.AnnotationTypeAccessPolicy -------*/

  static class AnnotationTypeAccessPolicy implements TypeAccessPolicy {

    /* -- FIELDS ------------------------------------------------------*/

    private static final AnnotationTypeAccessPolicy
      EXPORTED_DEFAULT = new AnnotationTypeAccessPolicy(CompatibilityAccess.EXPORTED,null,null);
    private static final AnnotationTypeAccessPolicy
      RESTRICTED_DEFAULT = new AnnotationTypeAccessPolicy(CompatibilityAccess.RESTRICTED,null,null);
    private static final AnnotationTypeAccessPolicy
      CONCEALED_DEFAULT = new AnnotationTypeAccessPolicy(CompatibilityAccess.CONCEALED,null,null);
    private static final AnnotationTypeAccessPolicy
      NULL_DEFAULT = new AnnotationTypeAccessPolicy(null,null,null);

    /**
     * Null when neither the annotations, the outer type nor the package default supplied an
     * access.
     */
    private final CompatibilityAccess access;
    private final String comment;
    /**
     * Null unless the type's annotations give an extension.
     */
    private final CompatibilityAccess extension;

    /* -- CONSTRUCTOR -------------------------------------------------*/

    AnnotationTypeAccessPolicy(CompatibilityAccess access,String comment,CompatibilityAccess extension) {
      this.access = access;
      this.comment = comment;
      this.extension = extension;
    }

    /* -- METHODS -----------------------------------------------------*/

    public CompatibilityAccess getAccess() {
      return access;
    }

    public String getComment() {
      return comment;
    }

    public CompatibilityAccess getExtension() {
      return extension;
    }

    public AnnotationMemberAccessPolicy getPolicyForMember(Type type,MemberName name,Annotations annotations) {
      // A member's own access annotation wins; otherwise it takes this type's access, which may
      // itself be null.
      CompatibilityAccess access = annotations.getAccess();
      String comment = annotations.getComment();
      if (access==null) {
        access = this.access;
      }
      // Any comment forces a new instance, even when the access is null.
      if (comment!=null) {
        return new AnnotationMemberAccessPolicy(access,comment);
      }
      else if (access==null) {
        return AnnotationMemberAccessPolicy.NULL_DEFAULT;
      }
      else {
        switch (access) {
          case EXPORTED :
            return AnnotationMemberAccessPolicy.EXPORTED_DEFAULT;
          case RESTRICTED :
            return AnnotationMemberAccessPolicy.RESTRICTED_DEFAULT;
          case CONCEALED :
            return AnnotationMemberAccessPolicy.CONCEALED_DEFAULT;
          default :
            throw new IllegalStateException("unexpected access: "+access);
        }
      }
    }

    public boolean isPolicyForMemberExplicit(Type type,MemberName name,Annotations annotations) {
      // Only an access on the member counts; a comment alone, the type and the name play no part.
      return annotations.getAccess()!=null;
    }

  } /* SUBCLASS AnnotationAccessPolicy.AnnotationTypeAccessPolicy */

  /* -- SUBCLASS AnnotationAccessPolicy.AnnotationMemberAccessPolicy -----*/

  private static class AnnotationMemberAccessPolicy implements MemberAccessPolicy {

    /* -- FIELDS ------------------------------------------------------*/

    private static final AnnotationMemberAccessPolicy
      EXPORTED_DEFAULT = new AnnotationMemberAccessPolicy(CompatibilityAccess.EXPORTED,null);
    private static final AnnotationMemberAccessPolicy
      RESTRICTED_DEFAULT = new AnnotationMemberAccessPolicy(CompatibilityAccess.RESTRICTED,null);
    private static final AnnotationMemberAccessPolicy
      CONCEALED_DEFAULT = new AnnotationMemberAccessPolicy(CompatibilityAccess.CONCEALED,null);
    /**
     * Returned for members with no comment where neither the member nor its type gives an access.
     */
    private static final AnnotationMemberAccessPolicy
      NULL_DEFAULT = new AnnotationMemberAccessPolicy(null,null);

    private final CompatibilityAccess access;
    private final String comment;

    /* -- CONSTRUCTOR -------------------------------------------------*/

    AnnotationMemberAccessPolicy(CompatibilityAccess access,String comment) {
      this.access = access;
      this.comment = comment;
    }

    /* -- METHODS -----------------------------------------------------*/

    public CompatibilityAccess getAccess() {
      return access;
    }

    public String getComment() {
      return comment;
    }

  } /* SUBCLASS AnnotationAccessPolicy.AnnotationMemberAccessPolicy */

} /* CLASS AnnotationAccessPolicy */
