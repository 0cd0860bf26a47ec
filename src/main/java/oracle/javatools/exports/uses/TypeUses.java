/*
 * Accumulates how often one type is used: direct references, extensions, extensions by concrete
 * types, the number of contributing workspaces, and a per-member usage map. Callers in the same
 * package feed it through addMember and addReferences, and the getters, getTotalReferences and
 * toString report the accumulated totals.
 */
package oracle.javatools.exports.uses;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.javatools.exports.classpath.TypeKind;
import oracle.javatools.exports.name.MemberName;

/**
 * Usage metrics for a type and its members.
 */
public class TypeUses implements TypeOrMemberUses {

    private final TypeKind kind;

    private final boolean controlled;

    private final boolean modelled;

    /** The type's members; lazily allocated. */
    private Map<MemberName, MemberUses> members = Collections.emptyMap();

    /** Direct references to the type. */
    private short references;

    /** Extensions of the type. */
    private short extensions;

    /** Extensions by a concrete type. */
    private short concrete;

    /** The number of workspaces containing references to the type. */
    private short workspaces;

    public TypeUses(TypeKind kind, boolean controlled, boolean modelled) {
        this.kind = kind;
        this.controlled = controlled;
        this.modelled = modelled;
    }

    MemberUses addMember(MemberName member, boolean modelled, MemberName migratedTo) {

        // Collections.emptyMap rejects computeIfAbsent, so the first member replaces it with a
        // LinkedHashMap, which also keeps members in first-seen order.
        if (members.isEmpty()) {
            members = new LinkedHashMap<>();
        }

        // A repeated member returns the existing entry unchanged, so the modelled flag and
        // migration target passed on later calls are ignored.
        return members.computeIfAbsent(member, name -> new MemberUses(member.getKind(), modelled, migratedTo));
    }

    /**
     * Each call also counts one workspace, so a workspace's totals for this type must arrive in a
     * single call. A total above 32767 is clamped to 32767.
     */
    void addReferences(short directly, short extensions, short concrete) {
        // The short sum widens to int before clamping, so 32000 + 1000 gives 33000, which is
        // capped to 32767 before the cast back to short.
        this.references = (short) Math.min(this.references + directly, Short.MAX_VALUE);
        this.extensions = (short) Math.min(this.extensions + extensions, Short.MAX_VALUE);
        this.concrete = (short) Math.min(this.concrete + concrete, Short.MAX_VALUE);
        this.workspaces++;
    }

    public TypeKind getKind() {
        return kind;
    }

    public boolean isControlled() {
        return controlled;
    }

    @Override
    public boolean isModelled() {
        return modelled;
    }

    @Override
    public String getLabel() {
        return getKind().toLowerCase();
    }

    @Override
    public short getReferences() {
        return references;
    }

    public short getExtensions() {
        return extensions;
    }

    public short getConcrete() {
        return concrete;
    }

    @Override
    public short getWorkspaces() {
        return workspaces;
    }

    public Set<MemberName> getMemberNames() {
        return members.keySet();
    }

    public MemberUses getMemberUses(MemberName member) {
        return members.get(member);
    }

    public int getTotalReferences() {

        // The sum is kept in an int so the type's and members' short counts cannot wrap;
        // extensions and concrete extensions are not included.
        int total = references;
        for (MemberUses member : members.values()) {
            total += member.getReferences();
        }

        return total;
    }

    @Override
    public String toString() {

        StringBuilder buffer = new StringBuilder();

        buffer.append(references).append(" reference");
        if (references != 1) {
            buffer.append('s');
        }

        buffer.append(", ").append(extensions).append(" extension");
        if (extensions != 1) {
            buffer.append('s');
        }
        // The concrete count is shown only when there are extensions, for example "1 reference, 2
        // extensions (1), 3 workspaces".
        if (extensions > 0) {
            buffer.append(" (").append(concrete).append(')');
        }

        buffer.append(", ").append(workspaces).append(" workspace");
        if (workspaces != 1) {
            buffer.append('s');
        }

        return buffer.toString();
    }
}
