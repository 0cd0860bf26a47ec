/*
 * Describes what a package exposes: explicit access for individual types and resources, the names
 * of types that are interfaces, and a default for anything without its own entry. Lookups fall
 * back to that default through getOrDefault. merge combines two specifications into a Merge tree
 * with one child each for the default, the types, the interfaces and the resources. The default is
 * merged first because the winning default decides how entries listed only on the other side are
 * raised. The merged type names then limit which interfaces survive.
 */
package oracle.javatools.exports.specification;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.name.TypeName;

/**
 * Compatibility access for package elements. Each type in the package has a corresponding
 * {@link TypeExportSpecification}.
 */
public class PackageExportSpecification {
  /**
   * Package exported members exported.
   */
  public static final PackageExportSpecification EXPORTED_MEMBERS_EXPORTED = new PackageExportSpecification(CompatibilityAccess.EXPORTED, null, null, null);

  /**
   * Package restricted members restricted.
   */
  public static final PackageExportSpecification RESTRICTED_MEMBERS_RESTRICTED = new PackageExportSpecification(CompatibilityAccess.RESTRICTED, null, null, null);

  /**
   * Package concealed members concealed.
   */
  public static final PackageExportSpecification CONCEALED_MEMBERS_CONCEALED = new PackageExportSpecification(CompatibilityAccess.CONCEALED, null, null, null);

  /**
   * Package uncontrolled.
   */
  public static final PackageExportSpecification NULL_MEMBERS_NULL = new PackageExportSpecification(null, null, null, null);


  /**
   * Per-type settings; a type without an entry gets defaultMemberAccess.
   */
  private final Map<TypeName, TypeExportSpecification> types;

  /**
   * Names of types that are interfaces; takes no part in equals or hashCode.
   */
  private final Set<TypeName> interfaces;

  /**
   * Access per resource name; an unlisted resource gets the default's access.
   */
  private final Map<String, CompatibilityAccess> resources;

  /**
   * Always one of the four shared DEFAULT_ constants picked by the constructor, so identity
   * comparisons against it in merge are meaningful.
   */
  private final TypeExportSpecification defaultMemberAccess;

  /**
   * Null collections become immutable empty ones, so the fields are never null; non-null
   * collections are kept as passed, not copied. Any access other than the four handled values
   * throws.
   */
  public PackageExportSpecification(CompatibilityAccess defaultMemberAccess, Map<TypeName, TypeExportSpecification> types, Set<TypeName> interfaces, Map<String, CompatibilityAccess> resources) {
    if ( types == null ) types = Collections.emptyMap();
    if ( interfaces == null ) interfaces = Collections.emptySet();
    if ( resources == null ) resources = Collections.emptyMap();
    this.types = types;
    this.interfaces = interfaces;
    this.resources = resources;
    if ( defaultMemberAccess == null ) this.defaultMemberAccess = TypeExportSpecification.DEFAULT_NULL;
    else if ( defaultMemberAccess == CompatibilityAccess.CONCEALED ) this.defaultMemberAccess = TypeExportSpecification.DEFAULT_CONCEALED;
    else if ( defaultMemberAccess == CompatibilityAccess.RESTRICTED ) this.defaultMemberAccess = TypeExportSpecification.DEFAULT_RESTRICTED;
    else if ( defaultMemberAccess == CompatibilityAccess.EXPORTED ) this.defaultMemberAccess = TypeExportSpecification.DEFAULT_EXPORTED;
    else throw new IllegalArgumentException("defaultMemberAccess == " + defaultMemberAccess);
  }

