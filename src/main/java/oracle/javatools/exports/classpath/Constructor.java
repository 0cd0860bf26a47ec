/*
 * Models a constructor as a Member whose member type is its declaring Type. Parameter Types are
 * looked up from the ConstructorName's parameter TypeNames through the model on first use and then
 * cached; a constructor with no parameters gets the shared empty array when built, so it never
 * performs that lookup.
 */
package oracle.javatools.exports.classpath;

import java.util.Arrays;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.name.ConstructorName;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.TypeName;

/**
 * A Class 's constructor. A constructor's parent is the Type in which it is
 * declared. The member type name of the Member is the name of the parent
 * {@link Type}.
 */
public class Constructor extends Member<Constructor> {
	private final ConstructorName name;
	/**
	 * Null until resolved; once set it is reused by getResolvedName and getParameterTypes.
	 */
	private Type[] parameterTypes;

	Constructor(Type parent, ConstructorName name, Escalation escalation, boolean deprecated,
			CompatibilityAccess access,	boolean escalated, boolean suppressed, String accessComment) {
		super(parent, escalation, deprecated, access, escalated, suppressed, accessComment);
		this.name = name;
		if (name.getParameters().length == 0) {
			this.parameterTypes = EMPTY_TYPES;
		}
	}

	Constructor(Type parent, ConstructorName name, char flags) {
		super(parent, flags);
		this.name = name;
		if (name.getParameters().length == 0) {
			this.parameterTypes = EMPTY_TYPES;
		}
	}
	
	@Override
	public ConstructorName getName() {
		return name;
	}

	@Override
	void resolve() {
		// Resolving a constructor means looking up its parameter types, done as a side effect of
		// getResolvedName.
		getResolvedName();
	}

	@Override
	public TypeName getMemberTypeName() {
		return getParent().getName();
	}

	@Override
	public Type getMemberType() {
		return getParent();
	}

	@Override
	public int getArity() {
		return name.getArity();
	}

	@Override
	public boolean isVariableArity() {
		return name.isVariableArity();
	}

	@Override
	public MemberName getResolvedName() {
		// Lookup failures are described to the model as "parameter type" of this constructor's
		// name.
		if (parameterTypes == null) {
			parameterTypes = getModel().findTypes(name.getParameters(), "parameter type", getName());
		}
		return name;
	}
	
	@Override
	public Iterable<Type> getParameterTypes() {
		if (parameterTypes == null) {
			parameterTypes = getModel().findTypes(name.getParameters(), "parameter type", getName());
		}
		return Arrays.asList(parameterTypes);
	}
}
