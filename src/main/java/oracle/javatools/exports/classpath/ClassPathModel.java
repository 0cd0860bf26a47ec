package oracle.javatools.exports.classpath;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.command.CommandException;
import oracle.javatools.exports.common.StringPool;
import oracle.javatools.exports.file.PathKey;
import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.library.ExportLibrary;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.message.Scope;
import oracle.javatools.exports.name.ConstructorName;
import oracle.javatools.exports.name.ElementName;
import oracle.javatools.exports.name.FieldName;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.MethodName;
import oracle.javatools.exports.name.NameFormat;
import oracle.javatools.exports.name.NameSpace;
import oracle.javatools.exports.name.PackageName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.exports.specification.ExportDomain;
import oracle.javatools.exports.specification.ExportSpecification;
import oracle.javatools.exports.specification.PackageExportSpecification;
import oracle.javatools.exports.specification.TypeExportSpecification;
import oracle.javatools.parser.java.v2.classfile.ClassFile;

/**
 * The collection of packages and types described by a set of class path roots.
 * <p>
 * A class path model indexes the packages and types its roots contain,
 * together with the access derived from each root's access policy, and can
 * verify the consistency of the computed access.
 */
public class ClassPathModel {

    /**
     * Represents a library and encapsulates its supplementary descriptive
     * information. The descriptive information is the library id, the library
     * path, the library name, and zero or more aliases.
     */
    public static final class LibraryDescription implements
            Comparable<LibraryDescription> {

        private final ExportLibrary library;
        private final String id;
        private final String path;
        private final String name;
        private final String[] aliases;

        /**
         * Creates a new instance for the specified export library.
         *
         * @param library
         *            the export library, non-null
         * @param baseDirectory
         *            the directory used for relativizing the library's origin,
         *            non-null
         * @param aliases
         *            the library aliases
         */
        public LibraryDescription(ExportLibrary library, Path baseDirectory,
                String... aliases) {
            this.library = library;
            this.id = library.getId();
            // The stored path is the library origin made relative to the base directory.
            this.path = Paths.relativize(library.getOrigin(), baseDirectory);
            this.name = library.getName();
            this.aliases = aliases;
        }

        /**
         * Creates a new library description with the given descriptive
         * information and no library instance.
         *
         * @param id
         *            the library id
         * @param path
         *            the library path
         * @param name
         *            the library name
         * @param aliases
         *            the library aliases
         */
        public LibraryDescription(String id, String path, String name,
                String... aliases) {
            // library is allowed to be null, see javadoc
            this.library = null;
            this.id = id;
            this.path = path;
            this.name = name;
            this.aliases = aliases;
        }

        /**
         * Returns this description's export library. When this description has
         * been constructed from descriptive information only, the library is
         * {@code null}.
         *
         * @return the export library, potentially {@code null}
         */
        public ExportLibrary getLibrary() {
            return library;
        }

        /**
         * Returns this library's id.
         *
         * @return the id
         */
        public String getId() {
            return this.id;
        }

        /**
         * Returns this library's path.
         *
         * @return the path
         */
        public String getPath() {
            return this.path;
        }

        /**
         * Returns this library's name.
         *
         * @return the name
         */
        public String getName() {
            return this.name;
        }

        /**
         * Returns this library's aliases.
         *
         * @return the aliases
         */
        public String[] getAliases() {
            // The aliases array is stored as given and returned as is, so changes by either side
            // are shared.
            return this.aliases;
        }

        @Override
        public int compareTo(LibraryDescription that) {
            // Ordering, equality and hashing use only name and path, so a sorted set keeps one
            // description per name and path, whatever the id, aliases or library.
            int comparison = this.name.compareTo(that.name);
            if (comparison != 0)
                return comparison;

            return this.path.compareTo(that.path);
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof LibraryDescription))
                return false;

