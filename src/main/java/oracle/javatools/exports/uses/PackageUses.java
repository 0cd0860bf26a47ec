package oracle.javatools.exports.uses;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.javatools.exports.classpath.TypeKind;
import oracle.javatools.exports.name.TypeName;

public class PackageUses {

	/**
	 * Creates an instance of PackageUses with specified value for controlled.
	 * 
	 * @param controlled Whether this package is controlled.
	 */
	public PackageUses(boolean controlled) {
		this.controlled = controlled;
	}

	/**
	 * Returns a value indicating whether this package item is controlled.
	 * @return Whether this package item is controlled.
	 */
	public boolean isControlled() {
		return controlled;
	}

	/**
	 * Returns the names of types contained in this package,
	 * or an empty set if no such types.
	 * @return Names of contained types.
	 */
	public Set<TypeName> getTypeNames() {
		// Until the first type is added, this returns the shared empty map's key set, which never
		// sees later additions.
		return types.keySet();
	}

	/**
	 * Returns the type uses descriptor indicated by specified type
	 * name, or null if no such type is contained in the package.
	 * 
	 * @param name Name of type to get.
	 * @return Type uses descriptor for specified type.
	 */
	public TypeUses getTypeUses(TypeName name) {
		return types.get(name);
	}

	/**
	 * Returns the type uses descriptor with indicated name, creating it
	 * with the given kind and modelled status if not yet present.
	 * @param name Name of type represented by uses descriptor.
	 * @param kind Kind of type being represented.
	 * @param modelled Whether type is modelled.
	 * @return Uses descriptor for specified type.
	 */
	TypeUses addType(TypeName name, TypeKind kind, boolean modelled) {
		// The immutable empty map is replaced on the first add; LinkedHashMap keeps insertion
		// order.
		if (types.isEmpty()) types = new LinkedHashMap<>();
		// For a name already present, the existing entry is kept and the given kind and modelled
		// flag are ignored.
		return types.computeIfAbsent(name, k -> new TypeUses(kind, controlled, modelled));
	}

	public int getTotalReferences() {
		int total = 0;
		// The sum is an int, so the package total can exceed a single type's short count.
		for (TypeUses type : types.values()) total += type.getTotalReferences();
		return total;
	}

	private final boolean controlled;
	private Map<TypeName,TypeUses> types = Collections.emptyMap();

}
