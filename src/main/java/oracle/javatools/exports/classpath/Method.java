package oracle.javatools.exports.classpath;

import java.util.Arrays;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.MethodName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.util.NullArgumentException;

/**
 * Represents a method.
 */
public class Method extends Member<Method> {

    private final MethodName name;
    private Type[] parameterTypes;
    private final TypeName returnTypeName;
    private Type returnType;

    /**
     * Create a new {@link Method}.
     *
     * @param parent            parent  {@link Type}
     * @param name              {@link MethodName}
     * @param returnTypeName    return type
     * @param isStatic          is the method static
     * @param isFinal           is the method final
     * @param isAbstract        is this an abstract method
     * @param escalation        {@link Escalation}
     * @param isDeprecated      is the method deprecated
     * @param access            compatibility access
     * @param escalated         is member escalated
     * @param suppressed        is member suppressed from export specification
     * @param accessComment     comment for access modifier
     */
    Method(
            Type parent,
            MethodName name,
            TypeName returnTypeName,
            boolean isStatic,
            boolean isFinal,
            boolean isAbstract,
            Escalation escalation,
            boolean isDeprecated,
            CompatibilityAccess access,
            boolean escalated,
            boolean suppressed,
            String accessComment) {
        super(parent, escalation, isDeprecated, access, escalated, suppressed, accessComment);
        if (returnTypeName == null) {
            throw new NullArgumentException("returnTypeName null");
        }
        this.name = name;
        // abstract flag
        set(ABSTRACT, isAbstract);
        if (name.getParameters().length == 0) {
            this.parameterTypes = EMPTY_TYPES;
        }

        this.returnTypeName = returnTypeName;

        // static flag
        set(STATIC, isStatic);
        // final flag
        set(FINAL, isFinal);
    }

    Method(
            Type parent,
            MethodName name,
            char flags,
            TypeName returnTypeName) {
        super(parent, flags);
        if (returnTypeName == null) {
            throw new NullArgumentException("returnTypeName null");
        }
        this.name = name;
        if (name.getParameters().length == 0) {
            this.parameterTypes = EMPTY_TYPES;
        }
        this.returnTypeName = returnTypeName;
    }

    @Override
    public MethodName getName() {
        return name;
    }

    @Override
    void resolve() {
        getResolvedName();
        getReturnType();
    }

    /**
     * Get the type name of this member if it is a method or a field.
     *
     * @return the return type name, maybe {@link TypeName#VOID}
     */
    @Override
    public TypeName getMemberTypeName() {
        return returnTypeName;
    }

    @Override
    public Type getMemberType() {
        return getReturnType();
    }

    /**
     * Get the declared parameter count.
     *
     * @return {@code in the range [0, 255]}
     */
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
        if (parameterTypes == null) {
            parameterTypes = getModel().findTypes(name.getParameters(), "parameter type", getName());
        }
        return name;
    }

    /**
     * Iterate over the resolved types of the parameter types.
     *
     * @return {@link Type}
     */
    @Override
    public Iterable<Type> getParameterTypes() {
        if (this.parameterTypes == null) {
            this.parameterTypes = getModel().findTypes(name.getParameters(), "parameter type", getName());
        }
        return Arrays.asList(this.parameterTypes);
    }

    /**
     * Is this an abstract method.
     *
     * @return true if the method has the {@code abstract} modifier
     */
    public boolean isAbstract() {
        return is(ABSTRACT);
    }

    /**
     * Is this a non-abstract method of an interface.
     *
     * @return true if the method is not abstract and its type is an interface
     */
    @Override
    public boolean isDefault() {
        return !isAbstract() && getType().isInterface();
    }

    /**
     * Get the type name of the return type.
     *
     * @return not null, maybe {@link TypeName#VOID}
     */
    public TypeName getReturnTypeName() {
        return returnTypeName;
    }

    /**
     * Get the return type for this method.
     *
     * @return not null if and only if return type name is not {@link TypeName#VOID}
     */
    public Type getReturnType() {
        if (!TypeName.VOID.equals(returnTypeName) && returnType == null) {
            returnType = getModel().findType(returnTypeName, "return type", getName());
        }
        return returnType;
    }

}
