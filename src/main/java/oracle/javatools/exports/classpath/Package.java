/*
 * Keeps the types registered in one package and derives the package's export state from them.
 * Types go through addOrGetType into one of two lazily created maps: reference types into
 * declaredTypes, any other type into derivedTypes. Registration and the add/remove member methods
 * keep four counters, which the contains* queries test. inferExportSpecification turns these into
 * a single package constant when access is consistent, and otherwise into a map of per-type
 * specifications. A package made from flags has no model until setModel is called.
 */
package oracle.javatools.exports.classpath;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.common.Iterables;
import oracle.javatools.exports.name.ElementName;
import oracle.javatools.exports.name.PackageName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.exports.specification.PackageExportSpecification;
import oracle.javatools.exports.specification.TypeExportSpecification;

/**
 * Internal representation of a {@code Package}.
 *
 */
public final class Package extends Element {
	private ClassPathModel model;
	private final PackageName name;

	// these are empty if there are no types
	private Map<TypeName, Type> declaredTypes = Collections.emptyMap();
	/**
	 * Holds only types that are not reference types; they are never counted and never reach
	 * resolve or the export specification.
	 */
	private Map<ElementName, Type> derivedTypes = Collections.emptyMap();

	/**
	 * Each counter starts as the number of registered declared types whose matching hasOrContains
	 * test holds, then moves through the add and remove methods; the contains queries only test
	 * for a value above zero.
	 */
	private int exportedMemberCount;
	private int restrictedMemberCount;
	private int concealedMemberCount;
	private int escalatedMemberCount;

	Package(ClassPathModel model, PackageName name, boolean deprecated, CompatibilityAccess defaultMemberAccess,
			final String accessComment) {
		super(true, deprecated, defaultMemberAccess, accessComment);
		this.model = model;
		this.name = name;
	}

	Package(PackageName name, char accessAndFlags) {
		super(accessAndFlags);
		this.model = null;
		this.name = name;
	}

	@Override
	public PackageName getName() {
		return name;
	}

	void setModel(ClassPathModel model) {
		this.model = model;
	}

	/**
	 * Registers a {@code Type} with this package.
	 * 
	 * @param type {@code type to register}
	 * 
	 * @return registered instance of the {@code Type}, which may differ from the
	 *         argument
	 */
	Type addOrGetType(Type type) {
		if (type.isReferenceType()) {
			// The shared empty map cannot be written to, so the first reference type replaces it
			// with a map ordered by unqualified name, and getDeclaredTypes iterates in that order.
			if (declaredTypes.isEmpty()) {
				declaredTypes = new ConcurrentSkipListMap<>(TypeName.UNQUALIFIED_COMPARATOR);
			}
			// A name that is already registered returns the earlier instance and leaves the
			// counters untouched, so each name is counted once; a new type that is both exported
			// and concealed raises both counters.
			Type predecessor = declaredTypes.putIfAbsent(type.getName(), type);
			if (predecessor != null) {
				return predecessor;
			}
			if (type.hasOrContainsExported()) {
				++exportedMemberCount;
			}
			if (type.hasOrContainsRestricted()) {
				++restrictedMemberCount;
			}
			if (type.hasOrContainsConcealed()) {
				++concealedMemberCount;
			}
			if (type.hasOrContainsEscalated()) {
				++escalatedMemberCount;
			}
		} else {
			if (derivedTypes.isEmpty()) {
				derivedTypes = new HashMap<>();
			}
			Type predecessor = derivedTypes.putIfAbsent(type.getName(), type);
			if (predecessor != null) {
				return predecessor;
			}
		}
		return type;
	}

	int addExportedMember() {
		return ++exportedMemberCount;
	}

	int addRestrictedMember() {
		return ++restrictedMemberCount;
	}

	/**
	 * The returned count lets the caller see when it reaches zero, at which point
	 * containsConcealed turns false.
	 */
	int removeConcealedMember() {
		return --concealedMemberCount;
	}

	int addEscalatedMember() {
		return ++escalatedMemberCount;
	}

