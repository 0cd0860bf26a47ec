package oracle.javatools.exports.specification;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.message.Scope;
import oracle.javatools.exports.name.PackageName;
import oracle.javatools.exports.name.TypeName;

/**
 * Represents an export specification (the contents of an lib-exports.xml file).
 */
public class ExportSpecification {
    
    private final Scope scope;
    private final String owner;
    private final String source;
    private final Set<String> consumers;
    private final ExportDomain domain;
    private final Map<PackageName, PackageExportSpecification> packages;
    private final PackageExportSpecification defaultPackageAccess;
    private final Set<ExportSpecification> specifications;
    private Map<PackageName, PackageExportSpecification> resolvedPackages;

    /**
     * Constructs an empty controlling export specification.
     * @param scope the scope of the specification
     * @param access the default package access
     * @param domain the export domain
     */
    public ExportSpecification(Scope scope, CompatibilityAccess access, ExportDomain domain) {
        this(scope, null, null, null, domain, Collections.emptyMap(), access, null, null);
    }

    /**
     * Constructs a non-controlling export specification.
     * @param scope the scope of the specification
     * @param source the optional specification source
     * @param consumers the set of registered consumers of the export specification
     * @param domain the export domain
     * @param packages the map of package specifications
     */
    public ExportSpecification(Scope scope, String owner, String source, Set<String> consumers, ExportDomain domain, Map<PackageName, PackageExportSpecification> packages) {
        this(scope, owner, source, consumers, domain, packages, CompatibilityAccess.CONCEALED, null, null);
    }
    
    /**
     * Constructs an export specification based on the scope, optional owner and source, optional set of consumers,
     * the export domain, and potentially empty map of package specifications.
     * <p>
     * The package access controls the default accessibility for all members of 
     * <em>unspecified</em> packages and the default accessability of all types
     * in a package that lacks a package member specification:
     * <ul>
     * <li> if a package lacks a member specification, <code>packageAccess</code> provides
     *      the default member accesssibility for all of the package's types and their members
     * <li> if a package has a member specification, of the value of <code>packageAccess</code>
     *      is ignored.
     * <li> if a package is unspecified, <code>packageAccess</code> governs whether it's dominated
     *      by the domain (which determines the accessibility of its types and their members).
     * </ul>
     * <p>
     * If the package access is exported, the export specification is controlling.
     * If the package access is concealed or null, and the package access parameter is specified, the
     * export specification is non-controlling.
     * If the package access is null, unofficial is requested and the package map is empty, 
     *  the export specification is unofficial and non-controlling.
     * </ul>
     * @param scope the scope of the specification
     * @param defaultPackageAccess the default package access
     * @param domain the export domain
     * @param packages a map of package specifications
     */
    private ExportSpecification(
        Scope scope, String owner,
        String source, Set<String> consumers,
        ExportDomain domain,
        Map<PackageName, PackageExportSpecification> packages,        
        CompatibilityAccess defaultPackageAccess,
        ExportSpecification left, ExportSpecification right) {
        
        if (consumers == null) {
            consumers = Collections.emptySet();
        }
        if (packages == null) {
            throw new NullPointerException("packages == null");
        }
        // An empty package map must be the shared immutable map from Collections.emptyMap()
        // (simple class name "EmptyMap"), so any other empty map is rejected here. merge() swaps
        // an empty union for that map before it calls this constructor.
        if (packages.isEmpty() && !"EmptyMap".equals(packages.getClass().getSimpleName())) {
            throw new IllegalStateException("live empty map");
        }
        // A merged specification passes both of its inputs, and any other specification passes
        // neither. Only the merged case fills the specifications set.
        if ((left == null) != (right == null)) {
            throw new IllegalStateException("left and right must both be null or not null");
        }
               
        this.scope = scope;
        this.owner = owner;
        this.source = source;
        this.consumers = consumers;
        // A null domain is replaced by a fresh ExportDomain, so getDomain() never returns null.
        this.domain = domain != null ? domain : new ExportDomain();
        this.packages = packages;
        
        // Only the shared PackageExportSpecification constants are stored here. equals() relies on
        // this because it compares defaultPackageAccess by identity.
        if (defaultPackageAccess == CompatibilityAccess.EXPORTED) {
            this.defaultPackageAccess = PackageExportSpecification.EXPORTED_MEMBERS_EXPORTED;
        } else if (defaultPackageAccess == CompatibilityAccess.RESTRICTED) {
            this.defaultPackageAccess = PackageExportSpecification.RESTRICTED_MEMBERS_RESTRICTED;
        } else if (defaultPackageAccess == CompatibilityAccess.CONCEALED) {
            this.defaultPackageAccess = PackageExportSpecification.CONCEALED_MEMBERS_CONCEALED;
        } else if (defaultPackageAccess != null) {
            throw new IllegalStateException("unexpected defaultPackageAccess value " + defaultPackageAccess);
        } else if (owner != null) {
            throw new IllegalStateException("null default access with unofficial owner");
        } else if (!packages.isEmpty()) {
            throw new IllegalStateException("null default access with non-empty packages");
        } else {
            this.defaultPackageAccess = PackageExportSpecification.NULL_MEMBERS_NULL;
        }
        // The leaf specifications of both inputs are collected, left's first. A non-merged input
        // contributes itself through getSpecifications(), so nested merges flatten into one set
        // and a repeated leaf is kept once.
        if (left != null) {
            this.specifications = new LinkedHashSet<>(left.getSpecifications());
            this.specifications.addAll(right.getSpecifications());
        } else {
            this.specifications = Collections.emptySet();
        }
        // The lookup cache starts as the immutable empty map, and getPackage() replaces it as it
        // grows.
        this.resolvedPackages = Collections.emptyMap();
    }
    
