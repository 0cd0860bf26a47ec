package oracle.javatools.exports.specification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.javatools.exports.common.ComparisonIterators;
import oracle.javatools.exports.name.PackageName;

/**
 * A list of subdomains.<p>
 * An export domain excepts a set of packages if those packages do not occur 
 * in the domain or are excepted by exclusion from a subdomain.<p>
 * Set operations (union and intersection) are supported on export domains.<p>
 */
public class ExportDomain {
    /** A subdomain with exclusions. Note: An exclusion is allowed to be
     * outside the domain. */
    public static final class Subdomain implements Comparable<Subdomain> {
        private final String name;
        private final List<String> exceptions;
        
        public static Subdomain union(Subdomain left, Subdomain right) {
            // Combining is only defined for subdomains of the same name.
            if (!left.name.equals(right.name))
                throw new IllegalArgumentException("names differ");
            List<String> leftExceptions = left.exceptions, rightExceptions = right.exceptions;
            // An empty exception list on either side returns the other operand itself, not a copy.
            if (leftExceptions.isEmpty())
                return right;
            if (rightExceptions.isEmpty())
                return left;
            // Merge both sorted exception lists
            List<String> union = new ArrayList<>();
            // Both inputs are sorted, so this single pass yields a sorted list. EQUAL adds once,
            // so [a.x., a.y.] and [a.y., a.z.] give [a.x., a.y., a.z.].
            ComparisonIterators.ComparisonIterator<String> iterator = ComparisonIterators.iterator(leftExceptions, rightExceptions);
            while (iterator.hasNext()) {
                ComparisonIterators.Comparison comparison = iterator.next();
                switch (comparison) {
                case LESS_THAN:
                    union.add(iterator.left());
                    break;
                case EQUAL:
                    union.add(iterator.left());
                    break;
                case GREATER_THAN:
                    union.add(iterator.right());
                    break;
                }
            }
            return new Subdomain(left.name, union);
        }
        
        public static Subdomain intersection(Subdomain left, Subdomain right) {
            if (!left.name.equals(right.name))
                throw new IllegalArgumentException("names differ");
            List<String> leftExceptions = left.exceptions, rightExceptions = right.exceptions;
            // An empty exception list on either side returns that empty-listed operand.
            if (leftExceptions.isEmpty())
                return left;
            if (rightExceptions.isEmpty())
                return right;
            List<String> intersection = new ArrayList<>();
            ComparisonIterators.ComparisonIterator<String> iterator = ComparisonIterators.iterator(leftExceptions, rightExceptions);
            while (iterator.hasNext()) {
                ComparisonIterators.Comparison comparison = iterator.next();
                // Only exceptions present in both lists survive. [a.x., a.y.] and [a.y., a.z.]
                // give [a.y.].
                if (comparison == ComparisonIterators.Comparison.EQUAL)
                    intersection.add(iterator.left());
            }
            return new Subdomain(left.getName(), intersection);
        }

        /**
         * Create a subdomain.
         *
         * @param name the domain name
         * @param exceptions packages excepted from this domain
         */
        Subdomain(String name, Set<String> exceptions) {
            // Create the subdomain set
            if (!name.endsWith("."))
                throw new IllegalArgumentException("trailing \".\" required");
            this.name = name;
            if (exceptions == null || exceptions.isEmpty())
                this.exceptions = Collections.emptyList();
            else {
                this.exceptions = new ArrayList<>();
                for (String exception : exceptions) {
                    if (!exception.endsWith("."))
                        throw new IllegalArgumentException("trailing \".\" required");
                    this.exceptions.add(exception);
                }
                // Sorting is required by the binary searches in excepts and getException and by
                // the merges in union and intersection.
                Collections.sort(this.exceptions);
            }            
        }
        
        /**
         * Stores the list as given, without copying, sorting or checking the trailing dots, so
         * callers must pass a sorted, dot-terminated list.
         */
        private Subdomain(String name, List<String> exceptions) {
            this.name = name;
            this.exceptions = exceptions;
        }

        /**
         * Get the domain name.
         * @return the domain name
         */
        public String getName() {
            return name;
        }
        
        /**
         * Get a list of excepted packages. Note: exceptions <em>must</em> be 
         * within this domain for more detailed lookup methods to work correctly.
         *
         * @return a list of excepted package names
         */
        
        public List<String> getExceptions() {
            return exceptions;
        }

