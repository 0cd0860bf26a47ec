/*
 * Records references to packages, types, members and libraries, grouping each type under its
 * package and each member under its type. When a class path model is present, each newly seen type
 * and member is looked up in it. Missing members are matched to applicable replacements, and the
 * counts are copied onto the first replacement. Warnings go to the model's log. The collected uses
 * can then be turned into an export specification covering the packages the export domain
 * dominates, with a default access on every type and member.
 */
package oracle.javatools.exports.uses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.classpath.ClassPathModel;
import oracle.javatools.exports.classpath.Field;
import oracle.javatools.exports.classpath.Member;
import oracle.javatools.exports.classpath.Type;
import oracle.javatools.exports.classpath.TypeKind;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.message.Scope;
import oracle.javatools.exports.name.ConstructorName;
import oracle.javatools.exports.name.FieldName;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.MethodName;
import oracle.javatools.exports.name.PackageName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.exports.name.TypeOrMemberName;
import oracle.javatools.exports.specification.ExportDomain;
import oracle.javatools.exports.specification.ExportSpecification;
import oracle.javatools.exports.specification.PackageExportSpecification;
import oracle.javatools.exports.specification.TypeExportSpecification;

/**
 * Captures references to packages, types, members and libraries, optionally resolved against a class path model.
 */
public class UsesModel {

    /** The optional, augmented class path model. */
    private final ClassPathModel model;

    /** The export domain. */
    private final ExportDomain domain;

    /** The package uses. */
    private final Map<PackageName,PackageUses> packages = new LinkedHashMap<>();

    /** The library uses. */
    private final Map<String,LibraryUses> libraries = new LinkedHashMap<>();

    /** The source(s). */
    private final Set<String> sources = new LinkedHashSet<>();

    /** Instantiates a uses model from a class path model and its export domain. */
    public UsesModel(ClassPathModel model) {
        this.model = model;
        this.domain = model.getDomain();
    }

    /** Instantiates a uses model from the export domain alone. */
    public UsesModel(ExportDomain domain) {
        // With no class path model, addReferences records every type and member as unmodelled and
        // logs nothing.
        this.model = null;
        this.domain = domain;
    }

    /** Instantiates an empty uses model. */
    public UsesModel() {
        this.model = null;
        this.domain = new ExportDomain();
    }

    /** Record the provided source. */
    void addSource(String path) {
        sources.add(path);
    }