    /**
     * Merges <code>left</code> and <code>right</code> into a single export specification, according
     * to the following rules:
     * <ul>
     * <li> if <code>left</code> and <code>right</code> are equal, merges the set of consumers 
     *      (with a warning)
     * <li> otherwise, if <code>left</code> and <code>right</code> have official owners and the 
     *      owners are not equal, prefer <code>left</code> (with error) 
     *  <li> otherwise, the package access is the more exported of <code>left</code> and <code>right</code>
     *      <ul>
     *      <li> if <code>left</code> and <code>right</code> have official owners, prefer the official
     *           owner of their more-exported package access
     *      <li> otherwise, merge their packages according to their package access
     *      </ul>
     *  <li> merge their domains (taking a union of subdomains and concatenating original 
     *      names with a warning)
     * </ul>
     * Important note: merging a controlling export specification with a non-controlling export
     * specification is only useful when the controlling package specification lacks provides for 
     * or accounts for all of the packages in the non-controlling specification and expects them 
     * to be concealed.
     */
    public static Merge<ExportSpecification> merge(Scope scope, final ExportSpecification left, final ExportSpecification right) {
        // The Merge holds the result together with any warnings and errors, and the partial merges
        // are attached to it.
        Merge<ExportSpecification> merge = new Merge<>(left, right, "specification");
        if (left != null && right != null) {
            
            // The same instance on both sides needs no merging, and no messages are recorded.
            if (merge.completeIfIdentical()) {
                /*
                 * Memory identical and immediate return
                 */
            } else {
                String thisSource = left.getSource();
                String thatSource = right.getSource();
                Merge<String> mergedSource = new Merge<>(thisSource, thatSource, "source");
                // Differing sources are split on ';' and rejoined in first-seen order without
                // duplicates. For example, "a;b" and "b;c" give "a;b;c". A null source contributes
                // nothing.
                if (!mergedSource.completeIfEqual()) {
                    Set<String> sources = new LinkedHashSet<>();
                    if (thisSource != null) {
                        sources.addAll(Arrays.asList(thisSource.split(";")));
                    }
                    if (thatSource != null) {
                        sources.addAll(Arrays.asList(thatSource.split(";")));
                    }
                    mergedSource.complete(sources.stream().collect(Collectors.joining(";")));
                }
                Set<String> thisConsumers = left.getConsumers();
                Set<String> thatConsumers = right.getConsumers();
                Merge<Set<String>> mergedConsumers = new Merge<>(thisConsumers, thatConsumers, "consumers");
                // Differing consumer sets are joined into a union, left's entries first, and a
                // warning is recorded.
                if (!mergedConsumers.completeIfEqual()) {
                    Set<String> set = new LinkedHashSet<>(thisConsumers);
                    set.addAll(thatConsumers);
                    mergedConsumers.completeWarning(set);
                }
                ExportDomain thisDomain = left.getDomain();
                ExportDomain thatDomain = right.getDomain();
                Merge<ExportDomain> mergedDomain = new Merge<>(thisDomain, thatDomain, "domain");
                // Differing domains are combined with ExportDomain.union and a warning is
                // recorded.
                if (!mergedDomain.completeIfEqual()) {
                    mergedDomain.completeWarning(ExportDomain.union(thisDomain, thatDomain));
                }
                PackageExportSpecification thisDefaultPackageAccess = left.defaultPackageAccess;
                PackageExportSpecification thatDefaultPackageAccess = right.defaultPackageAccess;
                CompatibilityAccess thisAccess = thisDefaultPackageAccess.getDefaultMemberAccess();
                CompatibilityAccess thatAccess = thatDefaultPackageAccess.getDefaultMemberAccess();

                String thisOwner = left.getOwner();
                String thatOwner = right.getOwner();
                Merge<String> mergedOwner = new Merge<>(thisOwner, thatOwner, "owner");
                // When exactly one owner is null, the null-owner side decides. If its access is
                // exported, the result has no owner. If its access is concealed or null, the other
                // owner is taken silently. For any other access, the other owner is taken with a
                // warning. Two different non-null owners keep left's owner and record an error.
                if (!mergedOwner.completeIfEqual()) {
                    if (thisOwner == null) {
                        if (CompatibilityAccess.isExported(thisAccess)) {
                            mergedOwner.complete(null);
                        } else if (CompatibilityAccess.isConcealedOrNull(thisAccess)) {
                            mergedOwner.complete(thatOwner);
                        } else {
                            mergedOwner.completeWarning(thatOwner);
                        }
                    } else if (thatOwner == null) {
                        if (CompatibilityAccess.isExported(thatAccess)) {
                            mergedOwner.complete(null);
                        } else if (CompatibilityAccess.isConcealedOrNull(thatAccess)) {
                            mergedOwner.complete(thisOwner);
                        } else {
                            mergedOwner.completeWarning(thisOwner);
                        }
                    } else {
                        mergedOwner.completeError(thisOwner);
                    }
                }

                Merge<PackageExportSpecification> mergedDefaultPackageAccess = new Merge<>(thisDefaultPackageAccess, thatDefaultPackageAccess, "defaultPackageAccess");
                PackageExportSpecification adjustedAccess = null;
                // Differing default accesses keep the more exported one, with a warning. A tie
                // under isMoreExported picks right. adjustedAccess is non-null only in this case.
                if (!mergedDefaultPackageAccess.completeIfEqual()) {
                    mergedDefaultPackageAccess.completeWarning(
                        CompatibilityAccess.isMoreExported(thisAccess, thatAccess)
                            ? thisDefaultPackageAccess : thatDefaultPackageAccess);
                    adjustedAccess = mergedDefaultPackageAccess.getValue();
                }
                Map<PackageName, PackageExportSpecification> thisPackages = left.packages;
                Map<PackageName, PackageExportSpecification> thatPackages = right.packages;
                Merge<Map<PackageName, PackageExportSpecification>> mergedPackages = new Merge<>(thisPackages, thatPackages, "packages");
                if (!mergedPackages.completeIfEqual()) {
                    // These four cases need no union. An empty, exported side already covers every
                    // package, so its empty map wins. An empty side that is concealed or null adds
                    // no access, so the other side's map is used.
                    if (thisPackages.isEmpty() && CompatibilityAccess.isExported(thisAccess)) {
                        /*
                         * left is a controlling specification that dominates all packages unmentioned
                         */
                        mergedPackages.complete(thisPackages);                        
                    } else if (thatPackages.isEmpty() && CompatibilityAccess.isExported(thatAccess)) {
                        /*
                         * right is a controlling specification that dominates all packages unmentioned
                         */
                        mergedPackages.complete(thatPackages);                        
                    } else if (thisPackages.isEmpty() && CompatibilityAccess.isConcealedOrNull(thisAccess)) {
                        /*
                         * left is a non-controlling specification that provides no additional access
                         */
                        mergedPackages.complete(thatPackages);
                    } else if (thatPackages.isEmpty() && CompatibilityAccess.isConcealedOrNull(thatAccess)) {
                        /*
                         * right is a non-controlling specification that provides no additional access
                         */
                        mergedPackages.complete(thisPackages);
                    } else {
                        // After the default access has been raised, packages named only on the
                        // less exported side are merged against the new default. A result
                        // identical to the default adds nothing, so that entry is removed.
                        if (adjustedAccess != null) {
                            Map<PackageName, PackageExportSpecification> lessExportedPackages;
                            Map<PackageName, PackageExportSpecification> moreExportedPackages;
                            if (adjustedAccess == thisDefaultPackageAccess) {
                                // The map is copied before entries are changed or removed, so the
                                // inputs' own package maps stay unchanged.
                                thatPackages = lessExportedPackages = new LinkedHashMap<>(thatPackages);
                                moreExportedPackages = thisPackages;
                            } else {
                                thisPackages = lessExportedPackages = new LinkedHashMap<>(thisPackages);
                                moreExportedPackages = thatPackages;
                            }
                            Iterator<Entry<PackageName, PackageExportSpecification>> i = lessExportedPackages.entrySet().iterator();
                            while (i.hasNext()) {
                                Entry<PackageName, PackageExportSpecification> entry = i.next();
                                // Packages also named on the more exported side are reconciled
                                // later, in the union loop.
                                if (moreExportedPackages.containsKey(entry.getKey())) {
                                    continue;
                                }
                                Merge<PackageExportSpecification> mergedPackage = entry.getValue().merge(adjustedAccess);
                                if (adjustedAccess == mergedPackage.getValue()) {
                                    i.remove();
                                } else {
                                    entry.setValue(mergedPackage.getValue());
                                    mergedPackages.addMerge(mergedPackage);
                                }
                            }
                        }
                        // The union keeps left's packages first. A package named on both sides is
                        // merged, and that merge is recorded on mergedPackages.
                        Map<PackageName, PackageExportSpecification> union = new LinkedHashMap<>(thisPackages);                
                        for (Entry<PackageName, PackageExportSpecification> entry : thatPackages.entrySet()) {
                            PackageName packageName = entry.getKey();
                            PackageExportSpecification thatPackage = entry.getValue();
                            PackageExportSpecification thisPackage = union.putIfAbsent(packageName, thatPackage);
                            if (thisPackage != null) {
                                Merge<PackageExportSpecification> mergedPackage = thisPackage.merge(thatPackage);
                                union.put(packageName, mergedPackage.getValue());
                                mergedPackages.addMerge(mergedPackage);
                            }
                        }
                        // This restores the constructor's rule that an empty package map is
                        // Collections.emptyMap().
                        if (union.isEmpty()) {
                            union = Collections.emptyMap();
                        }
                        mergedPackages.complete(union);
                    }
                }
                merge.addMerge(mergedPackages);
                // The default access is handed back as a CompatibilityAccess, and the constructor
                // maps it to the matching shared constant again.
                merge.complete(new ExportSpecification(
                    new SpecificationScope(scope, "merge"),
                    mergedOwner.getValue(),
                    mergedSource.getValue(),
                    mergedConsumers.getValue(),
                    mergedDomain.getValue(),
                    mergedPackages.getValue(),
                    mergedDefaultPackageAccess.getValue().getDefaultMemberAccess(),
                    left, right));
            }
        } else if (!merge.completeIfEqual()) {
            // When exactly one side is null, the other side is the result, unchanged.
            if (left == null) {
                merge.complete(right);
            } else {
                merge.complete(left);
            }
        }
        return merge;
    }
    