  /**
   * Both sides pass the same checks: a concealed default with no listed types or resources is
   * rejected with IllegalStateException.
   */
  public Merge<PackageExportSpecification> merge(PackageExportSpecification that) {
    if ( this.defaultMemberAccess == null ) throw new IllegalStateException("merging uncontrolled package: " + this);
    if ( this.defaultMemberAccess.getAccess().isConcealed() && this.types.isEmpty() && this.resources.isEmpty() ) {
      throw new IllegalStateException("merging concealed package: " + this);
    }
    if ( that.defaultMemberAccess == null ) throw new IllegalStateException("merging uncontrolled package: " + that);
    if ( that.defaultMemberAccess.getAccess().isConcealed() && that.types.isEmpty() && that.resources.isEmpty() ) {
      throw new IllegalStateException("merging concealed package: " + that);
    }

    Merge<PackageExportSpecification> merge = new Merge<>(this, that, "package export specification");
    // Equal specifications return here with this as the value at NOTE. Because equals ignores
    // interfaces, differing interface sets are not combined in that case.
    if ( merge.completeIfEqual() ) return merge;
    TypeExportSpecification thisDefaultMemberAccess = this.defaultMemberAccess;
    TypeExportSpecification thatDefaultMemberAccess = that.defaultMemberAccess;
    CompatibilityAccess thisAccess = thisDefaultMemberAccess.getDefaultMemberAccess();
    CompatibilityAccess thatAccess = thatDefaultMemberAccess.getDefaultMemberAccess();
    Merge<TypeExportSpecification> mergedDefaultMemberAccess = new Merge<>(thisDefaultMemberAccess, thatDefaultMemberAccess, "defaultMemberAccess");
    TypeExportSpecification adjustedAccess = null;
    // Differing defaults resolve to the more exported one with a warning. adjustedAccess stays
    // null when they match; otherwise it holds the winner, which later raises entries listed only
    // on the losing side.
    if ( ! mergedDefaultMemberAccess.completeIfEqual() ) {
      mergedDefaultMemberAccess.completeWarning(CompatibilityAccess.isMoreExported(thisAccess, thatAccess) ? thisDefaultMemberAccess : thatDefaultMemberAccess);
      adjustedAccess = mergedDefaultMemberAccess.getValue();
    }
    merge.addMerge(mergedDefaultMemberAccess);
    Map<TypeName, TypeExportSpecification> thisTypes = this.types;
    Map<TypeName, TypeExportSpecification> thatTypes = that.types;
    Merge<Map<TypeName, TypeExportSpecification>> mergedTypes = new Merge<>(thisTypes, thatTypes, "types");
    if ( ! mergedTypes.completeIfEqual() ) {
      // An empty map under an exported default wins outright. An empty map under a concealed or
      // null default contributes nothing, so the other side is taken. Both exported checks run
      // before either concealed check, and all four branches complete at NOTE.
      if ( thisTypes.isEmpty() && CompatibilityAccess.isExported(thisAccess) ) {
        mergedTypes.complete(thisTypes);
      }
      else if ( thatTypes.isEmpty() && CompatibilityAccess.isExported(thatAccess) ) {
        mergedTypes.complete(thatTypes);
      }
      else if ( thisTypes.isEmpty() && CompatibilityAccess.isConcealedOrNull(thisAccess) ) {
        mergedTypes.complete(thatTypes);
      }
      else if ( thatTypes.isEmpty() && CompatibilityAccess.isConcealedOrNull(thatAccess) ) {
        mergedTypes.complete(thisTypes);
      }
      else {
        // A type listed only on the less exported side sat under a lower default, so it is merged
        // with the winning default. If the result is that default object itself, the entry is
        // dropped as redundant; otherwise it is replaced and its merge recorded. That side is
        // copied first, so the input map is never modified.
        if ( adjustedAccess != null ) {
          Map<TypeName, TypeExportSpecification> lessExportedTypes;
          Map<TypeName, TypeExportSpecification> moreExportedTypes;
          if (adjustedAccess == thisDefaultMemberAccess) {
            thatTypes = lessExportedTypes = new LinkedHashMap<>(thatTypes);
            moreExportedTypes = thisTypes;
          } else {
            thisTypes = lessExportedTypes = new LinkedHashMap<>(thisTypes);
            moreExportedTypes = thatTypes;
          }
          for ( Iterator<Map.Entry<TypeName, TypeExportSpecification>> i = lessExportedTypes.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<TypeName, TypeExportSpecification> entry = i.next();
            if ( moreExportedTypes.containsKey(entry.getKey()) ) continue;
            Merge<TypeExportSpecification> typeMerge = entry.getValue().merge(adjustedAccess);
            if ( adjustedAccess == typeMerge.getValue() ) {
              i.remove();
            }
            else {
              entry.setValue(typeMerge.getValue());
              mergedTypes.addMerge(typeMerge);
            }
          }
        }
        // The union keeps this side's order, then appends names new from that side. A name on both
        // sides is replaced by the merge of the two entries, which is recorded as a child.
        Map<TypeName, TypeExportSpecification> union = new LinkedHashMap<>(thisTypes);
        for ( Map.Entry<TypeName, TypeExportSpecification> entry : thatTypes.entrySet() ) {
          TypeName typeName = entry.getKey();
          TypeExportSpecification thatType = entry.getValue();
          TypeExportSpecification thisType = union.putIfAbsent(typeName, thatType);
          if ( thisType != null ) {
            Merge<TypeExportSpecification> mergedType = thisType.merge(thatType);
            union.put(typeName, mergedType.getValue());
            mergedTypes.addMerge(mergedType);
          }
        }
        // An empty result uses the shared empty map, as the constructor does for null.
        if ( union.isEmpty() ) union = Collections.emptyMap();
        mergedTypes.complete(union);
      }
    }
    merge.addMerge(mergedTypes);

    Set<TypeName> thisInterfaces = this.interfaces;
    Set<TypeName> thatInterfaces = that.interfaces;
    Merge<Set<TypeName>> mergedInterfaces = new Merge<>(thisInterfaces, thatInterfaces, "interfaces");
    // The union of both interface sets, sorted and restricted to the merged type names. Any
    // difference between the inputs, or any name removed here, gives a warning.
    Set<TypeName> set = new TreeSet<>(thisInterfaces);
    set.addAll(thatInterfaces);
    set.retainAll(mergedTypes.getValue().keySet());
    // Only identical inputs that lose nothing complete at NOTE. For example, this {A, B} and that
    // {B} with merged types {A, B} give {A, B} with a warning because the inputs differ. An
    // exported default with no listed types leaves no keys, so every interface is dropped then.
    if ( thisInterfaces.equals(thatInterfaces) && thisInterfaces.equals(set) ) {
      mergedInterfaces.complete(thisInterfaces);
    }
    else {
      mergedInterfaces.completeWarning(set);
    }
    merge.addMerge(mergedInterfaces);

    Map<String, CompatibilityAccess> thisResources = this.resources;
    Map<String, CompatibilityAccess> thatResources = that.resources;
    Merge<Map<String, CompatibilityAccess>> mergedResources = new Merge<>(thisResources, thatResources, "resources");
    // Resources follow the same rules as types. Each one is a plain access value, though, so
    // conflicts are settled inline by mostExported with a warning instead of by a nested
    // specification merge.
    if ( ! mergedResources.completeIfEqual() ) {
      if ( thisResources.isEmpty() && CompatibilityAccess.isExported(thisAccess) ) {
        mergedResources.complete(thisResources);
      }
      else if ( thatResources.isEmpty() && CompatibilityAccess.isExported(thatAccess) ) {
        mergedResources.complete(thatResources);
      }
      else if ( thisResources.isEmpty() && CompatibilityAccess.isConcealedOrNull(thisAccess) ) {
        mergedResources.complete(thatResources);
      }
      else if ( thatResources.isEmpty() && CompatibilityAccess.isConcealedOrNull(thatAccess) ) {
        mergedResources.complete(thisResources);
      }
      else {
        if ( adjustedAccess != null ) {
          Map<String, CompatibilityAccess> lessExportedResources;
          Map<String, CompatibilityAccess> moreExportedResources;
          if (adjustedAccess == thisDefaultMemberAccess) {
            thatResources = lessExportedResources = new LinkedHashMap<>(thatResources);
            moreExportedResources = thisResources;
          } else {
            thisResources = lessExportedResources = new LinkedHashMap<>(thisResources);
            moreExportedResources = thatResources;
          }
          for ( Iterator<Map.Entry<String, CompatibilityAccess>> i = lessExportedResources.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, CompatibilityAccess> entry = i.next();
            if ( moreExportedResources.containsKey(entry.getKey()) ) continue;
            Merge<CompatibilityAccess> mergedResource = new Merge<>(entry.getValue(), adjustedAccess.getAccess(), "resource");
            if ( ! mergedResource.completeIfEqual() ) {
              mergedResource.completeWarning(CompatibilityAccess.mostExported(entry.getValue(), adjustedAccess.getAccess()));
            }
            // A resource raised to exactly the default's access is dropped, since getResource
            // returns that access for unlisted names anyway.
            if ( adjustedAccess.getAccess() == mergedResource.getValue() ) {
              i.remove();
            }
            else {
              entry.setValue(mergedResource.getValue());
              mergedResources.addMerge(mergedResource);
            }
          }
        }
        Map<String, CompatibilityAccess> union = new LinkedHashMap<>(thisResources);
        for ( Map.Entry<String, CompatibilityAccess> entry : thatResources.entrySet() ) {
          String resourceName = entry.getKey();
          CompatibilityAccess thatResource = entry.getValue();
          CompatibilityAccess thisResource = union.putIfAbsent(resourceName, thatResource);
          if ( thisResource != null ) {
            Merge<CompatibilityAccess> mergedResource = new Merge<>(thisResource, thatResource, "resource");
            if ( ! mergedResource.completeIfEqual() ) {
              mergedResource.completeWarning(CompatibilityAccess.mostExported(thisResource, thatResource));
            }
            union.put(resourceName, mergedResource.getValue());
            mergedResources.addMerge(mergedResource);
          }
        }
        if ( union.isEmpty() ) union = Collections.emptyMap();
        mergedResources.complete(union);
      }
    }
    merge.addMerge(mergedResources);

    // The merged default goes back in as an access value, which the constructor maps to the
    // matching DEFAULT_ constant. Completing last lets the package merge fold in the severities of
    // all four children.
    merge.complete(new PackageExportSpecification(mergedDefaultMemberAccess.getValue().getAccess(), mergedTypes.getValue(), mergedInterfaces.getValue(), mergedResources.getValue()));
    return merge;
  }