        /**
         * Test whether the domain excepts the named package.
         * @param packageName the package
         * @return true if the package is excepted
         */
        public boolean excepts(String packageName) {
            if (exceptions.isEmpty())
                return false;
            
            // The trailing dot lets "a.b" match "a.b." exactly and keeps "a.bc." from counting as
            // inside "a.b.".
            if (!packageName.endsWith("."))
                packageName = packageName + ".";
            // Exceptions are sorted, so a miss returns -(insertion point) - 1 and the nearest
            // lower entry sits at -index - 2; index -1 means no lower entry exists. For exceptions
            // ["a.b."], "a.b.c." gives -2, and index 0 holds "a.b.", which is a prefix, so the
            // package is excepted. Only that nearest lower entry is tested.
            int index = Collections.binarySearch(exceptions, packageName);
            return (index >= 0 || 
                    index < -1 && packageName.startsWith(exceptions.get(-index - 2)));
        }

        /**
         * Return the exception associated with a package, if any.
         *
         * @param packageName the package
         * @return the exception package if excepted or null
         */
        public String getException(String packageName) {
            if (exceptions.isEmpty())
                return null;
            
            if (!packageName.endsWith("."))
                packageName = packageName + ".";
            int index = Collections.binarySearch(exceptions, packageName);
            if (index >= 0)
                return exceptions.get(index);
            // The same predecessor rule as excepts, returning the matching exception itself.
            if (index < -1) {
                String predecessor = exceptions.get(-index - 2);
                if (packageName.startsWith(predecessor))
                    return predecessor;
            }
            return null;
        }

        public boolean equals(Object that) {
            if (this == that)
                return true;
            if (!(that instanceof Subdomain))
                return false;
            return (name.equals(((Subdomain) that).name) && 
                    exceptions.equals(((Subdomain) that).exceptions));
        }
        
        public int hashCode() {
            // Uses the same fields as equals, so equal subdomains hash alike.
            return name.hashCode() * 31 + exceptions.hashCode();
        }
        
        public int compareTo(Subdomain that) {
            // Ordering by name first matches the map key order, which the merges in union and
            // intersection depend on.
            int comparison = name.compareTo(that.name);
            if (comparison != 0)
                return comparison;
                // Compare the common prefix
            int size = Math.min(exceptions.size(), that.exceptions.size());
            for (int i = 0; i < size; ++i) {
                comparison = exceptions.get(i).compareTo(that.exceptions.get(i));
                if (comparison != 0)
                    return comparison;
            }
            // Prefer the one with the _FEWEST_ exclusions
            return exceptions.size() - that.exceptions.size();
        }
        
        public String toString() {
            // Trailing dots are dropped for display. Name "a.b." with exceptions ["a.b.c.",
            // "a.b.d."] prints "a.b[a.b.c,a.b.d]".
            if (exceptions.isEmpty())
                return name.substring(0, name.length() - 1);
            
            // This is only a capacity hint for the builder, and the output does not depend on it.
            int length = (name.length() - 1 + exceptions.size() - 1);
            for (String exception : exceptions) {
                length += exception.length() - 1;
            }
            StringBuilder builder = new StringBuilder(length);
            builder.append(name, 0, name.length() - 1);
            builder.append("[");
            String exception = exceptions.get(0);
            builder.append(exception, 0, exception.length() - 1);
            for (int i = 1, count = exceptions.size(); i < count; ++i) {
                exception = exceptions.get(i);
                builder.append(',')
                    .append(exception, 0, exception.length() - 1);
            }
            builder.append("]");
            return builder.toString();
        }
    }
    
    // Comparator for mixed domain, string key matching
    private static final Comparator<Object> DOMAIN_STRING_COMPARATOR = (Object left, Object right) -> {
        String leftName = left instanceof String ? (String) left : ((Subdomain) left).name;
        String rightName = right instanceof String ? (String) right : ((Subdomain) right).name;
        return leftName.compareTo(rightName);
    };
    
    // Subdomain name > Subdomain map
    private Map<String, Subdomain> subdomainMap;
    
    // Sorted, extant list of subdomains
    private List<Subdomain> subdomainList;
    
    // Does the domain include a subdomain under the Java package?
    private boolean includeJava;
    
    /**
     * Create an export domain.
     *
     * @param subdomains the domain names
     */
    public ExportDomain(String... subdomains) {
        // A TreeMap keeps subdomains ordered by name, so freezing yields a sorted list.
        subdomainMap = new TreeMap<>();
        for (String subdomain : subdomains) {
            addSubdomain(subdomain);
        }
    }