    /**
     * Determines if the export specification is controlling, i.e. that lacking a 
     * package specification implies concealment. Uncontrolling export specifications
     * often lead only to warnings, errors may require package names to be explicitly
     * named in the specification.
     */
    public boolean isControlling() {
        // A specification is controlling when its default member access is non-null.
        return this.defaultPackageAccess.getDefaultMemberAccess() != null;
    }

    /**
     * Returns the specification's scope.
     */
    public Scope getScope() {
        return this.scope;
    }
    
    /**
     * Returns the specification's owner.
     */
    public String getOwner() {
        return this.owner;
    }
    
    /**
     * Returns the specification's official source.
     */
    public String getSource() {
        return this.source;
    }
    
    /**
     * Returns the specification's set of consumers.
     */
    public Set<String> getConsumers() {
        return this.consumers;
    }
    
    /**
     * Returns the specification's export domain.
     */
    public ExportDomain getDomain() {
        return this.domain;
    }
        
    /**
     * Gets the export specification associated with the given package name.  The heart
     * of the export specification mechanism.
     * <p>
     * As implied by the javadoc for {@link #ExportSpecification}, packages may be 
     * named or unnamed within the <tt>lib-exports.xml</tt> trusted entry.  This
     * method answers the question, "what is the member access permitted for a given
     * package?", by reconciling exactly which members should be permitted.  If the
     * package name was explicitly named in the export specification, that declared
     * entry is returned.  However, a case that is commonly called the "unnamed package" 
     * case happens when the package names is <b><i>not</i></b> mentioned.  In this case,
     * the class uses the {@link ExportDomain} and "default package access", which was 
     * specified when the object was constructed, to generate a {@link PackageExportSpecification}
     * that resolves what packages are, &quot;by default&quot;, allowed and excluded.
     * <p>
     * The following code demonstrates the order of priority for resolving whether
     * a given package name is allowed:
     * <pre>
     *  public PackageExportSpecification getPackage(PackageName name) {
     *      // if a package specification exists for the given package name,
     *      // return it:
     *
     *      if (packages.containsKey(name)) {
     *          return packages.get(name);
     *      }
     *      // if the name of the package is dominated by the export domain,
     *      // then assign it the default package access specified at construction
     *      // time
     *      if (domain.dominates(name)) {
     *          return defaultPackageAccess;
     *      }
     * 
     *      // default case:
     *      return NULL_MEMBERS_NULL;
     *  }
     * </pre>
     * Furthermore, the results of that algorithm are cached for performance.
     */
    public PackageExportSpecification getPackage(PackageName name) {
        // Packages named explicitly always win and are never put in the lookup cache.
        PackageExportSpecification specification = this.packages.get(name);
        if (specification != null) {
            return specification;
        } else { 
            // The cache grows in stages, from the empty map to a singletonMap to a HashMap, so a
            // specification asked about one package needs no HashMap. Both the empty map and the
            // singleton map are immutable, which is why they are replaced rather than updated.
            switch (this.resolvedPackages.size()) {
                case 0:
                    specification = domain.dominates(name) 
                        ? defaultPackageAccess 
                        : PackageExportSpecification.NULL_MEMBERS_NULL;
                    this.resolvedPackages = Collections.singletonMap(name, specification);
                    break;
                case 1:
                    specification = this.resolvedPackages.get(name);
                    if (specification != null) {
                        return specification;
                    }
                    // The singleton map is copied into a HashMap before the second name is added.
                    this.resolvedPackages = new HashMap<>(resolvedPackages);
                    specification = domain.dominates(name) 
                        ? defaultPackageAccess 
                        : PackageExportSpecification.NULL_MEMBERS_NULL;
                    this.resolvedPackages.put(name, specification);
                    break;
                default:
                    specification = this.resolvedPackages.computeIfAbsent(
                        name, v->{                            
                            return domain.dominates(name) 
                                    ? defaultPackageAccess 
                                    : PackageExportSpecification.NULL_MEMBERS_NULL;
                        });
            }
        }
        return specification;
    }
    
