/*
 * Tallies uses of one member: its kind, whether it is modelled, an optional migration target, the
 * types it was migrated from, and short reference and workspace counts. It is the member-level
 * counterpart to type tallies under TypeOrMemberUses.
 */
package oracle.javatools.exports.uses;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.javatools.exports.name.ElementKind;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.TypeName;

public class MemberUses implements TypeOrMemberUses {

	MemberUses(ElementKind kind, boolean modelled, MemberName migratedTo) {
		this.kind = kind;
		this.modelled = modelled;
		this.migratedTo = migratedTo;
	}

	/**
	 * Each call counts one workspace; totals are shorts, clamped at 32767.
	 */
	void addReferences(short references) {
		this.references = (short) Math.min(this.references + references, Short.MAX_VALUE);
		this.workspaces++;
	}

	/**
	 * Grows the set by its size: an empty set becomes an immutable singleton, and a singleton is
	 * copied into a HashSet before falling through to add. Larger sets are added to directly, and
	 * duplicates are absorbed by the set.
	 */
	void addMigratedFrom(TypeName type) {
		switch (migratedFrom.size()) {

		case 1:
			migratedFrom = new HashSet<>(migratedFrom);

		default:
			migratedFrom.add(type);
			break;

		case 0:
			migratedFrom = Collections.singleton(type);
			break;
		}
	}
	
	
	public ElementKind getKind() {
		return kind;
	}

	@Override
	public boolean isModelled() {
		return modelled;
	}

	@Override
	public short getReferences() {
		return references;
	}
	@Override
	public short getWorkspaces() {
		return workspaces;
	}
	public MemberName getMigratedTo() {
		return migratedTo;
	}
	public Iterable<TypeName> getMigratedFrom() {
		return migratedFrom;
	}
	@Override
	public String getLabel() {
		return kind.toLowerCase();
	}
	@Override
	public String toString() {
		return String.format("%d reference%s, %d workspace%s", getReferences(), s(getReferences()), getWorkspaces(), s(getWorkspaces()));
	}
	private static String s(int i) {
		return i == 1 ? "" : "s";
	}

	private final ElementKind kind;
	private final boolean modelled;
	private final MemberName migratedTo;
	private short references;
	private short workspaces;
	/**
	 * Starts as the shared empty set, so no set is allocated for members that were never migrated
	 * from any type.
	 */
	private Set<TypeName> migratedFrom = Collections.emptySet();

}