            LibraryDescription that = (LibraryDescription) object;
            return this.name.equals(that.getName()) && this.path.equals(that.path);
        }

        @Override
        public int hashCode() {
            return this.name.hashCode() * 31 + this.path.hashCode();
        }
    }

    /**
     * Represents a monitor. The monitor is notified when the scanning of a
     * class path model begins, when one of its roots has been traversed, and
     * when the scanning ends.
     */
    public interface Monitor {

        /**
         * Notes that scanning is about to begin.
         *
         * @param controlled
         *            the list of controlled roots, non-null
         * @param uncontrolled
         *            the list of uncontrolled roots, non-null
         */
        void beginTraversal(List<ClassPathRoot> controlled,
                List<ClassPathRoot> uncontrolled);

        /**
         * Notes that the specified root has been scanned.
         *
         * @param root
         *            the root, non-null
         */
        void rootTraversed(ClassPathRoot root);

        /**
         * Notes that scanning has been terminated.
         */
        void endTraversal();
    }

    // --------------------------------------------------------------------------------
    /**
     * Creates a class path model for the source and domain specified. The model
     * is populated by scanning the controlled roots, after which the model is
     * verified. The libraries are retained but otherwise not used.
     *
     * @param source
     *            the source, e.g. path to properties file
     * @param domain
     *            the export domain, non-null
     * @param libraries
     *            the export libraries, non-null
     * @param roots
     *            the class path roots, non-null
     * @param monitor
     *            the model's monitor, potentially {@code null}
     * @param nameSpace
     *            the name space, non-null
     * @param nestedFileSystemPool
     *            the cache of nested file systems, non-null
     * @param commentPool
     *            the string pool for comments, non-null
     * @param log
     *            the log, non-null
     * @throws CommandException
     *             on failure to create model
     */
    public ClassPathModel(String source, ExportDomain domain,
            SortedSet<LibraryDescription> libraries,
            LinkedHashMap<PathKey, ClassPathRoot> roots, Monitor monitor,
            NameSpace nameSpace, NestedFileSystemPool nestedFileSystemPool,
            StringPool commentPool, Log log) throws CommandException {
        this(source, domain, libraries, roots, nameSpace,
                nestedFileSystemPool, commentPool, log);

        // Both lists keep the insertion order of the roots map.
        List<ClassPathRoot> controlledRoots = new ArrayList<>();
        List<ClassPathRoot> uncontrolledRoots = new ArrayList<>();
        for (ClassPathRoot root : this.allRoots.values())
            (root.isControlled() ? controlledRoots : uncontrolledRoots).add(root);

        if (monitor != null)
            monitor.beginTraversal(controlledRoots, uncontrolledRoots);

        // Only controlled roots are scanned up front. Uncontrolled roots are visited lazily when
        // findType needs a type.
        for (ClassPathRoot root : controlledRoots) {
            // Counts are taken as differences of a running type counter and of the misplaced-type
            // map size, measured before and after each root.
            int typesAlreadyProcessed = Type.getTypesCreatedCount();
            int misplacedTypesAlreadyFound = this.misplacedTypesByPath.size();

            root.visitFiles((name, path) -> createType(name, path, root));

            int count = Type.getTypesCreatedCount() - typesAlreadyProcessed;
            this.log.note("model-scanned-classes",
                    "scanned %d class%s under %s", count, count == 1 ? "" : "es",
                    new PathKey(root.getPath()));

            int misplacedCount = this.misplacedTypesByPath.size() - misplacedTypesAlreadyFound;
            if (misplacedCount > 0)
                this.log.trace("model-misplaced-classes",
                        "scanned but ignored %d misplaced class%s under %s",
                        misplacedCount, misplacedCount == 1 ? "" : "es",
                        new PathKey(root.getPath()));

            if (monitor != null)
                monitor.rootTraversed(root);
        }

        if (monitor != null)
            monitor.endTraversal();

        // Packages are resolved only after every controlled root has been scanned, so each package
        // holds the types of all roots. Resolution may add packages while this loop runs.
        for (Package pkg : this.allPackages.values()) {
            if (pkg.containsControlled()) {
                this.controlledPackages.add(pkg);
                pkg.resolve();
            }
        }

        // Verification only logs errors; it never aborts construction.
        verify();
    }

    /**
     * Creates a class path model for the source and domain specified. The model
     * is composed from the packages and other parameters that are provided. The
     * libraries are retained but otherwise not used.
     *
     * @param source
     *            the source, e.g. path to properties file
     * @param domain
     *            the export domain, non-null
     * @param libraries
     *            the export libraries, non-null
     * @param roots
     *            the class path roots, non-null
     * @param packages
     *            the packages, non-null
     * @param nameSpace
     *            the name space, non-null
     * @param nestedFileSystemPool
     *            the cache of nested file systems, non-null
     * @param commentPool
     *            the string pool for comments, non-null
     * @param log
     *            the log for model construction
     */
    ClassPathModel(String source, ExportDomain domain,
            SortedSet<LibraryDescription> libraries,
            LinkedHashMap<PathKey, ClassPathRoot> roots,
            TreeMap<PackageName, Package> packages, NameSpace nameSpace,
            NestedFileSystemPool nestedFileSystemPool,
            StringPool commentPool, Log log) {
        this(source, domain, libraries, roots, nameSpace,
                nestedFileSystemPool, commentPool, log);

        // A supplied default package replaces the one holding the primitives created by the
        // delegated constructor.
        this.allPackages.putAll(packages);
        for (Package pkg : this.allPackages.values()) {
            // Supplied packages are rebound to this model before they are resolved.
            pkg.setModel(this);

            if (pkg.containsControlled()) {
                this.controlledPackages.add(pkg);
                pkg.resolve();
            }
        }
    }

    /**
     * Creates a model whose package map only contains the default package with
     * the primitive types; further packages are added later.
     *
     * @param source
     *            the source, e.g. path to properties file
     * @param domain
     *            the export domain, non-null
     * @param libraries
     *            the libraries, non-null
     * @param roots
     *            the roots, non-null
     * @param nameSpace
     *            the name space, non-null
     * @param nestedFileSystemPool
     *            the cache of nested file systems, non-null
     * @param commentPool
     *            the string pool for comments, non-null
     * @param log
     *            the log for model construction
     */
    private ClassPathModel(String source, ExportDomain domain,
            SortedSet<LibraryDescription> libraries,
            LinkedHashMap<PathKey, ClassPathRoot> roots, NameSpace nameSpace,
            NestedFileSystemPool nestedFileSystemPool,
            StringPool commentPool, Log log) {
        // A null or empty source is replaced by "unspecified", so toString and log messages always
        // have a source name.
        this.source = source != null && !source.isEmpty() ? source : "unspecified";
        this.libraries = libraries;
        this.domain = domain;
        // This model is always unrooted.
        this.rooted = false;
        this.nameSpace = nameSpace;
        this.nestedFileSystemPool = nestedFileSystemPool;
        this.annotator = new Annotator(commentPool);
        this.log = log;

        this.allRoots = roots;
        // A skip-list map keeps packages sorted by name. Its iterators do not fail when a package
        // is added while the map is being walked.
        this.allPackages = new ConcurrentSkipListMap<>();

        // Create the default package holding the primitive types
        final Package defaultPackage = new Package(this, PackageName.DEFAULT_PACKAGE, false, null, null);
        // Primitive types live in the default package, so findType can resolve them like any other
        // name.
        for (TypeName primitive : TypeName.PRIMITIVES)
            defaultPackage.addOrGetType(new Type(defaultPackage, primitive));
        this.allPackages.put(PackageName.DEFAULT_PACKAGE, defaultPackage);

        this.controlledPackages = new ArrayList<>();
    }

    /**
     * Closes all registered nested file systems.
     */
    public void closeNestedFileSystems() {
        this.nestedFileSystemPool.close("model nested file system close");
    }

    /**
     * Creates the export specification for this model for all controlled
     * packages that are either exported or restricted to the indicated level.
     * Other packages are elided.
     *
     * @param scope
     *            the scope
     * @param owner
     *            the owner
     * @param source
     *            the source
     * @param consumers
     *            the consumers
     * @param domain
     *            the domain
     * @param restrictedAs
     *            the level at which restricted access is restricted
     * @return the export specification
     */
    public ExportSpecification createExportSpecification(Scope scope,
            String owner, String source, Set<String> consumers,
            ExportDomain domain, CompatibilityAccess restrictedAs) {
        Map<PackageName, PackageExportSpecification> packages = new LinkedHashMap<>();

        // Controlled packages come in name order, and the linked map keeps that order in the
        // specification.
        for (Package pkg : getControlledPackages()) {
            PackageName packageName = pkg.getName();
            assert pkg.getReferenceAccess() != null;
            // Every controlled package must lie inside the domain, and each must already have a
            // reference access from resolution.
            assert domain.dominates(packageName) : "package "+packageName+" controlled but outside domain";

            // A package neither exported nor restricted at the given level is left out entirely.
            if (!pkg.isExportedOrRestricted(restrictedAs))
                // Concealed package, ignore
                continue;
            packages.put(packageName, pkg.inferExportSpecification(restrictedAs, true));
        }

        // A model with no exported or restricted package yields an empty, unmodifiable package
        // map.
        return new ExportSpecification(scope, owner, source, consumers, domain,
                packages.isEmpty() ? Collections.emptyMap() : packages);
    }

    // --------------------------------------------------------------------------------
    // Model verification

    public void verify() {
        // Expected values are recomputed from each root's specification and compared with the
        // stored ones. Each mismatch is logged as an error and never thrown.
        for (Package pkg : this.allPackages.values()) {
            CompatibilityAccess expectedPackageAccess = null;
            CompatibilityAccess expectedPackageMemberAccess = null;
            boolean expectedPackageContainsControlled = false;
            boolean expectedPackageContainsExported = false;
            boolean expectedPackageContainsRestricted = false;
            boolean expectedPackageContainsConcealed = false;
            boolean expectedPackageContainsEscalated = false;

            for (Type type : pkg.getDeclaredTypes()) {
                // Unresolved and primitive types carry no access and are skipped.
                if (!type.isReferenceType())
                    // Unresolved or primitive type, ignore
                    continue;

                Iterable<ClassPathRoot> roots = type.getRoots();

                CompatibilityAccess expectedTypeAccess = null;
                CompatibilityAccess expectedTypeExtension = null;

                // Walk roots in order of definition to infer type access
                for (ClassPathRoot root : roots) {
                    // The type and extension access are the most exported values over all roots
                    // that define the type. Non-exportable types stay null.
                    PackageExportSpecification packageSpecification = getPackageSpecification(root, pkg);

                    TypeExportSpecification typeSpecification = packageSpecification.getType(type.getName());
                    CompatibilityAccess rootTypeAccess = typeSpecification.getAccess();
                    CompatibilityAccess rootTypeExtension = typeSpecification.getExtension();

                    if (type.isExportable()) {
                        expectedTypeAccess = CompatibilityAccess.mostExported(expectedTypeAccess, rootTypeAccess);
                        expectedTypeExtension = CompatibilityAccess.mostExported(expectedTypeExtension, rootTypeExtension);
                    }
                }

                boolean expectedTypeContainsExported = false;
                boolean expectedTypeContainsRestricted = false;
                boolean expectedTypeContainsConcealed = false;
                boolean expectedTypeContainsEscalated = false;

                for (Member<?> member : type.getDeclaredMembers()) {
                    if (!member.isExportable())
                        continue;

                    CompatibilityAccess expectedMemberAccess = null;
                    boolean expectedMemberAccessExplicit = false;

                    // Walk roots in order of definition to infer member access
                    for (ClassPathRoot root : roots) {
                        PackageExportSpecification packageSpecification = getPackageSpecification(root, pkg);

                        TypeExportSpecification typeSpecification = packageSpecification.getType(type.getName());
                        CompatibilityAccess rootMemberAccess = typeSpecification.getMember(member.getName());

                        // Explicitness is taken from the root that supplies the most exported
                        // access, not combined across roots.
                        if (CompatibilityAccess.isMoreExported(rootMemberAccess, expectedMemberAccess)) {
                            expectedMemberAccess = rootMemberAccess;
                            expectedMemberAccessExplicit = typeSpecification.isMemberExplicit(member.getName());
                        }
                    }

                    boolean expectedMemberSuppressed = false;
                    boolean expectedMemberEscalated = false;

                    // A member that no root's specification knows keeps null access, and is
                    // neither escalated nor suppressed.
                    if (expectedMemberAccess != null) {
                        CompatibilityAccess memberAccessDefault = CompatibilityAccess.CONCEALED;
                        boolean memberAccessExplicit = false;

                        // This mirrors the member construction rules. Constructors are explicit
                        // only under PUBLIC, other members under PUBLIC and DEFAULT, and NONE
                        // leaves the access as found. Changing either side without the other makes
                        // verification report mismatches.
                        switch (member.getEscalation()) {
                        case PUBLIC:
                            // For public *constructors*, the member default is
                            // the type extension, and the access rules for that
                            // value apply.
                            memberAccessDefault = expectedTypeExtension;
                            if (member instanceof Constructor)
                                memberAccessExplicit = expectedMemberAccessExplicit;

                            // Fall through so public members otherwise aren't
                            // escalated
                        case DEFAULT:
                            if (!(member instanceof Constructor))
                                memberAccessExplicit = expectedMemberAccessExplicit;

                            // Fall through so protected or public constructors
                            // aren't escalated
                        case PRIVATE:
                            expectedMemberSuppressed = (memberAccessDefault == CompatibilityAccess.CONCEALED);

                            // Escalate
                            if (CompatibilityAccess.isMoreExported(expectedMemberAccess, memberAccessDefault)) {
                                expectedMemberEscalated = memberAccessExplicit;
                                if (!expectedMemberEscalated)
                                    expectedMemberAccess = memberAccessDefault;
                            }
                            break;
                        }
                    }

                    verify(member, "Member.getReferenceAccess()",
                            expectedMemberAccess,
                            member.getReferenceAccess());
                    verify(member, "Member.isEscalated()",
                            expectedMemberEscalated, member.isEscalated());
                    verify(member, "Member.isSuppressed()",
                            expectedMemberSuppressed, member.isSuppressed());

                    expectedTypeContainsExported |= (expectedMemberAccess == CompatibilityAccess.EXPORTED);
                    expectedTypeContainsRestricted |= (expectedMemberAccess == CompatibilityAccess.RESTRICTED);
                    // Suppressed members do not count as concealed content of the type.
                    if (!expectedMemberSuppressed)
                        expectedTypeContainsConcealed |= (expectedMemberAccess == CompatibilityAccess.CONCEALED);
                    expectedTypeContainsEscalated |= expectedMemberEscalated;
                }

                boolean expectedTypeHasOrContainsExported =  type.getReferenceAccess() == CompatibilityAccess.EXPORTED
                                                          || type.getExtensionAccess() == CompatibilityAccess.EXPORTED
                                                          || expectedTypeContainsExported;
                boolean expectedTypeHasOrContainsRestricted =  type.getReferenceAccess() == CompatibilityAccess.RESTRICTED
                                                            || type.getExtensionAccess() == CompatibilityAccess.RESTRICTED
                                                            || expectedTypeContainsRestricted;
                boolean expectedTypeHasOrContainsConcealed =  type.getReferenceAccess() == CompatibilityAccess.CONCEALED
                                                           || type.getExtensionAccess() == CompatibilityAccess.CONCEALED
                                                           || expectedTypeContainsConcealed;
                boolean expectedTypeHasOrContainsEscalated = expectedTypeContainsEscalated;

                verify(type, "Type.isControlled()",
                        expectedTypeAccess != null, type.isControlled());

                verify(type, "Type.getReferenceAccess()",
                        expectedTypeAccess, type.getReferenceAccess());
                // A missing extension is expected to equal the type access.
                verify(type, "Type.getExtensionAccess()",
                        expectedTypeExtension != null ? expectedTypeExtension : expectedTypeAccess, type.getExtensionAccess());
                verify(type, "Type.containsExported",
                        expectedTypeContainsExported, type.containsExported());
                verify(type, "Type.containsRestricted",
                        expectedTypeContainsRestricted, type.containsRestricted());
                verify(type, "Type.containsConcealed",
                        expectedTypeContainsConcealed, type.containsConcealed());
                verify(type, "Type.containsEscalated",
                        expectedTypeContainsEscalated, type.containsEscalated());
                verify(type, "Type.hasOrContainsExported",
                        expectedTypeHasOrContainsExported, type.hasOrContainsExported());
                verify(type, "Type.hasOrContainsRestricted",
                        expectedTypeHasOrContainsRestricted, type.hasOrContainsRestricted());
                verify(type, "Type.hasOrContainsConcealed",
                        expectedTypeHasOrContainsConcealed, type.hasOrContainsConcealed());
                verify(type, "Type.hasOrContainsEscalated",
                        expectedTypeHasOrContainsEscalated, type.hasOrContainsEscalated());

                expectedPackageAccess = CompatibilityAccess.mostExported(expectedPackageMemberAccess, expectedTypeAccess);
                expectedPackageMemberAccess = CompatibilityAccess.mostExported(expectedPackageMemberAccess, expectedTypeAccess);

                expectedPackageContainsControlled |= type.isControlled();
                expectedPackageContainsExported |=    expectedTypeAccess == CompatibilityAccess.EXPORTED
                                                  || expectedTypeExtension == CompatibilityAccess.EXPORTED
                                                  || expectedTypeContainsExported;
                expectedPackageContainsRestricted |=    expectedTypeAccess == CompatibilityAccess.RESTRICTED
                                                     || expectedTypeExtension == CompatibilityAccess.RESTRICTED
                                                     || expectedTypeContainsRestricted;
                expectedPackageContainsConcealed |=    expectedTypeAccess == CompatibilityAccess.CONCEALED
                                                    || expectedTypeExtension == CompatibilityAccess.CONCEALED
                                                    || expectedTypeContainsConcealed;
                expectedPackageContainsEscalated |= expectedTypeContainsEscalated;
            }

            verify(pkg, "Package.getReferenceAccess()",
                   expectedPackageAccess, pkg.getReferenceAccess());
            verify(pkg, "Package.getMemberAccess()",
                    expectedPackageMemberAccess, pkg.getMemberAccess());
            verify(pkg, "Package.containsControlled()",
                   expectedPackageContainsControlled, pkg.containsControlled());
            verify(pkg, "Package.containsExported()",
                   expectedPackageContainsExported, pkg.containsExported());
            verify(pkg, "Package.containsRestricted()",
                    expectedPackageContainsRestricted, pkg.containsRestricted());
            verify(pkg, "Package.containsConcealed()",
                   expectedPackageContainsConcealed, pkg.containsConcealed());
            verify(pkg, "Package.containsEscalated()",
                   expectedPackageContainsEscalated, pkg.containsEscalated());
        }
    }

    private PackageExportSpecification getPackageSpecification(
            ClassPathRoot root, Package pkg) {
        // Annotation-based policies have no stored specification. They are represented by what the
        // package infers at the restricted level.
        AccessPolicy policy = root.getAccessPolicy();
        if (policy instanceof AnnotationAccessPolicy)
            // Annotation-based access policy is represented as restricted
            return pkg.inferExportSpecification(CompatibilityAccess.RESTRICTED, false);
        else
            return policy.getExportSpecification().getPackage(pkg.getName());
    }

    private void verify(Element element, String description, boolean expected,
            boolean actual) {
        if (expected == actual)
            return;

        this.log.error("element-verify-failed",
                "verification of %s for %s failed: expected %s; actual %s",
                description, element.getQualifiedSourceName(), expected, actual)
                .scope(element.getQualifiedSourceName());
    }

    /**
     * A null expected value matches only a null actual value.
     */
    private <T> void verify(Element element, String description, T expected,
            T actual) {
        if (expected != null ? expected.equals(actual) : null == actual)
            return;

        this.log.error("element-verify-failed",
                "verification of %s for %s failed: expected %s; actual %s",
                description, element.getQualifiedSourceName(), expected, actual)
                .scope(element.getQualifiedSourceName());
    }

    // --------------------------------------------------------------------------------
    // Resolution infrastructure

    /**
     * Finds a single type.
     *
     * @param typeName
     *            the erasure name for a type to be resolved, non-null
     * @param context
     *            the resolution context
     * @param element
     *            the source element in whose context resolution takes place
     * @return the resolved type, non-null
     */
    Type findType(TypeName typeName, String context, ElementName element) {
        // Names must be in binary or erasure form, never source form.
        assert typeName.getFormat() != NameFormat.SOURCE;

        Package pkg = this.allPackages.get(typeName.getPackage());
        if (pkg != null) {
            Type type = pkg.getType(typeName);
            if (type != null)
                return type;
        }

        // Array types are synthesised from their component type and stored in the component's
        // package, so the component is resolved first, recursively for each dimension.
        if (typeName.isArray()) {
            TypeName componentName = typeName.getComponentType();
            Type componentType = findType(componentName, context, element);

            pkg = componentType.getParent();
            Type type = new Type(componentType, this.nameSpace);
            pkg.addOrGetType(type);

            return type;
        }

        // Every root is scanned in map order, uncontrolled ones included. The first root that
        // yields a type wins; a misplaced file yields null, and the scan moves on.
        for (ClassPathRoot root : this.allRoots.values()) {
            Type type = root.visitFileIfPresent(typeName,
                    (name, path) -> createType(name, path, root));
            if (type != null)
                return type;
        }

        // Failed to resolve type; create warning type and log warning
        if (pkg == null)
            pkg = this.allPackages.get(typeName.getPackage());
        // The lookup is repeated because scanning may have created the package or the type even
        // when no root returned it.
        if (pkg != null) {
            Type type = pkg.getType(typeName);
            if (type != null)
                return type;
        }

        // The package for an unresolved type is created without deprecation, default access or
        // comment.
        if (pkg == null) {
            pkg = new Package(this, typeName.getPackage(), false, null, null);
            this.allPackages.put(pkg.getName(), pkg);
        }

        // The placeholder has no root and stays in the package, so later lookups return it without
        // logging the warning again.
        Type type = new Type(pkg, typeName, null);
        pkg.addOrGetType(type);
        this.log.warning("model-type-unresolved",
                "unresolved type %s (%s of %s in %s)",
                type.getQualifiedSourceName(), context, element, this)
                .element(type.getQualifiedSourceName());

        return type;
    }

    // Speed up resolution of singleton arrays and double string array
    private Map<TypeName, Type[]> SINGLETON_TYPE_ARRAYS = new HashMap<>();
    private Type[] DOUBLE_STRING_TYPE_ARRAY;

    /**
     * Finds zero or more types.
     *
     * @param typeNames
     *            the erasure names for the types to be resolved, non-null
     * @param context
     *            the resolution context
     * @param element
     *            the source element in whose context resolution takes place
     * @return the resolved types
     */
    public Type[] findTypes(TypeName[] typeNames, String context, ElementName element) {
        // Easy case optimization #1
        int length = typeNames.length;
        // The arrays returned from the caches are shared across calls, so callers must not modify
        // them.
        switch (length) {
        case 0:
            return Type.EMPTY_TYPES;

        case 1:
            TypeName typeName = typeNames[0];
            // Only primitives, String and java.lang.Object are cached as singleton arrays.
            if (typeName.isPrimitiveOrString() || typeName.equals(TypeName.JAVA_LANG_OBJECT)) {
                // Cache singleton arrays of primitives, string and
                // java.lang.Object

                Type[] types = this.SINGLETON_TYPE_ARRAYS.get(typeName);
                if (types == null) {
                    Type type = findType(typeName, context, element);
                    // The cache is keyed by the resolved name; it is found again with the
                    // requested name because the two compare equal.
                    this.SINGLETON_TYPE_ARRAYS.put(type.getName(), types = new Type[] {type});
                }

                return types;
            }
            break;

        case 2:
            // Easy case optimization #1b - double string
            if (typeNames[0].equals(TypeName.JAVA_LANG_STRING) && typeNames[1].equals(TypeName.JAVA_LANG_STRING)) {
                if (this.DOUBLE_STRING_TYPE_ARRAY == null) {
                    Type type = findType(TypeName.JAVA_LANG_STRING, context, element);
                    this.DOUBLE_STRING_TYPE_ARRAY = new Type[] { type, type };
                }

                return this.DOUBLE_STRING_TYPE_ARRAY;
            }
            break;

        default:
        }

        // Generic case
        Type[] parameterTypes = new Type[length];
        for (int i = 0; i < length; i++) {
            TypeName oldType = typeNames[i];
            Type parameterType = findType(oldType, context, element);
            parameterTypes[i] = parameterType;

            // Did we get a better type name?
            TypeName newType = parameterType.getName();
            // A lower format ordinal counts as a better name. The better name is written back into
            // the caller's array, so the argument is modified.
            if (newType.getFormat().ordinal() < oldType.getFormat().ordinal()) {
                if (   !newType.equals(oldType)
                    || (newType.hashCode() != oldType.hashCode())
                    || (newType.compareTo(oldType) != 0)) {
                    // A replacement name must be equal, hash equally and compare equal to the old
                    // one, or the write-back would change map keys that used the old name.
                    throw new IllegalStateException("new type not equal to old type");
                }

                typeNames[i] = newType;
            }
        }

        return parameterTypes;
    }

    /**
     * Creates and returns the type for the named class file. If its package
     * does not exist yet, the package is created first, taking package-info
     * into account. If the type already exists, the root is added to its
     * occluded roots.
     *
     * @param typeName
     *            the name for which the type is created, non-null
     * @param path
     *            the path to the defining class file, non-null
     * @param root
     *            the defining root, non-null
     * @return the type, potentially {@code null}
     */
    private Type createType(TypeName typeName, Path path, ClassPathRoot root) {
        PackageName packageName = typeName.getPackage();
        Package pkg = this.allPackages.get(packageName);

        // A package already exists once any root has supplied one of its types. Its package-info
        // is not read again for later types or roots.
        if (pkg != null) {
            Type type = pkg.getType(typeName);

            // A duplicate is not parsed again; only the additional root is recorded on the
            // existing type.
            if (type != null) {
                // Duplicate type - add this root to its roots
                pkg.getType(typeName).addOccludedRoot(root, pkg);
            } else {
                // A policy for an existing package is obtained without package annotations; those
                // were applied only when the package was created.
                final AccessPolicy.PackageAccessPolicy packageAccessPolicy = root.getAccessPolicy().getPolicyForPackage(pkg, packageName, null);

                try {
                    type = createTypeInPackage(root, path, typeName, pkg, packageAccessPolicy, 0);
                } catch (IOException exception) {
                    this.log.error("model-type-not-read",
                            "type %s not read: %s", new PathKey(path), exception)
                            .element(typeName);
                    // Avoid repeated I/O failures
                    type = new Type(pkg, typeName, root);
                    pkg.addOrGetType(type);
                }
            }

            return type;
        }

        // First type from this package
        boolean packageDeprecated = false;
        AccessPolicy.Annotations packageAnnotations = null;

        // package-info is read only from the location of the first class file found for the
        // package.
        Path info = path.resolveSibling("package-info.class");
        if (Files.exists(info)) {
            try (ClassReader reader = new ClassReader(this.classPool, this.nameSpace)) {
                    ClassFile file = reader.parseClassFile(info, this.log);
                    packageDeprecated = file.isDeprecated();
                    packageAnnotations = this.annotator.annotations(file.getDeclaredAnnotations());
            } catch(IOException exception) {
                this.log.error("model-package-info-not-read",
                        "package info file %s not read: %s",
                        new PathKey(info), exception)
                        .scope(packageName);
                packageDeprecated = false;
                packageAnnotations = null;
            }
        }

        final AccessPolicy.PackageAccessPolicy packageAccessPolicy = root.getAccessPolicy().getPolicyForPackage(
                null, packageName, packageAnnotations);
        // A controlled root whose policy gives no default member access for the package has placed
        // the package outside the domain.
        if (root.isControlled() && (packageAccessPolicy.getDefaultMemberAccess() == null))
            this.log.warning("model-package-outside-domain",
                    "package %s not in domain", packageName).scope(packageName);

        String packageComment = packageAccessPolicy.getComment();
        pkg = new Package(this, packageName, packageDeprecated,
                packageAccessPolicy.getDefaultMemberAccess(), packageComment);
        this.allPackages.put(packageName, pkg);

        // This compares by identity. The root defining java.lang has its nested file systems
        // registered as permanent.
        if (packageName == PackageName.JAVA_LANG) {
            // Keep the nested file systems of the root defining java.lang open
            this.nestedFileSystemPool.addPermanent(root);
        }

        Type type;
        try {
            type = createTypeInPackage(root, path, typeName, pkg, packageAccessPolicy, 0);
        } catch (IOException exception) {
            this.log.error("model-type-not-read",
                    "type %s not read: %s", new PathKey(path), exception)
                    .element(typeName);
            // Avoid repeated I/O failures
            type = new Type(pkg, typeName, root);
            pkg.addOrGetType(type);
        }

        return type;
    }

    /**
     * Creates and returns the type for the named class file within the given
     * package, together with its members. An outer type that does not exist
     * yet is created first.
     *
     * @param root
     *            the defining root, non-null
     * @param path
     *            the path to the defining class file, non-null
     * @param typeName
     *            the name for which the type is created, non-null
     * @param pkg
     *            the containing package, non-null
     * @param packageAccessPolicy
     *            the access policy within the package for the given root
     * @param depth
     *            the recursion depth, 0 for the initial call
     * @return the type, potentially {@code null}
     * @throws IOException
     *             on I/O failure
     */
    private Type createTypeInPackage(ClassPathRoot root, Path path,
            TypeName typeName, Package pkg,
            final AccessPolicy.PackageAccessPolicy packageAccessPolicy, int depth)
            throws IOException {
        // Each outer-type step adds one to the depth. A chain of 100 ends in an IOException, which
        // createType turns into a placeholder type instead of recursing further.
        if (depth >= 100)
            throw new IOException("create type recursion on "+typeName+" in "+root);

        // First load class file from disk using try resources
        ClassFile file;
        try (ClassReader reader = new ClassReader(this.classPool, this.nameSpace)) {
            file = reader.parseClassFile(path, this.log);

            // The class file's own name must match the name implied by its location. A mismatch is
            // recorded and null is returned, so findType goes on to the next root.
            if (!typeName.matchesQualifiedBinaryName(file.getFullClassName())) {
                this.log.warning("model-type-misplaced",
                        "ignoring type %s misplaced at %s", file.getFullClassName(),
                        new PathKey(path)).scope(root.getPath()).element(typeName);
                // The map is keyed by the class name read from the file. A later misplaced file
                // with the same name replaces the entry instead of adding one, which the per-root
                // counts in the constructor reflect.
                this.misplacedTypesByPath.put(file.getFullClassName(),
                        new MisplacedType(file.getFullClassName(),
                                root, typeName.getClassName()));
                return null;
            }

            Type outerType = null;
            if (typeName.isInner()) {
                TypeName outerTypeName = typeName.getOuterType();

                // An inner type whose class file names no outer class, or a different one, is
                // rejected rather than modelled.
                if (   file.getOuterClass() == null
                    || !outerTypeName.matchesQualifiedBinaryName(file.getOuterClass().toString())) {
                    this.log.error("model-type-unsupported",
                             "ignored type %s appears to be inner type but unsupported in %s",
                             typeName, new PathKey(path)).scope(typeName);
                    return null;
                }

                outerType = pkg.getType(outerTypeName);

                // The outer type is created first so the inner type can test the outer type's
                // exportability and access. If that fails, only an error is logged, and the inner
                // type is still created with whatever outer type, possibly null, was obtained.
                if (outerType == null) {
                    // Create the outer type before the inner type
                    Path outerPath = path.resolveSibling(outerTypeName.getClassName());
                    outerType = createTypeInPackage(root, outerPath, outerTypeName, pkg, packageAccessPolicy, depth + 1);

                    if ((outerType == null) || outerType.isUnresolved()) {
                        this.log.error("model-outer-type-unresolved",
                                "outer type %s of %s not resolved", outerTypeName,
                                new PathKey(path)).scope(typeName);
                    }
                }
            } else if (!file.isAnonymous() && !file.isLocal() && (file.getOuterClass() != null)) {
                // Log the error but continue
                this.log.error("model-outer-type-unexpected",
                        "outer type %s unexpected in %s",
                        file.getOuterClass(), new PathKey(path)).scope(typeName);
            }

            int modifiers = file.getModifiers();

            // The source file attribute may be absent
            String sourceFileName = file.getSourceFilename();
            // An empty name lets the Groovy checks below call endsWith without a null test.
            if (sourceFileName == null)
                sourceFileName = "";

            TypeName superClassName;
            // Interfaces are given java.lang.Object as superclass.
            if (!Modifier.isInterface(modifiers)) {
                superClassName = reader.parseClassName(file.getBaseClass());
            } else {
                superClassName = TypeName.JAVA_LANG_OBJECT;
            }
            TypeName[] interfaceNames = reader.parseNames(file.getBaseInterfaces());

            boolean typeDeprecated = file.isDeprecated();
            boolean typeLocaleSpecific = isLocaleSpecific(typeName, root);

            // Check whether class file is even a candidate to be exported
            boolean typeExportable =    (Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers))
                                     && !pkg.isDefault()
                                     && !file.isAnonymous()
                                     && !file.isLocal()
                                     && (outerType == null || outerType.isExportable())
                                     // Ignore Groovy types
                                     && !sourceFileName.endsWith(".groovy")
                                     // Ignore locale-specific types
                                     && !typeLocaleSpecific;

            AccessPolicy.TypeAccessPolicy typeAccessPolicy;
            CompatibilityAccess typeAccess;
            CompatibilityAccess typeExtension;
            String typeComment;
            Type createdType;
            // Only exportable types consult the type policy. Other types take the package default
            // member access as both access and extension; that default is null for a package
            // outside the domain.
            if (typeExportable) {
                typeAccessPolicy = packageAccessPolicy.getPolicyForType(pkg, outerType,
                        typeName, this.annotator.annotations(file.getDeclaredAnnotations()),
                        this.log);

                typeAccess = typeAccessPolicy.getAccess();
                typeComment = typeAccessPolicy.getComment();
                typeExtension = typeAccessPolicy.getExtension();
                createdType = new Type(pkg, outerType, root, typeName,
                        modifiers, superClassName, interfaceNames, true,
                        root.isJDK(), typeAccess, typeDeprecated, typeComment,
                        typeExtension);

                // An exported inner type inside a concealed outer type is only warned about; its
                // access is kept.
                if (    outerType != null
                        && outerType.getReferenceAccess() == CompatibilityAccess.CONCEALED
                        && typeAccess == CompatibilityAccess.EXPORTED) {
                    this.log.warning("model-type-expands-access",
                            "inner type %s expands access",
                            createdType.getQualifiedSourceName()).scope(
                            createdType.getQualifiedSourceName());
                }
            } else {
                typeAccessPolicy = null;
                typeExtension = typeAccess = packageAccessPolicy.getDefaultMemberAccess();
                createdType = new Type(pkg, outerType, root, typeName,
                        modifiers, superClassName, interfaceNames, typeExportable,
                        root.isJDK(), typeAccess, typeDeprecated, null,
                        typeExtension);

                // React to *ignored* type annotations for policy set to null
                String annotationName = accessAnnotationName(file);
                // Only Exported and Restricted annotations are reported here. The checks run in
                // order: default package, Groovy source, then neither public nor protected.
                switch (annotationName) {
                case "Exported":
                case "Restricted":
                    if (pkg.isDefault()) {
                        this.log.error("model-annotation-ignored-default",
                                "@%s ignored on type in default package %s",
                                annotationName, createdType.getQualifiedSourceName()).scope(
                                createdType.getQualifiedSourceName());
                    } else if (sourceFileName.endsWith(".groovy")) {
                        this.log.error("model-annotation-ignored-groovy",
                                "@%s ignored on Groovy type %s",
                                annotationName, createdType.getQualifiedSourceName()).scope(
                                createdType.getQualifiedSourceName());
                    } else if (!(Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers))) {
                        this.log.error("model-annotation-ignored-private",
                                "@%s ignored on private type %s: type must be public or protected",
                                annotationName, createdType.getQualifiedSourceName()).scope(
                                createdType.getQualifiedSourceName());
                    } else {
                        this.log.error("model-annotation-ignored-outer",
                                "@%s ignored on inner type %s: outer type must be public or protected",
                                annotationName, createdType.getQualifiedSourceName()).scope(
                                createdType.getQualifiedSourceName());
                    }
                    break;
                }
            }

            // Determine escalation state of constructors:
            //   If a constructor is public or protected, ALL constructors are public
            //   If all constructors are private, ALL constructors are private
            //   If neither applies, ALL constructors are default
            Member.Escalation constructorEscalation = Member.Escalation.PRIVATE;
            // The first public or protected constructor settles PUBLIC and ends the scan. A
            // package-private one sets DEFAULT, but scanning continues in case a later constructor
            // is public or protected. A type with no declared constructors, such as an interface,
            // stays PRIVATE.
            for (ClassFile.ClassMethod constructor : file.getDeclaredConstructors()) {
                int constructorModifiers = constructor.getModifiers();
                if (ClassReader.publicOrProtected(constructorModifiers)) {
                    constructorEscalation = Member.Escalation.PUBLIC;
                    break;
                } else if (ClassReader.packagePrivate(constructorModifiers)) {
                    constructorEscalation = Member.Escalation.DEFAULT;
                }
            }

            // Instantiate members, repeating while member access expands the
            // type access
            while (true) {
                SortedMap<MemberName, Member<?>> members = new TreeMap<>(
                        MemberName.UNQUALIFIED_COMPARATOR);
                EnumSet<CompatibilityAccess> memberAccessTypes = EnumSet.noneOf(CompatibilityAccess.class);
                boolean membersEscalated = false;

                for (ClassFile.ClassMethod constructor : file.getDeclaredConstructors()) {
                    int constructorModifiers = constructor.getModifiers();

                    if (ClassReader.publicOrProtected(constructorModifiers)) {
                        ClassReader.MethodSignature signature = reader.parseMethodDescriptor(
                                constructor.getDescriptor(), true, createdType);
                        TypeName[] parameterTypeNames = signature.getParameterTypeNames();
                        ConstructorName memberKey = this.nameSpace.constructorName(
                                typeName, parameterTypeNames,
                                ClassReader.varargs(constructorModifiers));
                        AccessPolicy.Annotations annotations = this.annotator.annotations(constructor.getDeclaredAnnotations());

                        Constructor member;
                        // Public members get NONE, which matches no case below, so their policy
                        // access is kept unchanged and they are never suppressed. Only protected
                        // members inherit the type-wide constructor escalation.
                        Member.Escalation memberEscalation = (Modifier.isPublic(constructorModifiers) ? Member.Escalation.NONE : constructorEscalation);
                        // The access policy applies only to an exportable type whose package has a
                        // default member access. Otherwise the member gets null access and just
                        // the comment from its own annotations.
                        if (typeExportable && typeAccess != null) {
                            AccessPolicy.MemberAccessPolicy memberAccessPolicy =
                                    typeAccessPolicy.getPolicyForMember(createdType,
                                        memberKey, annotations);

                            CompatibilityAccess memberAccess = memberAccessPolicy.getAccess();
                            boolean memberSuppressed = false;
                            boolean memberEscalated = false;

                            CompatibilityAccess memberAccessDefault = CompatibilityAccess.CONCEALED;
                            boolean memberAccessExplicit = false;

                            // Only PUBLIC queries explicitness for constructors, so a DEFAULT or
                            // PRIVATE constructor is never escalated and collapses to CONCEALED
                            // when its policy is wider. Under PUBLIC, a type extension of
                            // RESTRICTED with an EXPORTED policy gives RESTRICTED; if the EXPORTED
                            // policy is explicit, it stays EXPORTED and is marked escalated.
                            switch (memberEscalation) {
                            case PUBLIC:
                                // For public *constructors*, the member default is
                                // the type extension, and the access rules for that
                                // value apply.
                                memberAccessDefault = (typeExtension != null) ? typeExtension : typeAccess;
                                memberAccessExplicit = typeAccessPolicy.isPolicyForMemberExplicit(createdType, memberKey, annotations);

                                // Fall through so public members otherwise aren't
                                // escalated
                            case DEFAULT:
                            case PRIVATE:
                                memberSuppressed = (memberAccessDefault == CompatibilityAccess.CONCEALED);

                                // Escalate
                                if (CompatibilityAccess.isMoreExported(memberAccess, memberAccessDefault)) {
                                    memberEscalated = memberAccessExplicit;
                                    if (!memberEscalated)
                                        memberAccess = memberAccessDefault;
                                }
                                break;
                            }

                            String memberComment = memberAccessPolicy.getComment();
                            member = new Constructor(createdType, memberKey,
                                    memberEscalation, constructor.isDeprecated(),
                                    memberAccess, memberEscalated, memberSuppressed,
                                    memberComment);

                            // Suppressed CONCEALED members are left out of the access kinds the
                            // type contains, so they neither widen the type nor count as concealed
                            // content.
                            if (!memberSuppressed || !memberAccess.isConcealed())
                                memberAccessTypes.add(memberAccess);
                            membersEscalated |= memberEscalated;

                            // This is logged on any pass that still sees the type CONCEALED. The
                            // loop below may then raise the type's access from this member.
                            if (   (typeAccess == CompatibilityAccess.CONCEALED)
                                && (memberAccess == CompatibilityAccess.EXPORTED)) {
                                this.log.warning("model-expands-access",
                                        "constructor %s expands access",
                                        member.getQualifiedSourceName()).scope(
                                        member.getQualifiedSourceName());
                            }
                        } else {
                            member = new Constructor(createdType, memberKey,
                                    memberEscalation, constructor.isDeprecated(),
                                    null, false, false, annotations.getComment());

                            // Access annotations on members of an unexportable type are reported
                            // only when the package lies in the domain, that is, when typeAccess
                            // is non-null.
                            if (   (typeAccess != null) && CompatibilityAccess.isExportedOrRestricted(annotations.getAccess())) {
                                this.log.error("model-access-ignored",
                                        "%s ignored on constructor of unexportable type %s",
                                        annotations.getAnnotationSimpleName(),
                                        member.getQualifiedSourceName()).scope(
                                        member.getQualifiedSourceName());
                            }
                        }

                        // The first member for a name under the unqualified comparator wins.
                        // Constructors are added before methods and fields.
                        members.putIfAbsent(member.getName(), member);
                    }
                }

                for (ClassFile.ClassMethod method : file.getDeclaredMethods()) {
                    int methodModifiers = method.getModifiers();

                    // Bridge methods are not modelled.
                    if (ClassReader.publicOrProtected(methodModifiers) && !ClassReader.bridge(methodModifiers)) {
                        String methodName = method.getMethodName();
                        ClassReader.MethodSignature signature = reader.parseMethodDescriptor(
                                method.getDescriptor(), false, createdType);
                        TypeName[] parameterTypeNames = signature.getParameterTypeNames();

                        MethodName memberName = this.nameSpace.methodName(typeName,
                                methodName, parameterTypeNames,
                                ClassReader.varargs(methodModifiers));
                        AccessPolicy.Annotations annotations = this.annotator.annotations(method.getDeclaredAnnotations());

                        Method member;
                        Member.Escalation memberEscalation = (Modifier.isPublic(methodModifiers) ? Member.Escalation.NONE : constructorEscalation);
                        if (typeExportable && typeAccess != null) {
                            AccessPolicy.MemberAccessPolicy memberAccessPolicy =
                                    typeAccessPolicy.getPolicyForMember(createdType,
                                        memberName, annotations);

                            CompatibilityAccess memberAccess = memberAccessPolicy.getAccess();
                            boolean memberSuppressed = false;
                            boolean memberEscalated = false;

                            CompatibilityAccess memberAccessDefault = CompatibilityAccess.CONCEALED;
                            boolean memberAccessExplicit = false;

                            // PRIVATE keeps the default CONCEALED and marks the member suppressed;
                            // explicitness stays false, so any wider policy collapses to
                            // CONCEALED. Under DEFAULT, an explicit policy keeps the wider access
                            // and marks the member escalated. For example, a protected method in a
                            // type whose constructors are package-private gets EXPORTED and is
                            // escalated when explicitly EXPORTED, but gets CONCEALED and is
                            // suppressed when the policy is EXPORTED only by default.
                            switch (memberEscalation) {
                            case PUBLIC:
                                // The member default is the type extension, or
                                // the type access if there is no extension
                                memberAccessDefault = (typeExtension != null) ? typeExtension : typeAccess;
                                // Fall through so explicit access is also queried
                                // for public members
                            case DEFAULT:
                                memberAccessExplicit = typeAccessPolicy.isPolicyForMemberExplicit(createdType, memberName, annotations);
                                // Fall through so public members otherwise aren't
                                // escalated
                            case PRIVATE:
                                memberSuppressed = (memberAccessDefault == CompatibilityAccess.CONCEALED);

                                // Escalate
                                if (CompatibilityAccess.isMoreExported(memberAccess, memberAccessDefault)) {
                                    memberEscalated = memberAccessExplicit;
                                    if (!memberEscalated)
                                        memberAccess = memberAccessDefault;
                                }
                                break;
                            }

                            String memberComment = memberAccessPolicy.getComment();
                            member = new Method(createdType, memberName,
                                    signature.getReturnTypeName(),
                                    Modifier.isStatic(methodModifiers),
                                    Modifier.isFinal(methodModifiers),
                                    Modifier.isAbstract(methodModifiers),
                                    memberEscalation, method.isDeprecated(),
                                    memberAccess, memberEscalated, memberSuppressed,
                                    memberComment);

                            if (!memberSuppressed || !memberAccess.isConcealed())
                                memberAccessTypes.add(memberAccess);
                            membersEscalated |= memberEscalated;

                            if (   (typeAccess == CompatibilityAccess.CONCEALED)
                                && (memberAccess == CompatibilityAccess.EXPORTED)) {
                                this.log.warning("model-expands-access",
                                        "method %s expands access",
                                        member.getQualifiedSourceName()).scope(
                                        member.getQualifiedSourceName());
                            }
                        } else {
                            member = new Method(createdType, memberName,
                                    signature.getReturnTypeName(),
                                    Modifier.isStatic(methodModifiers),
                                    Modifier.isFinal(methodModifiers),
                                    Modifier.isAbstract(methodModifiers),
                                    memberEscalation, method.isDeprecated(), null,
                                    false, false, annotations.getComment());

                            if (   (typeAccess != null) && CompatibilityAccess.isExportedOrRestricted(annotations.getAccess())) {
                                this.log.error("model-access-ignored",
                                        "%s ignored on method of unexportable type %s",
                                        annotations.getAnnotationSimpleName(),
                                        member.getQualifiedSourceName()).scope(
                                        member.getQualifiedSourceName());
                            }
                        }

                        members.putIfAbsent(member.getName(), member);
                    }
                }

                for (ClassFile.ClassField field : file.getDeclaredFields()) {
                    int fieldModifiers = field.getModifiers();

                    if (ClassReader.publicOrProtected(fieldModifiers)) {
                        FieldName memberKey = this.nameSpace.fieldName(typeName,
                                field.getFieldName());
                        TypeName fieldTypeName = reader.parseFieldDescriptor(field.getDescriptor());
                        // Locale-specific types keep no field constant values.
                        Object constantValue = (typeLocaleSpecific ? null : field.getConstantValue());
                        AccessPolicy.Annotations annotations = this.annotator.annotations(field.getDeclaredAnnotations());

                        Field member;
                        Member.Escalation memberEscalation = (Modifier.isPublic(fieldModifiers) ? Member.Escalation.NONE : constructorEscalation);
                        if (typeExportable && typeAccess != null) {
                            AccessPolicy.MemberAccessPolicy memberAccessPolicy =
                                    typeAccessPolicy.getPolicyForMember(createdType,
                                        memberKey, annotations);

                            CompatibilityAccess memberAccess = memberAccessPolicy.getAccess();
                            boolean memberSuppressed = false;
                            boolean memberEscalated = false;

                            CompatibilityAccess memberAccessDefault = CompatibilityAccess.CONCEALED;
                            boolean memberAccessExplicit = false;

                            // Fields follow the same escalation rules as methods. These rules are
                            // also recomputed independently by verify(), so both must change
                            // together.
                            switch (memberEscalation) {
                            case PUBLIC:
                                // The member default is the type extension, or
                                // the type access if there is no extension
                                memberAccessDefault = (typeExtension != null) ? typeExtension : typeAccess;
                                // Fall through so explicit access is also queried
                                // for public members
                            case DEFAULT:
                                memberAccessExplicit = typeAccessPolicy.isPolicyForMemberExplicit(createdType, memberKey, annotations);
                                // Fall through so public members otherwise aren't
                                // escalated
                            case PRIVATE:
                                memberSuppressed = (memberAccessDefault == CompatibilityAccess.CONCEALED);

                                // Escalate
                                if (CompatibilityAccess.isMoreExported(memberAccess, memberAccessDefault)) {
                                    memberEscalated = memberAccessExplicit;
                                    if (!memberEscalated)
                                        memberAccess = memberAccessDefault;
                                }
                                break;
                            }

                            String memberComment = memberAccessPolicy.getComment();
                            member = new Field(createdType, memberKey, fieldTypeName,
                                    constantValue, Modifier.isStatic(fieldModifiers),
                                    Modifier.isFinal(fieldModifiers),
                                    memberEscalation, field.isDeprecated(),
                                    memberAccess, memberEscalated, memberSuppressed,
                                    memberComment);

                            if (!memberSuppressed || !memberAccess.isConcealed())
                                memberAccessTypes.add(memberAccess);
                            membersEscalated |= memberEscalated;

                            if (   (typeAccess == CompatibilityAccess.CONCEALED)
                                && (memberAccess == CompatibilityAccess.EXPORTED)) {
                                this.log.warning("model-expands-access",
                                        "field %s expands access",
                                        member.getQualifiedSourceName()).scope(
                                        member.getQualifiedSourceName());
                            }
                        } else {
                            member = new Field(createdType, memberKey, fieldTypeName,
                                    constantValue, Modifier.isStatic(fieldModifiers),
                                    Modifier.isFinal(fieldModifiers),
                                    memberEscalation, field.isDeprecated(), null,
                                    false, false, annotations.getComment());

                            if (   (typeAccess != null) && CompatibilityAccess.isExportedOrRestricted(annotations.getAccess())) {
                                this.log.error("model-access-ignored",
                                        "%s ignored on field of unexportable type %s",
                                        annotations.getAnnotationSimpleName(),
                                        member.getQualifiedSourceName()).scope(
                                        member.getQualifiedSourceName());
                            }
                        }

                        members.putIfAbsent(member.getName(), member);
                        membersEscalated |= member.isEscalated();
                    }
                }

                // Only a type without an extension is widened by its members; an extension pins
                // the type access. Suppressed CONCEALED members never reach memberAccessTypes, so
                // they cannot take part here.
                if ((typeExtension == null) && !memberAccessTypes.isEmpty()) {
                    CompatibilityAccess maximumMemberAccess = CompatibilityAccess.mostExported(
                            memberAccessTypes.toArray(new CompatibilityAccess[memberAccessTypes.size()]));

                    if (CompatibilityAccess.isMoreExported(maximumMemberAccess, typeAccess)) {
                        typeAccess = maximumMemberAccess;
                        continue;
                    }
                }

                createdType.addMembers(members.values(), memberAccessTypes,
                        membersEscalated);

                // Add this type to its package unless an earlier root already
                // defined it
                Type predecessorType = pkg.addOrGetType(createdType);
                if (predecessorType != createdType) {
                    Object predecessorPath = (predecessorType.getRoot() != null)
                            ? predecessorType.getRoot().getPath() : "unspecified";
                    Object successorPath = (createdType.getRoot() != null)
                            ? createdType.getRoot().getPath() : "unspecified";
                    this.log.warning(
                            "model-type-duplicated",
                            "type %s duplicated (%s precedes %s)",
                            createdType.getQualifiedSourceName(), predecessorPath,
                            successorPath).element(
                            createdType.getQualifiedSourceName());
                    return predecessorType;
                }
                break;
            }

            return createdType;
        }
    }

    /**
     * Determines whether the specified type is locale-specific.
     *
     * @param typeName
     *            the possibly locale-specific name, non-null
     * @param root
     *            the root to search, non-null
     * @return {@code true} if a locale-specific type exists
     */
    private boolean isLocaleSpecific(TypeName typeName, ClassPathRoot root) {
        TypeName familyName = this.nameSpace.familyName(typeName);
        // A type is locale-specific when its family name differs from its own name and that family
        // name exists in the same root.
        return (familyName != typeName) && (root.getTypeName(familyName) != null);
    }

    /**
     * Gets the name of the annotation specifying access for the class file for
     * debugging purposes.
     *
     * @param file
     *            the class file, non-null
     * @return the name, one of Concealed, Exported, Restricted, or null
     */
    private String accessAnnotationName(ClassFile file) {
        for (ClassFile.ClassAnnotation annotation : file.getDeclaredAnnotations()) {
            switch (annotation.getAnnotationType().toString()) {
            case "Loracle/javatools/annotations/Concealed;":
                return "Concealed";
            case "Loracle/javatools/annotations/Exported;":
                return "Exported";
            case "Loracle/javatools/annotations/Restricted;":
                return "Restricted";
            }
        }

        // This returns the text "null" rather than a null reference, because the caller switches
        // on the result, and a switch on a null String throws NullPointerException.
        return "null";
    }

    // --------------------------------------------------------------------------------
    // Model metadata

    /** The diagnostic source such as a properties file. */
    private final String source;

    /** The sorted set of libraries. */
    private final SortedSet<LibraryDescription> libraries;

    /** The export domain. */
    private final ExportDomain domain;

    /** Whether this is a rooted class path model or not. */
    private final boolean rooted;

    /** The raw list of roots. */
    private final LinkedHashMap<PathKey, ClassPathRoot> allRoots;

    /** The cache of nested file systems. */
    private final NestedFileSystemPool nestedFileSystemPool;

    /** The name space, which owns all type and element names. */
    private final NameSpace nameSpace;

    /** The log. */
    private final Log log;

    // --------------------------------------------------------------------------------
    // Model content

    /** The packages containing controlled types. */
    private final List<Package> controlledPackages;

    /** The sorted map of packages by name. */
    private final NavigableMap<PackageName, Package> allPackages;

    // --------------------------------------------------------------------------------

    /** The misplaced types by their class name as found in the class file. */
    private final Map<String, MisplacedType> misplacedTypesByPath = new LinkedHashMap<>();

    /**
     * Extracts access, extension and comments from the &#064;Exported,
     * &#064;Restricted, &#064;Concealed and &#064;Comment annotations of class
     * files and their members.
     */
    private final Annotator annotator;

    private final ClassPool classPool = new ClassPool();

    /**
     * A single reusable instance serves the whole model. Each call to annotations() resets and
     * overwrites its state, so a returned view holds only until the next call.
     */
    private static class Annotator implements AccessPolicy.Annotations {

        private CompatibilityAccess access;
        private CompatibilityAccess extension;
        private String comment;
        private boolean exportedExtensionExpandsRestricted;
        private final StringPool commentPool;

        private Annotator(StringPool commentPool) {
            this.commentPool = commentPool;
        }

        AccessPolicy.Annotations annotations(ClassFile.ClassAnnotation[] annotations) {
            this.access = null;
            this.extension = null;
            this.comment = null;
            this.exportedExtensionExpandsRestricted = false;

            for (ClassFile.ClassAnnotation annotation : annotations) {
                String[] componentNames = annotation.getComponentNames();
                ClassFile.ComponentValue[] componentValues = annotation.getComponentValues();

                // EXPORTED is the access used when the Exported case is entered directly.
                CompatibilityAccess annotationAccess = CompatibilityAccess.EXPORTED;

                // Switch on class file encodings for annotations
                switch (annotation.getAnnotationType().toString()) {
                // Concealed sets the access but leaves any extension from an earlier annotation in
                // place.
                case "Loracle/javatools/annotations/Concealed;":
                    this.access = CompatibilityAccess.CONCEALED;
                    // Record the comment from the value component
                    extractComment(componentNames, componentValues);
                    break;
                case "Loracle/javatools/annotations/Comment;":
                    extractComment(componentNames, componentValues);
                    break;
                // This falls through so Restricted shares the extension handling below, with
                // RESTRICTED as the access. Restricted also records a comment; Exported does not.
                case "Loracle/javatools/annotations/Restricted;":
                    annotationAccess = CompatibilityAccess.RESTRICTED;
                    // Record comment, too
                    extractComment(componentNames, componentValues);
                case "Loracle/javatools/annotations/Exported;":
                    // Make note of access
                    this.access = annotationAccess;
                    // A later access annotation discards any extension recorded by an earlier one.
                    this.extension = null;

                    // Scan component names and values for extension
                    for (int i = 0; i < componentNames.length; i++) {
                        switch (componentNames[i]) {
                        case "extension":
                            Object value = componentValues[i].getComponentValue();
                            if (value instanceof ClassFile.EnumReference) {
                                switch (((ClassFile.EnumReference) value).getName().toString()) {
                                // An EXPORTED extension on RESTRICTED access is not applied; only
                                // the flag is set.
                                case "EXPORTED":
                                    // An exported extension on restricted
                                    // access is not applied but flagged
                                    if (annotationAccess == CompatibilityAccess.EXPORTED)
                                        this.extension = CompatibilityAccess.EXPORTED;
                                    else {
                                        this.exportedExtensionExpandsRestricted = true;
                                    }
                                    break;

                                case "RESTRICTED":
                                    this.extension = CompatibilityAccess.RESTRICTED;
                                    break;

                                case "CONCEALED":
                                    this.extension = CompatibilityAccess.CONCEALED;
                                    break;
                                }

                                // An extension equal to the access is redundant
                                if (this.extension == this.access)
                                    this.extension = null;
                            }
                            break;
                        }
                    }
                    break;
                }
            }

            return this;
        }

        /**
         * Only the first value component is used, trimmed, and blank text is ignored. Comments are
         * joined like this: "A" then "B" gives "A. B", and "A." then "B" gives "A. B".
         */
        private void extractComment(String[] componentNames, ClassFile.ComponentValue[] componentValues) {
            for (int i = 0; i < componentNames.length; i++) {
                if (componentNames[i].equals("value")) {
                    String text = componentValues[i].getComponentValue().toString().trim();
                    if (!text.isEmpty()) {
                        if (this.comment == null)
                            this.comment = text;
                        else {
                            // Join comments sensibly
                            if (this.comment.endsWith("."))
                                this.comment += " " + text;
                            else
                                this.comment += ". " + text;
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public CompatibilityAccess getAccess() {
            return this.access;
        }

        @Override
        public String getComment() {
            return this.commentPool.pool(this.comment);
        }

        @Override
        public CompatibilityAccess getExtension() {
            return this.extension;
        }

        @Override
        public boolean isExportedExtensionExpandsRestricted() {
            return this.exportedExtensionExpandsRestricted;
        }

        @Override
        public String getAnnotationSimpleName() {
            return annotationName(this.access);
        }

        private static String annotationName(CompatibilityAccess access) {
            return access == null ? "null" : ANNOTATION_NAME.get(access);
        }

        private static final Map<CompatibilityAccess, String> ANNOTATION_NAME = new EnumMap<>(
                CompatibilityAccess.class);
        static {
            ANNOTATION_NAME.put(CompatibilityAccess.EXPORTED, "@Exported");
            ANNOTATION_NAME.put(CompatibilityAccess.RESTRICTED, "@Restricted");
            ANNOTATION_NAME.put(CompatibilityAccess.CONCEALED, "@Concealed");
        }
    }

    /**
     * Describes a misplaced type, which is a Java class file at a location that
     * doesn't match the named type: the class name found in the class file,
     * the type's class path root, and the class name expected at that location.
     */
    private static class MisplacedType {
        /**
         * At its only construction site, relativePath receives the class name read from the file
         * and actualRelativePath the class name expected at that location.
         */
        private final String relativePath;
        private final ClassPathRoot root;
        private final String actualRelativePath;

        public MisplacedType(String relativePath, ClassPathRoot root,
                String actualRelativePath) {
            this.relativePath = relativePath;
            this.root = root;
            this.actualRelativePath = actualRelativePath;
        }

        public String getRelativePath() {
            return this.relativePath;
        }

        public ClassPathRoot getRoot() {
            return this.root;
        }

        public String getActualRelativePath() {
            return this.actualRelativePath;
        }
    }

    @Override
    public String toString() {
        return source;
    }
    // --------------------------------------------------------------------------------
    // Accessors

    public String getSource() {
        return this.source;
    }

    public ExportDomain getDomain() {
        return this.domain;
    }

    public SortedSet<LibraryDescription> getLibraries() {
        return this.libraries;
    }

    public NameSpace getNameSpace() {
        return this.nameSpace;
    }

    public NestedFileSystemPool getNestedFileSystemPool() {
        return this.nestedFileSystemPool;
    }

    public StringPool getCommentPool() {
        return this.annotator.commentPool;
    }

    /**
     * Determines whether the class path model is rooted or not.
     *
     * @return {@code true} if the model is rooted
     */
    public boolean isRooted() {
        return this.rooted;
    }

    /**
     * Returns the collection of class path roots.
     *
     * @return the collection of class path roots
     */
    public Collection<ClassPathRoot> getRoots() {
        return this.allRoots.values();
    }

    /**
     * Returns the subset of class path roots that belong to the JDK.
     *
     * @return the list of JDK class path roots, non-null
     */
    public List<ClassPathRoot> getBootRoots() {
        // The returned list is freshly built each call and keeps root order.
        final List<ClassPathRoot> roots = new ArrayList<>();
        for (ClassPathRoot root : this.allRoots.values())
            if (root.isJDK())
                roots.add(root);
        return roots;
    }

    public Log getLog() {
        return this.log;
    }

    public Iterable<Package> getPackages() {
        return this.allPackages.values();
    }

    public Iterable<Package> getControlledPackages() {
        return this.controlledPackages;
    }

    /**
     * Returns the package with the specified name.
     *
     * @param name
     *            the package name, non-null
     * @return the package or {@code null}
     */
    public Package getPackage(PackageName name) {
        return this.allPackages.get(name);
    }

    /**
     * Returns the type with the specified name.
     *
     * @param name
     *            the type name, non-null
     * @return the type or {@code null}
     */
    public Type getType(TypeName name) {
        // Unlike findType, this never scans roots or creates placeholders, though it still creates
        // and stores missing array types.
        assert name.getFormat() != NameFormat.SOURCE;

        Package pkg = this.allPackages.get(name.getPackage());
        if (pkg != null) {
            Type type = pkg.getType(name);
            if (type != null)
                return type;
        }

        if (name.isArray()) {
            TypeName componentName = name.getComponentType();
            Type componentType = getType(componentName);
            // An unknown component makes the array type unknown too.
            if (componentType == null)
                return null;

            pkg = componentType.getParent();
            Type type = new Type(componentType, this.nameSpace);
            pkg.addOrGetType(type);

            return type;
        }

        return null;
    }

    /**
     * Returns the declared member with the specified name.
     *
     * @param name
     *            the member name
     * @return the member or {@code null} if its type or the member is absent
     */
    public Member<?> getMember(MemberName name) {
        Type type = getType(name.getType());
        if (type == null)
            return null;

        return type.getDeclaredMember(name);
    }


    /**
     * Returns the element with the specified name.
     *
     * @param name
     *            the element name, non-null
     * @return the element or {@code null}
     */
    Element getElement(ElementName name) {
        // Level 0 is a package, 1 a type and 2 a member; any other level throws.
        switch (name.getLevel()) {
        case 0: return getPackage((PackageName) name);
        case 1: return getType((TypeName) name);
        case 2: return getMember((MemberName) name);
        }

        throw new IllegalStateException("unexpected level "+name.getLevel());
    }

    // --------------------------------------------------------------------------------
    // Statistics

    /**
     * Logs model statistics: The class pool for this model and the number of
     * ZFS opens for each root.
     */
    public void logStatistics() {
        this.log.note("model-class-statistics",
                "%s: %d class files read, %d bytes average, %d bytes max",
                this.source, this.classPool.getClassFileCount(),
                this.classPool.getClassFileAverageSize(),
                this.classPool.getClassFileMaxSize());

        this.log.trace("model-class-statistics",
                "%s: %d class files read, %d bytes average, %d bytes max",
                this.source, this.classPool.getClassFileCount(),
                this.classPool.getClassFileAverageSize(),
                this.classPool.getClassFileMaxSize());

        // The report is built in toString, so it is computed only when the log formats the
        // argument.
        this.log.trace("model-root-statistics", "%s: %s", this.source, new Object() {

            // Padding for right-aligned numbers
            private static final String SPACES = "                 ";

            public String toString() {
                List<ClassPathRoot> roots = new ArrayList<>(ClassPathModel.this.allRoots.values());
                // Roots are sorted by descending open count, so the costliest come first.
                Collections.sort(roots, (left, right) -> Integer.compare(
                        right.getZFSOpenCount(), left.getZFSOpenCount()));
                int summedOpens = 0;
                // A long keeps the summed time from overflowing int across many roots.
                long summedTotalTime = 0;

                int maxOpens = 0;
                int maxTotalTime = 0;
                int maxMaxTime = 0;
                for (ClassPathRoot root : roots) {
                    int opens = root.getZFSOpenCount();
                    if (opens > maxOpens)
                        maxOpens = opens;

                    int totalTime = root.getZFSOpenTotalTime();
                    if (totalTime > maxTotalTime)
                        maxTotalTime = totalTime;

                    int maxTime = root.getZFSOpenMaxTime();
                    if (maxTime > maxMaxTime)
                        maxMaxTime = maxTime;

                    summedOpens += opens;
                    summedTotalTime += totalTime;
                }

                StringBuilder builder = new StringBuilder();
                builder.append(roots.size() + " class path roots, ").append(summedOpens);
                builder.append(" ZFS opens consuming ").append(summedTotalTime).append("ms");
                builder.append("; costliest roots (rt.jar excluded):");

                // Column widths from the next power of two of each maximum
                int opensWidth = String.valueOf(1 << 32 - Integer.numberOfLeadingZeros(maxOpens - 1)).length();
                int totalTimeWidth = String.valueOf(1 << 32 - Integer.numberOfLeadingZeros(maxTotalTime - 1)).length();
                int maxTimeWidth = String.valueOf(1 << 32 - Integer.numberOfLeadingZeros(maxMaxTime - 1)).length();

                int count = 0;

                for (ClassPathRoot root : roots) {
                    int openCount = root.getZFSOpenCount();
                    int totalTime = root.getZFSOpenTotalTime();
                    int maxTime = root.getZFSOpenMaxTime();

                    // Only roots with more than one open or more than 1 ms in total are listed, at
                    // most 32 of them.
                    if (openCount > 1 || totalTime > 1) {
                        builder.append('\n');
                        append(builder, openCount, opensWidth, null).append(" ");
                        append(builder, totalTime, totalTimeWidth, null).append("ms total  [");
                        append(builder, maxTime, maxTimeWidth, null).append("ms max]  ");
                        builder.append(root.getPath());

                        if (++count >= 32)
                            break;
                    }
                }

                return builder.toString();
            }

            StringBuilder append(StringBuilder builder, int n, int width, String stem) {
                String image = String.valueOf(n);
                // Numbers are left-padded to the column width, capped at the padding length. For
                // example, width 3 and value 7 give two spaces then "7".
                builder.append(SPACES, 0, Math.min(width, SPACES.length()) - Math.min(image.length(), width));
                builder.append(image);
                if (stem != null)
                    builder.append(stem).append(n != 1 ? 's' : ' ');
                return builder;
            }
        });

        this.log.trace("model-buffer-statistics", "%s: %s", this.source, this.classPool.summary());
    }
}