    /**
     * Opaque constructor.
     * @param subdomains the subdomain list
     */
    private ExportDomain(List<Subdomain> subdomains) {
        if (this == null)
            throw new NullPointerException("list == null");
        // The result starts frozen: it has no map, so addSubdomain throws. includeJava is set
        // from the subdomain names.
        subdomainMap = null;
        subdomainList = subdomains;
        for (Subdomain subdomain : subdomains) {
            if (subdomain.name.startsWith("java."))
                includeJava = true;
        }
    }
    
    /**
     * Compute the union of two export domains.
     * @param left the left domain
     * @param right the right domain
     * @return the union domain
     */
    public static ExportDomain union(ExportDomain left, ExportDomain right) {
        // A universal domain contains everything, so it absorbs the other operand.
        if (left.isUniversal())
            return left;
        if (right.isUniversal())
            return right;
        
        // Find common subdomains and group unmatched subdomains
        List<Subdomain> list = new ArrayList<>();
        // Subdomains are matched by name through the sorted lists, and same-named pairs are
        // merged.
        ComparisonIterators.ComparisonIterator<Subdomain> iterator = ComparisonIterators.iterator(left.subdomainList, right.subdomainList, DOMAIN_STRING_COMPARATOR);
        while (iterator.hasNext()) {
            ComparisonIterators.Comparison comparison = iterator.next();
            switch (comparison) {
            case LESS_THAN:
                list.add(iterator.left());
                break;
            case EQUAL:
                list.add(Subdomain.union(iterator.left(), iterator.right()));
                break;
            case GREATER_THAN:
                list.add(iterator.right());
                break;
            }
        }
        return new ExportDomain(list);
    }

    /**
     * Compute the intersection of two export domains.
     *
     * @param left the left domain
     * @param right the right domain
     * @return the intersection domain
     */
    public static ExportDomain intersection(ExportDomain left, ExportDomain right) {
        // A universal domain is the identity for intersection, so the other operand is returned.
        if (left.isUniversal())
            return right;
        if (right.isUniversal())
            return left;
        
        // Keep only the common subdomains
        List<Subdomain> list = new ArrayList<>();
        ComparisonIterators.ComparisonIterator<Subdomain> iterator = ComparisonIterators.iterator(left.subdomainList, right.subdomainList, DOMAIN_STRING_COMPARATOR);
        while (iterator.hasNext()) {
            ComparisonIterators.Comparison comparison = iterator.next();
            if (comparison == ComparisonIterators.Comparison.EQUAL)
                list.add(Subdomain.intersection(iterator.left(), iterator.right()));
        }
        return new ExportDomain(list);
    }
    
    /**
     * Add a subdomain.
     * 
     * @param name the subdomain name
     * @return the subdomain
     */
    public Subdomain addSubdomain(String name) {
        return addSubdomain(name, Collections.emptySet());
    }

    /**
     * Add a subdomain with exceptions. If the domain is already defined, the 
     * subdomains are combined.
     *
     * @param name the subdomain name
     * @param exceptions the packages

     * @return the subdomain
     */
    public Subdomain addSubdomain(String name, Set<String> exceptions) {
        // Adding is rejected once any query has frozen the domain.
        if (subdomainList != null)
            throw new IllegalStateException("domain frozen");
        if (name.isEmpty())
            throw new IllegalArgumentException("name empty");
        
        // Only names beginning with "java." set the flag, and it is never cleared.
        if (!includeJava && name.startsWith("java."))
            includeJava = true;
        // Create the subdomain
        return subdomainMap.merge(name, new Subdomain(name, exceptions), (existing, added) -> Subdomain.union(existing, added));
    }

    /**
     * Add a subdomain. If the domain is already defined, the subdomains are
     * combined.
     *
     * @param subdomain the subdomain
     * @return the subdomain
     */
    public Subdomain addSubdomain(Subdomain subdomain) {
        if (subdomainList != null)
            throw new IllegalStateException("domain frozen");
        
            String name = subdomain.getName();
            if (!includeJava && name.startsWith("java."))
                includeJava = true;
            // getExceptions returns a List, so this calls the private list constructor: the list
            // is shared and not checked again.
            return subdomainMap.merge(name, new Subdomain(name, subdomain.getExceptions()), (existing, added) -> Subdomain.union(existing, added));
    }
    
