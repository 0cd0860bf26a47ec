/*
 * Adapts an ExportSpecification to the AccessPolicy hierarchy by wrapping its package, type and
 * member entries in nested policy objects. A package policy wraps the specification's entry for
 * the package name, and a type policy wraps that package entry's entry for the type name. Member
 * policies are chosen from four shared constant instances by the member's access value. Lookups go
 * by name alone; the package, outer type, annotation and log arguments are ignored, and no policy
 * supplies a comment.
 */
package oracle.javatools.exports.classpath;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.PackageName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.exports.specification.ExportSpecification;
import oracle.javatools.exports.specification.PackageExportSpecification;
import oracle.javatools.exports.specification.TypeExportSpecification;

/**
 * Implements an AccessPolicy based on an ExportSpecification.
 */
public class FileAccessPolicy implements AccessPolicy {

    private final ExportSpecification delegate;

    public FileAccessPolicy(ExportSpecification delegate) { this.delegate = delegate; }

    @Override
    public ExportSpecification getExportSpecification() {
        return delegate;
    }

    @Override
    public PackageAccessPolicy getPolicyForPackage(Package packag, PackageName name, Annotations annotations) {
        // A new wrapper is made on each call, and whatever delegate.getPackage returns for the
        // name is wrapped as is.
        return new FilePackageAccessPolicy(delegate.getPackage(name));
    }

    @Override
    public String toString() { return delegate.toString(); }

    static class FilePackageAccessPolicy implements PackageAccessPolicy {

        private final PackageExportSpecification delegate;

        FilePackageAccessPolicy(PackageExportSpecification delegate) {
            this.delegate = delegate;
        }

        @Override
        public CompatibilityAccess getDefaultMemberAccess() {
            return delegate.getDefaultMemberAccess();
        }

        @Override
        public String getComment() {
            return null;
        }

        @Override
        public TypeAccessPolicy getPolicyForType(Package packag, Type outerType, TypeName name,
                                                 Annotations annotations, Log log) {

            // Only the type name reaches the package specification; outerType and log play no part
            // in the lookup.
            return new FileTypeAccessPolicy(delegate.getType(name));
        }
    }

    static class FileTypeAccessPolicy implements TypeAccessPolicy {

        /**
         * A member policy holds nothing but an access value, so one shared instance per value,
         * null included, serves every member of every type.
         */
        private static final MemberAccessPolicy MEMBER_EXPORTED_POLICY = new FileMemberAccessPolicy(CompatibilityAccess.EXPORTED);
        private static final MemberAccessPolicy MEMBER_RESTRICTED_POLICY = new FileMemberAccessPolicy(CompatibilityAccess.RESTRICTED);
        private static final MemberAccessPolicy MEMBER_NULL_POLICY = new FileMemberAccessPolicy(null);
        private static final MemberAccessPolicy MEMBER_CONCEALED_POLICY = new FileMemberAccessPolicy(CompatibilityAccess.CONCEALED);

        private final TypeExportSpecification delegate;

        FileTypeAccessPolicy(TypeExportSpecification delegate) {
            this.delegate = delegate;
        }

        @Override
        public CompatibilityAccess getAccess() {
            return delegate.getAccess();
        }

        @Override
        public CompatibilityAccess getExtension() {
            return delegate.getExtension();
        }

        @Override
        public String getComment() {
            return null;
        }

        @Override
        public MemberAccessPolicy getPolicyForMember(Type type, MemberName name, Annotations annotations) {
            CompatibilityAccess access = delegate.getMember(name);
            // A member without an access entry gets the policy whose getAccess returns null,
            // rather than causing an exception.
            if (access == null) {
                return MEMBER_NULL_POLICY;
            }
            switch (access) {
                case EXPORTED:
                    return MEMBER_EXPORTED_POLICY;
                case RESTRICTED:
                    return MEMBER_RESTRICTED_POLICY;
                case CONCEALED:
                    return MEMBER_CONCEALED_POLICY;
            }
            // Reached only for a CompatibilityAccess constant other than the three handled by the
            // switch.
            throw new IllegalStateException("unexpected access " + access);
        }

        @Override
        public boolean isPolicyForMemberExplicit(Type type, MemberName name, Annotations annotations) {
            // Explicitness is read straight from the specification, separately from the policy
            // chosen by getPolicyForMember.
            return delegate.isMemberExplicit(name);
        }
    }

    /**
     * An immutable holder of a single access value; the only instances are the four constants in
     * FileTypeAccessPolicy.
     */
    private static class FileMemberAccessPolicy implements MemberAccessPolicy {

        private final CompatibilityAccess access;

        public FileMemberAccessPolicy(CompatibilityAccess access) {
            this.access = access;
        }

        @Override
        public CompatibilityAccess getAccess() {
            return access;
        }

        @Override
        public String getComment() {
            return null;
        }
    }
}