    /**
     * Add the provided reference to the specified type or member, which has the provided type kind, then increment
     * total references, type extensions, and concrete extensions. If necessary, add the member and its defining type
     * to the appropriate package.
     */
    void addReferences(TypeOrMemberName typeOrMember, TypeKind typeKind, short references, short extensions,
            short concrete) {

        // Every reference first ensures its package entry exists, whichever branch is taken below.
        TypeName type = typeOrMember.getType();
        PackageUses packageUses = addPackage(type.getPackage());

        if (model == null) {

            // Plain-old uses model ////////////////////////////////////////////////////////////////////////////////////

            TypeUses typeUses = packageUses.addType(type, typeKind, false);
            if (typeOrMember.isType()) {
                typeUses.addReferences(references, extensions, concrete);
            } else {
                MemberUses memberUses = typeUses.addMember((MemberName) typeOrMember, false, null);
                memberUses.addReferences(references);
            }

            return;
        }

        // With a model, a type reference to an already recorded type needs no lookup, so the
        // counts are added directly.
        TypeUses typeUses = packageUses.getTypeUses(type);
        if (typeUses != null && typeOrMember.isType()) {
            typeUses.addReferences(references, extensions, concrete);
            return;
        }

        Type definingType;
        if (typeUses == null) {
            // The type's modelled flag is decided on its first sighting and only then: it is true
            // only when the class path model defines the type.
            definingType = model.getType(type);
            typeUses = packageUses.addType(type, typeKind, definingType != null);

            if (typeOrMember.isType()) {
                typeUses.addReferences(references, extensions, concrete);
                return;
            }

            // Members of an undefined type cannot be resolved, so the member is recorded as
            // unmodelled after the warning.
            if (definingType == null) {
                Log log = model.getLog();
                log.warning("uses-missing-" + typeKind, "used %s %s not found in %s",
                    typeKind, type, model);

                MemberUses memberUses = typeUses.addMember((MemberName) typeOrMember, false, null);
                memberUses.addReferences(references);
                return;
            }
        } else if (!typeUses.isModelled()) {
            MemberUses memberUses = typeUses.addMember((MemberName) typeOrMember, false, null);
            memberUses.addReferences(references);
            return;
        } else {
            // An already recorded member keeps the flags and migration target from its first
            // reference; only its count grows.
            MemberUses memberUses = typeUses.getMemberUses((MemberName) typeOrMember);
            if (memberUses != null) {
                memberUses.addReferences(references);
                return;
            }

            definingType = model.getType(type);
            if (definingType == null) {
                memberUses = typeUses.addMember((MemberName) typeOrMember, false, null);
                memberUses.addReferences(references);
                return;
            }
        }

        MemberName memberName = (MemberName) typeOrMember;
        // A null result means the member is referenced but not declared on the defining type,
        // which starts the replacement search below.
        Member<?> definingMember = definingType.getDeclaredMember(memberName);

        // Capture here the replacement for the referenced but missing member
        Collection<? extends Member<?>> replacements = Collections.emptySet();

        if (definingMember == null) {
            // Constructors and methods are matched by applicability, and fields may also be
            // inherited; for any other kind no case applies, so replacements stays empty.
            switch (memberName.getKind()) {
                case CONSTRUCTOR:
                    replacements = definingType.getApplicableConstructors((ConstructorName) memberName);
                    break;
                case METHOD:
                    replacements = definingType.getApplicableMethods((MethodName) memberName).stream()
                        .map(oem -> oem.getMethod()).collect(Collectors.toList());
                    break;
                case FIELD:
                    Field field = definingType.getDeclaredOrInheritedField((FieldName) memberName);
                    if (field != null) {
                        replacements = Collections.singleton(field);
                    }
            }
        }

        MemberName migratedMemberName = null;
        if (! replacements.isEmpty()) {
            // Only the first replacement receives the counts and the migration link, even when
            // several apply; the ambiguity is reported only in the log.
            Member<?> replacement = replacements.iterator().next();
            // The replacement's defining type
            Type migratedDefiningType = replacement.getParent();
            migratedMemberName = replacement.getName();

            // Add the first replacement
            PackageUses migratedPackageUses = addPackage(migratedMemberName.getPackage());
            // The replacement's type is added as modelled because it came from the class path
            // model, and its package may differ from the referencing type's.
            TypeUses migratedTypeUses = migratedPackageUses.addType(migratedDefiningType.getName(),
                migratedDefiningType.getTypeKind(), true);
            MemberUses replacementMemberUses = migratedTypeUses.addMember(migratedMemberName, true, null);

            // Record the referencing type as migrated from
            replacementMemberUses.addMigratedFrom(type);
            replacementMemberUses.addReferences(references);
        }

        // The member is modelled only when it was found declared, and migratedMemberName stays
        // null when there was no replacement.
        MemberUses memberUses = typeUses.addMember(memberName, definingMember != null, migratedMemberName);
        memberUses.addReferences(references);

        if (definingMember == null) {
            Log log = model.getLog();
            log.trace("uses-replacements", "replacement(s) for %s is %s in %s",
                memberName, list(replacements, t -> t.getQualifiedSourceName()), model
            );

            String methodKind = memberName.getKind().toLowerCase();
            // The number of replacements picks the message: none gives uses-missing-, one gives
            // uses-replaced-, more give uses-ambiguous-, each followed by the lowercased member
            // kind.
            switch (replacements.size()) {
                case 0:
                    log.warning("uses-missing-" + methodKind,
                        "used %s %s not found in %s", methodKind, memberName, model
                    );
                    break;
                case 1:
                    log.warning("uses-replaced-" + methodKind,
                        "used %s %s replaced by %s in %s", methodKind, memberName,
                        migratedMemberName, replacements.iterator().next().getType().getRoot().getPath()
                    );
                    break;
                default:
                    log.warning("uses-ambiguous-" + methodKind,
                        "used %s %s ambiguously replaced by %s in %s", methodKind, memberName,
                        list(replacements, t -> t.getQualifiedSourceName()), model
                    );
            }
        }
    }

    /**
     * Add references to the named library. The path is currently unused.
     */
    public void addReferences(String library, String path, short references) {
        // Library counts are keyed by name alone, so the path does not affect them.
        libraries.computeIfAbsent(library, p -> new LibraryUses()).addReferences(references);
    }

    /** Add the provided package to the uses model. */
    private PackageUses addPackage(PackageName packageName) {
        // Whether the domain dominates the package is computed once, when the package is first
        // seen.
        return packages.computeIfAbsent(packageName, p -> new PackageUses(domain.dominates(packageName)));
    }

    /** Returns a description for the workspace sources. */
    public String getSource() {
        // With sources a and b this returns "a, b"; with none, it returns "unknown".
        return sources.isEmpty() ? "unknown" : String.join(", ", sources);
    }

    /** Returns a possibly {@code null} class path model. */
    public ClassPathModel getModel() {
        return model;
    }