    /**
     * The first call snapshots the TreeMap values, already sorted by name, into the list. Later
     * calls keep that list. Once the map is null, every addSubdomain throws.
     */
    private void freeze() {
        if (subdomainList == null)
            subdomainList = new ArrayList<>(subdomainMap.values());
        subdomainMap = null;
    }
    
    /**
     * Returns true if this domain is universal, i.e. it declares no
     * subdomains.
     * @return true if this domain is universal
     */
    public boolean isUniversal() {
        // Freezes as a side effect, so no subdomain can be added after this call.
        freeze();
        return subdomainList.isEmpty();
    }
    
    /**
     * Returns true if this domain includes Java platform packages. 
     * @return true if the domain includes Java platform packages.
     */
    public boolean isIncludeJava() {
        return includeJava;
    }
    
    /**
     * Test whether this domain dominates a package, i.e. the domain is
     * universal, or the package lies in a subdomain and is not excepted by it.
     *
     * @param packageName the package name
     * @return true if the domain dominates the package
     */
    public boolean dominates(String packageName) {
        if (isUniversal())
            return true;
        // A package outside every subdomain is not dominated.
        Subdomain subdomain = getSubdomain(packageName);
        return (subdomain != null && !subdomain.excepts(packageName));
    }
    
    public boolean dominates(PackageName packageName) {
        if (isUniversal())
            return true;
        // The source name has no trailing dot; both callees add one.
        Subdomain subdomain = getSubdomain(packageName.getSourceName());
        return (subdomain != null && !subdomain.excepts(packageName.getSourceName()));
    }
    
    /**
     * Returns the list of subdomains. 
     * @return a list of the subdomains.
     */
    public List<Subdomain> getSubdomains() {
        freeze();
        return subdomainList;
    }
    
    /**
     * Get the subdomain containing the given package, if any. Note: the 
     * domain might still except the package.
     *
     * @param packageName the package name
     * @return the subdomain
     */
    public Subdomain getSubdomain(String packageName) {
        freeze();
        // A universal domain has no subdomains to return, so null is returned.
        if (subdomainList.isEmpty())
            return null;
        
        if (!packageName.endsWith("."))
            packageName = packageName + ".";
        // Check for an exact match or possible predecessor
        int index = Collections.binarySearch(subdomainList, packageName, DOMAIN_STRING_COMPARATOR);
        if (index >= 0)
            return subdomainList.get(index);
        if (index < -1) {
            Subdomain predecessor = subdomainList.get(-index - 2);
            if (packageName.startsWith(predecessor.name))
                return predecessor;
        }
        return null;
   }

    /**
     * Get the subdomain containing the given package, if any. Note: the
     * domain might still except the package.
     *
     * @param packageName the package name
     * @return the subdomain if any
     */
    public Subdomain getSubdomain(PackageName packageName) {
        freeze();
        if (subdomainList.isEmpty())
            return null;
        
        // The dot is always appended here, unlike the String overload, which adds it only when
        // missing.
        String name = packageName.getSourceName() + ".";
        // Check for an exact match or possible predecessor
        int index = Collections.binarySearch(subdomainList, name, DOMAIN_STRING_COMPARATOR);
        if (index >= 0)
            return subdomainList.get(index);
        if (index < -1) {
            Subdomain predecessor = subdomainList.get(-index - 2);
            if (name.startsWith(predecessor.name))
                return predecessor;
        }
        return null;
    }

    /**
     * Test for equality.
     * @param object the object
     * @return true if the two objects are the same
     */
    public boolean equals(Object object) {
        if (this == object)
            return true;        
        if (!(object instanceof ExportDomain)) 
            return false;
        
        // Compare domains
        freeze();
        ExportDomain that = (ExportDomain) object;
        that.freeze();
        return subdomainList.equals(that.subdomainList);
    }

    public int hashCode() {
        // Uses the same list as equals, so equal domains hash alike.
        freeze();
        return subdomainList.hashCode();
    }

    /**
     * Produce a human-readable form of the domain.
     * @return the domain
     */
    public String toString() {
        StringBuilder builder = new StringBuilder("ExportDomain[");
        // This reads whichever of the map or list is current and does not freeze.
        int subdomainCount = subdomainList != null ? subdomainList.size() : subdomainMap.size();
        if (subdomainCount == 0)
            builder.append("universal");
        else {
            builder.append(subdomainCount);
            builder.append(" subdomain");
            if (subdomainCount != 1)
                builder.append('s');
        }
        return builder.append(']')
                .toString();
    }
}