  /**
   * Returns the explicit entry, or the package default specification.
   */
  public TypeExportSpecification getType(TypeName name) {
    return types.getOrDefault(name, defaultMemberAccess);
  }

  public boolean isInterface(TypeName name) {
    return interfaces.contains(name);
  }

  /**
   * Returns the explicit access, or the default's access.
   */
  public CompatibilityAccess getResource(String name) {
    return resources.getOrDefault(name, defaultMemberAccess.getAccess());
  }

  public Set<TypeName> getTypeNames() {
    return types != null ? types.keySet() : null;
  }

  public Set<String> getResourceNames() {
    return resources.keySet();
  }

  public CompatibilityAccess getDefaultMemberAccess() {
    return defaultMemberAccess.getAccess();
  }

  @Override
  public boolean equals(Object object) {
    if ( ! (object instanceof PackageExportSpecification) ) return false;
    PackageExportSpecification that = (PackageExportSpecification) object;
    if ( ! Objects.equals(this.defaultMemberAccess, that.defaultMemberAccess) ) return false;
    if ( ! this.resources.equals(that.resources) ) return false;
    if ( ! this.types.equals(that.types) ) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as equals, keeping the two consistent.
    int result = types.hashCode();
    result = 31 * result + resources.hashCode();
    result = 31 * result + defaultMemberAccess.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Shows "[*]" for an empty types or resources map, then the default access; interfaces are not
    // shown.
    StringBuilder builder = new StringBuilder();
    builder.append(types.isEmpty() ? "[*]" : types.keySet());
    builder.append(resources.isEmpty() ? "[*]" : resources.keySet());
    builder.append(defaultMemberAccess.getAccess());
    return builder.toString();
  }
}