	int removeEscalatedMember() {
		return --escalatedMemberCount;
	}

	@Override
	public ClassPathModel getModel() {
		return model;
	}

	@Override
	public Element getParent() {
		return null;
	}

	@Override
	public Package getPackage() {
		return this;
	}

	@Override
	public CompatibilityAccess getReferenceAccess() {
		// A package with no ACCESS value of its own reports no reference access, even though
		// getMemberAccess may still give a value.
		return getCompatibilityAccess(ACCESS) != null ? getMemberAccess() : null;
	}

	@Override
	public boolean containsExported() {
		return exportedMemberCount > 0;
	}

	@Override
	public boolean containsRestricted() {
		return restrictedMemberCount > 0;
	}

	@Override
	public boolean containsConcealed() {
		return concealedMemberCount > 0;
	}

	@Override
	public boolean containsEscalated() {
		return escalatedMemberCount > 0;
	}

	@Override
	public void resolve() {
		// Only types that are both exportable and controlled are resolved; all others are skipped.
		for (Type type : declaredTypes.values()) {
			if (type.isExportable() && type.isControlled()) {
				type.resolve();
			}
		}
	}

	public boolean isDefault() {
		return name.isDefault();
	}

	/**
	 * Returns the compatibility access for the type members of class that do not
	 * have specific compatibility access annotations.
	 * 
	 * @return the compatibility access for the type members 
	 */
	public CompatibilityAccess getDefaultMemberAccess() {
		return getCompatibilityAccess(ACCESS);
	}

	public boolean containsControlled() {
		// The escalated counter is left out, so a package with only escalated members does not
		// count as controlled.
		return exportedMemberCount + restrictedMemberCount + concealedMemberCount != 0;
	}

	public Type getType(TypeName name) {
		Type type = declaredTypes.get(name);
		if (type == null) {
			type = derivedTypes.get(name);
		}
		return type;
	}

	/**
	 * Returns the declared types of this {@code Package}.
	 * 
	 * @return the declared types of this {@code Package} 
	 */
	public Collection<Type> getDeclaredTypes() {
		return declaredTypes.values();
	}

	public Iterable<Type> getControlledTypes() {
		return Iterables.filteredIterable(declaredTypes.values(), (Type t) -> t.isControlled());
	}

	public Iterable<Type> getExportableControlledTypes() {
		return Iterables.filteredIterable(declaredTypes.values(), (Type t) -> t.isExportable() && t.isControlled());
	}

	PackageExportSpecification inferExportSpecification(CompatibilityAccess restrictedAs, boolean resolve) {
		CompatibilityAccess access = getMemberAccess(restrictedAs);
		if (access == null) {
			return PackageExportSpecification.NULL_MEMBERS_NULL;
		}

		// When every member agrees, one of three constants is returned; any other access value
		// falls through to the per-type build below.
		if (containsConsistentAccess(restrictedAs)) {
			switch (access) {
				case EXPORTED :
					return PackageExportSpecification.EXPORTED_MEMBERS_EXPORTED;
				case RESTRICTED :
					return PackageExportSpecification.RESTRICTED_MEMBERS_RESTRICTED;
				case CONCEALED :
					return PackageExportSpecification.CONCEALED_MEMBERS_CONCEALED;
			}
		}
		Map<TypeName, TypeExportSpecification> types = new HashMap<>();
		Set<TypeName> interfaces = new HashSet<>();
		for (Type type : declaredTypes.values()) {
			// Types that are concealed or have no access are left out of both the type map and the
			// interface set.
			if (type.isConcealedOrNull(restrictedAs)) {
				continue;
			}
			// declared types cannot result in null specifications
			types.put(type.getName(), type.inferExportSpecification(restrictedAs, resolve));
			if (type.isInterface()) {
				interfaces.add(type.getName());
			}
		}

		// When access is mixed, the package itself is marked concealed and each non-concealed
		// declared type carries its own specification.
		return new PackageExportSpecification(CompatibilityAccess.CONCEALED, types, interfaces, null);
	}
}