    /** Returns a non-{@code null} export domain. */
    public ExportDomain getDomain() {
        return domain;
    }

    /** Returns the package from references. */
    public Set<PackageName> getPackageNames() {
        return packages.keySet();
    }

    /** Get the usage metrics for the provided package. */
    public PackageUses getPackageUses(PackageName packageName) {
        return packages.get(packageName);
    }

    /** Get the usage metrics for the provided type. */
    public TypeUses getTypeUses(TypeName type) {
        PackageUses pack = getPackageUses(type.getPackage());
        if (pack == null) {
            return null;
        }

        return pack.getTypeUses(type);
    }

    /** Get the usage metrics for the provided member. */
    public MemberUses getMemberUses(MemberName member) {
        TypeUses owner = getTypeUses(member.getType());
        if (owner == null) {
            return null;
        }

        return owner.getMemberUses(member);
    }

    /** Returns the libraries from references. */
    public Set<String> getLibraryNames() {
        return libraries.keySet();
    }

    /** Get the usage metrics for the provided library. */
    public LibraryUses getLibraryUses(String library) {
        return libraries.get(library);
    }

    /** Lazily joins the formatted items with commas and a final "and". */
    private static <T> Object list(Collection<T> list, Function<T,String> formatter) {
        // Formatting is deferred to toString, so the joined text is built only when a log message
        // actually formats it.
        return new Object() {
            @Override
            public String toString() {
                Iterator<T> i = list.iterator();
                switch (list.size()) {
                    case 0: return "<empty>";
                    case 1: return formatter.apply(i.next());
                    case 2: return formatter.apply(i.next()) + " and " + formatter.apply(i.next());
                    default:
                        StringBuilder buffer = new StringBuilder();

                        // The loop runs size minus one times and leaves the last item for "and",
                        // so [a, b, c] gives "a, b, and c".
                        for (int index=0; index < list.size() - 1; index++) {
                            buffer.append(formatter.apply(i.next())).append(", ");
                        }

                        buffer.append("and ").append(formatter.apply(i.next()));

                        return buffer.toString();
                }
            }
        };
    }

    /** Create an export specification for this uses model. */
    public ExportSpecification createExportSpecification(Scope scope, String workspace, Set<String> modules,
            CompatibilityAccess defaultAccess) {

        // A null access falls back to EXPORTED, which is then applied to every type and member
        // written below.
        if (defaultAccess == null) {
            defaultAccess = CompatibilityAccess.EXPORTED;
        }

        // Shadows the field of the same name; this local map holds only the specification's
        // packages.
        Map<PackageName,PackageExportSpecification> packages = new LinkedHashMap<>();

        List<PackageName> packageNames = new ArrayList<>(getPackageNames());
        // Packages, types and members are sorted so the specification's order does not depend on
        // the order in which references arrived.
        Collections.sort(packageNames);
        for (PackageName packageName : packageNames) {
            // Packages outside the domain are skipped, while every recorded type in a dominated
            // package is included, modelled or not.
            if (! domain.dominates(packageName)) {
                continue;
            }

            PackageUses packageUses = getPackageUses(packageName);

            Map<TypeName,TypeExportSpecification> types = new LinkedHashMap<>();
            Set<TypeName> interfaces = new LinkedHashSet<>();

            List<TypeName> typeNames = new ArrayList<>(packageUses.getTypeNames());
            Collections.sort(typeNames);
            for (TypeName type : typeNames) {
                TypeUses typeUses = packageUses.getTypeUses(type);

                // Members
                Map<MemberName,CompatibilityAccess> members = new LinkedHashMap<>();
                List<MemberName> memberNames = new ArrayList<>(typeUses.getMemberNames());
                Collections.sort(memberNames);
                for (MemberName member : memberNames) {
                    members.put(member, defaultAccess);
                }

                types.put(type, new TypeExportSpecification(defaultAccess, defaultAccess, members,
                    CompatibilityAccess.CONCEALED
                ));

                // Interfaces
                if (typeUses.getKind().isInterface()) {
                    // Interface types are collected separately and passed to the package
                    // specification.
                    interfaces.add(type);
                }
            }

            // Empty collections are replaced by the shared immutable empty instances.
            packages.put(packageName, new PackageExportSpecification(CompatibilityAccess.CONCEALED, types.isEmpty()
                ? Collections.emptyMap() : types, interfaces.isEmpty() ? Collections.emptySet() : interfaces, null
            ));
        }

        return new ExportSpecification(scope, workspace, getSource(), modules, domain, packages.isEmpty()
            ? Collections.emptyMap() : packages
        );
    }

}
