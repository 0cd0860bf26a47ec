package oracle.javatools.exports.classpath;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.TypeName;

/**
 * Represents a member of a type within its package within its model. Members may be of kind
 * {@link Kind#METHOD} or {@link Kind#FIELD}.
 */
public abstract class Member<T> extends TypeOrMember {

    /**
     * When compiling a subtype, the access of inherited members may locally be escalated
     * for the purpose of type checking sub-instances.
     */
    public enum Escalation {
        NONE("none"),
        PRIVATE("private"),
        DEFAULT("default"),
        PUBLIC("public");

        private final String lowerCase;

        Escalation(String lowerCase) { this.lowerCase = lowerCase; }

        public String toUpperCase() { return toString(); }

        public String toLowerCase() { return lowerCase; }
    }

    public static final Comparator<Member> COMPARATOR = (left, right) -> left.compareTo(right);

    public static final Comparator<Member> UNQUALIFIED_COMPARATOR = (left, right) -> left.compareToUnqualified(right);

    private final Type parent;

    Member(Type parent, Escalation escalation, boolean deprecated, CompatibilityAccess access, boolean escalated, boolean suppressed, String accessComment) {
        super(
                deprecated,
                parent.isExportable(), access, accessComment);
        this.parent = parent;
        setEscalation(escalation);
        // escalated flag
        set(ESCALATED, escalated);
        // suppressed flag
        set(SUPPRESSED, suppressed);
    }

    Member(Type parent, char flags) {
        super(flags);
        this.parent = parent;
    }

    @Override
    public Type getParent() {
        return parent;
    }

    @Override
    public Package getPackage() {
        return parent.getPackage();
    }

    @Override
    public abstract MemberName getName();

    @Override
    public boolean containsExported() {
        return false;
    }

    @Override
    public boolean containsRestricted() {
        return false;
    }

    @Override
    public boolean containsConcealed() {
        return false;
    }

    @Override
    public boolean containsEscalated() {
        return false;
    }

    @Override
    public boolean hasOrContainsEscalated() {
        return isEscalated();
    }

    /**
     * Is this member part of the JDK.
     *
     * @return true if the declaring type is part of the JDK
     */
    @Override
    public boolean isJDK() {
        return parent.isJDK();
    }

    /**
     * Is this a final member.
     *
     * @return true if the member has {@code final} modifier
     */
    public final boolean isFinal() {
        return is(FINAL);
    }

    /**
     * Is this a static member.
     *
     * @return true if the member has {@code static} modifier
     */
    public final boolean isStatic() {
        return is(STATIC);
    }

    /**
     * Is this a non-abstract method of an interface.
     * @return true if the member is in an interface and it is not abstract.
     */
    public boolean isDefault() {
        return false;
    }

    /**
     * Get the parent type of this member.
     *
     * @return {@link Type} that declares this member
     */
    public Type getType() {
        return parent;
    }

    /**
     * Get the type name of this member if it is a method or a field.
     *
     * @return the return type name for methods, the type for fields
     */
    public abstract TypeName getMemberTypeName();

    /**
     * Get the type of this member if it is a method or a field.
     *
     * @return if this is a method, the return type; if this is a field, the field type
     */
    public abstract Type getMemberType();

    /**
     * Get the nominal number of parameters for this member.
     * A member can not have more than 255 parameters.
     *
     * @return in the range [0, 255]
     */
    public abstract int getArity();

    /**
     * Is this a variable arity member; the last parameter is an array.
     *
     * @return true if the last parameter of this member accepts multiple values
     */
    public abstract boolean isVariableArity();

    /**
     * Is this a fixed arity member; the last parameter is not an array.
     *
     * @return true if the last parameter of this member does not accept multiple values
     */
    public boolean isFixedArity() {
        return !isVariableArity();
    }

    /**
     * Get this member's signature, resolving the parameter types.
     *
     * @return {@link MemberName}
     */
    public abstract MemberName getResolvedName();

    /**
     * Get the resolved parameter types.
     *
     * @return available types iterator
     */
    public abstract Iterable<Type> getParameterTypes();

    /**
     * Gets problem types associated with the member.
     * Problem types are unresolved types, uncontrolled types and types that are less exported
     * than this member.
     * @return types associated with the member. The set may be empty but not null.
     */
    public Set<Type> getProblemTypes() {
        TreeSet<Type> types = new TreeSet<>();
        for (Type parameterType : getParameterTypes()) {
            maybeAddProblemType(parameterType, types);
        }
        Type memberType = getMemberType();
        if (memberType != null) {
            switch (getKind()) {
                case METHOD: {
                    maybeAddProblemType(memberType, types);
                    break;
                }
                case FIELD: {
                    maybeAddProblemType(memberType, types);
                    break;
                }
                default:
                    break;
            }
        }
        return types.isEmpty() ? Collections.emptySet() : types;
    }

    void maybeAddProblemType(Type type, Set<Type> problemTypes) {
        if (type.isPrimitive() || type.isJDK()) {
            return;
        }
        if (type.isArray()) {
            maybeAddProblemType(type.getComponentType(), problemTypes);
            return;
        }
        if (type.isUnresolved()) {
            problemTypes.add(type);
        } else {
            if (!type.isControlled()) {
                problemTypes.add(type);
            } else {
                // A type less exported than this member's reference access is a problem type
                if (CompatibilityAccess.isMoreExported(getReferenceAccess(), type.getReferenceAccess())) {
                    problemTypes.add(type);
                }
            }
        }
    }

    /**
     * Get the member's access escalation.
     *
     * @return {@link Escalation}
     */
    public Escalation getEscalation() {
        switch (is(ESCALATION, ESCALATION_MASK)) {
            case 0: return Escalation.NONE;
            case 1: return Escalation.PRIVATE;
            case 2: return Escalation.DEFAULT;
            case 3: return Escalation.PUBLIC;
            default: throw new IllegalStateException("unexpected flag value " + is(ESCALATION, ESCALATION_MASK) + " at \u0007 value");
        }
    }

    /**
     * Set the member's access escalation.
     *
     * @param escalation {@link Escalation}
     */
    public void setEscalation(Escalation escalation) {
        set(ESCALATION, ESCALATION_MASK, escalation.ordinal());
    }

    /**
     * Was the access of this member replaced with a higher access from a super type to force compilation
     * of sub classes of this type.
     *
     * @return true if this members access has been replaced.
     */
    public boolean isEscalated() {
        return is(ESCALATED);
    }

    /**
     * Should this member's escalation entry, if any, be suppressed when writing the export specification.
     *
     * @return true if the entry should not be in the export specification
     */
    public boolean isSuppressed() {
        return is(SUPPRESSED);
    }

    public int compareTo(Member that) {
        return getName().compareTo(that.getName());
    }

    public int compareToUnqualified(Member that) {
        return getName().compareToUnqualified(that.getName());
    }
}
