/*
 * Models a field as a Member whose member type is its declared TypeName. A constant value is kept
 * only when the field is static, final and of primitive or String type, and is null otherwise. The
 * field's Type is looked up through the model on first use and cached, and resolve forces that
 * lookup.
 */
package oracle.javatools.exports.classpath;

import java.util.Collections;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.name.FieldName;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.util.NullArgumentException;

/**
 * A Class 's fields. A field's parent is the Type in which it is declared.
 */
public class Field extends Member<Field> {
	private final FieldName name;
	private final TypeName fieldTypeName;

	private final Object constantValue;
	private Type fieldType;

	Field(Type parent, FieldName name, TypeName fieldTypeName, Object constantValue, boolean isStatic, boolean isFinal,
			Escalation escalation, boolean deprecated, CompatibilityAccess access, boolean escalated, boolean suppressed, String accessComment) {
		super(parent, escalation, deprecated, access, escalated, suppressed, accessComment);
		if (fieldTypeName == null) {
			throw new NullArgumentException("fieldTypeName null");
		}
		// static flag
		set(STATIC, isStatic);
		// final flag
		set(FINAL, isFinal);
		this.name = name;
		this.fieldTypeName = fieldTypeName;
		// A value supplied for a non-constant field is discarded, so getConstantValue returns null
		// for it.
		this.constantValue = isConstant() ? constantValue : null;
	}

	/**
	 * Here the static and final bits come from the packed flags handed to Member, which are in
	 * place before isConstant runs.
	 */
	Field(Type parent, FieldName name, TypeName fieldTypeName, Object constantValue, char flags) {
		super(parent, flags);
		if (fieldTypeName == null) {
			throw new NullArgumentException("fieldTypeName null");
		}
		this.name = name;
		this.fieldTypeName = fieldTypeName;
		this.constantValue = isConstant() ? constantValue : null;
	}

	@Override
	public FieldName getName() {
		return name;
	}

	@Override
	void resolve() {
		getFieldType();
	}

	@Override
	public TypeName getMemberTypeName() {
		return fieldTypeName;
	}

	@Override
	public Type getMemberType() {
		return getFieldType();
	}

	@Override
	public int getArity() {
		return 0;
	}

	@Override
	public boolean isVariableArity() {
		return false;
	}

	@Override
	public MemberName getResolvedName() {
		return name;
	}

	@Override
	public Iterable<Type> getParameterTypes() {
		return Collections.emptyList();
	}

	/**
	 * e.g. a static final int or String is a constant; a static final Object or a non-final static
	 * int is not.
	 */
	public final boolean isConstant() {
		return isStatic() && isFinal() && fieldTypeName.isPrimitiveOrString();
	}

	public TypeName getFieldTypeName() {
		return fieldTypeName;
	}

	/**
	 * Resolved once through the model and cached; failures are reported as "field type" of this
	 * field's name.
	 */
	public Type getFieldType() {
		if (fieldType == null) {
			fieldType = getModel().findType(fieldTypeName, "field type", getName());
		}
		return fieldType;
	}

	public Object getConstantValue() {
		return constantValue;
	}
}