    /**
     * Returns the specifications that were merged to create this specification.
     */
    public Set<ExportSpecification> getSpecifications() {
        // A specification that was not built by merge() reports itself as its only leaf.
        return this.specifications.isEmpty() 
            ? Collections.singleton(this)
            : specifications;
    }
    
    /**
     * Returns the default member access for the package or null if the
     * package isn't dominated by the domain and no package specification is present.
     */
    public CompatibilityAccess getMemberAccess(PackageName name) {
        // A package with no type entries reports its default member access. Otherwise it reports
        // the most exported type access, stopping at the first exported type. The result is null
        // when no type entry is found.
        PackageExportSpecification packageSpec = getPackage(name);
        if (packageSpec.getTypeNames().isEmpty()) {
            return packageSpec.getDefaultMemberAccess();
        } else {
            CompatibilityAccess access = null;
            for (TypeName typeName : packageSpec.getTypeNames()) {
                TypeExportSpecification type = packageSpec.getType(typeName);
                if (type != null) {
                    if (CompatibilityAccess.isMoreExported(type.getAccess(), access)) {
                        access = type.getAccess();
                        if (access.isExported()) {
                            break;
                        }
                    }
                }
            }
        
            return access;
        }
    }
    
    /**
     * Returns the package names administered by the export specification. In combination with
     * {@link #getPackage(PackageName)}, the caller can determine if a package has a member
     * or type specification.
     */
    public Set<PackageName> getPackageNames() {
        // Only explicitly named packages are included; names resolved through the domain are not.
        return this.packages.keySet();
    }

    @Override
    public boolean equals(Object object) {
        // Equality ignores scope, source, consumers and the merged leaves. defaultPackageAccess is
        // compared by identity, which holds because only shared constants are stored.
        if (!(object instanceof ExportSpecification)) {
            return false;
        } else {
            ExportSpecification that = (ExportSpecification)object;
            
            if (!Objects.equals(this.owner, that.owner)) {
                return false;
            }
            if (!this.domain.equals(that.domain)) {
                return false;
            }
            if (this.defaultPackageAccess != that.defaultPackageAccess) {
                return false;
            }
            if (!this.packages.equals(that.packages)) {
                return false;
            }
            return true;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.scope);
        // The output is the scope followed by the number of named packages, e.g. "<scope>#3".
        builder.append('#').append(this.packages.size());
        return builder.toString();
    }

}
