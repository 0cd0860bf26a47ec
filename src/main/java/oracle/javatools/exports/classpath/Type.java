package oracle.javatools.exports.classpath;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.common.Arrays;
import oracle.javatools.exports.common.Iterables;
import oracle.javatools.exports.message.Scope;
import oracle.javatools.exports.name.ConstructorName;
import oracle.javatools.exports.name.FieldName;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.MethodName;
import oracle.javatools.exports.name.NameFormat;
import oracle.javatools.exports.name.NameSpace;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.exports.specification.ExportSpecification;
import oracle.javatools.exports.specification.Merge;
import oracle.javatools.exports.specification.PackageExportSpecification;
import oracle.javatools.exports.specification.TypeExportSpecification;

/**
 * Types are Java entities found in {@linkplain ClassPathRoot class path roots}.
 * They are members of {@linkplain Package packages}.  Types may be top-level,
 * nested, inner, and local, and can be class, interfaces, enum, and annotation
 * types.
 *
 */
public class Type extends TypeOrMember
{
  /** Comparator for sorting types by name. */
  public static final Comparator<Type> COMPARATOR = Type::compareTo;

  /**
   * Comparator for sorting types by unqualified name.
   */
  public static final Comparator<Type> UNQUALIFIED_COMPARATOR =
    Type::compareToUnqualified;

  /**
   * The package that contains this type.
   */
  private final Package parent;

  /**
   * The class path root that contains the class for this type.
   */
  private final ClassPathRoot root;

  /**
   * The outer type if inner, or the component type if array, or null otherwise.
   */
  private final Type outerOrComponentType;

  /**
   * The fully qualified name for this type.
   */
  private final TypeName name;

  /**
   * The fully qualified name for the superclass for this type.  This field
   * is null for {@code java.lang.Object} and for types without a superclass.
   */
  private final TypeName superClassName;

  /**
   * The fully qualified names for the interfaces declared to be implemented by
   * this type.  This field will be a zero length array if no interfaces are
   * declared to be implemented.  Array types implement {@code java.lang.Cloneable}
   * and {@code java.io.Serializable}.
   */
  private final TypeName[] interfaceNames;

  /**
   * The class path root(s) that contain this type.  The first list entry is
   * the root that contains the definition of this type, which would be the
   * sole entry if the type is not occluded by (any other) roots.  If the type
   * is occluded into other roots, each additional root where the type is
   * defined is added to this list.
   */
  private ClassPathRoot[] roots;

  /**
   * The superclass for this type.  May be null if the type has no superclass.
   * Array types have a superclass of {@code java.lang.Object}.
   */
  private Type superClass;

  /**
   * The interfaces implemented by this type.  May be an empty array if the
   * type has not implemented interfaces.  Array types implicitly implement the
   * {@code java.lang.Cloneable} and {@code java.io.Serializable} types.
   */
  private Type[] interfaces;

  /**
   * Types that extend this type.
   */
  private Set<Type> extendingTypes = Collections.emptySet();

  /**
   * The members declared in this type.
   */
  private Member<?>[] declaredMembers;

  private static final ClassPathRoot[] EMPTY_ROOTS = new ClassPathRoot[0];

  private static final TypeName[] ARRAY_INTERFACE_NAMES =
    { TypeName.JAVA_LANG_CLONEABLE, TypeName.JAVA_IO_SERIALIZABLE };

  private static final Type[] EMPTY_TYPE_ARRAY = new Type[0];

  private static final List<TypeName> PRIMITIVES = Arrays.asUnmodifiableList
    (new TypeName[] { TypeName.INT, TypeName.BOOLEAN, TypeName.BYTE, TypeName.CHAR,
                      TypeName.SHORT, TypeName.LONG, TypeName.FLOAT, TypeName.DOUBLE });

  /**
   *
   * @param parent the package that contains this type
   * @param outerType the outer type this type is nested in,
   *                  or null for top-level types
   * @param root the root that contains this type,
   *             or null for unresolved types
   * @param name the type name
   * @param modifiers the modifiers for this type
   * @param superClassName the name of the superclass
   * @param interfaceNames the names of the interfaces
   * @param exportable true if the type is exportable
   * @param jdk true if the type is from JDK,
   *            or false if from the application or an external library
   * @param access the access for the type
   */
  Type(Package parent, Type outerType, ClassPathRoot root, TypeName name, int modifiers, TypeName superClassName, TypeName[] interfaceNames, boolean exportable, boolean jdk, CompatibilityAccess access, boolean deprecated, String accessComment, CompatibilityAccess extension)
  {
    super(deprecated, exportable, access, accessComment);
    assert superClassName == null || superClassName.getFormat() != NameFormat.SOURCE;
    
    if (name.isArray()) throw new IllegalStateException("use array type constructor");
    if (PRIMITIVES.contains(name)) throw new IllegalStateException("use primitive type constructor");
    if (CompatibilityAccess.isMoreExported(extension, access)) throw new IllegalStateException("extension inconsistent with access");

    this.parent = parent;
    this.root = root;
    this.roots = root != null ? root.singletonArray() : EMPTY_ROOTS;
    this.outerOrComponentType = outerType;
    this.name = name;
    set(REFERENCE, true);
    boolean isInterface = Modifier.isInterface(modifiers);
    set(INTERFACE, isInterface);
    set(STATIC, Modifier.isStatic(modifiers));
    set(ABSTRACT, Modifier.isAbstract(modifiers));
    set(FINAL, Modifier.isFinal(modifiers));
    set(JDK, jdk);
    setAccess(EXTENSION, extension);
    this.superClassName = name.equals(TypeName.JAVA_LANG_OBJECT) ? null : superClassName;
    if (interfaceNames.length > 0)
      this.interfaceNames = interfaceNames;
    else
    {
      this.interfaceNames = TypeName.EMPTY_ARRAY;
      this.interfaces = EMPTY_TYPE_ARRAY;
    }

    typesCreated.incrementAndGet();
  }

  /**
   * Constructor for a type with precomputed flags.
   */
  Type(Package parent, Type outerType, ClassPathRoot root, TypeName name, char flags, TypeName superClassName, TypeName[] interfaceNames)
  {
    super(flags);
    assert superClassName == null || superClassName.getFormat() != NameFormat.SOURCE;

    this.parent = parent;
    this.root = root;
    this.roots = root != null ? root.singletonArray() : EMPTY_ROOTS;
    this.outerOrComponentType = outerType;
    this.name = name;
    this.superClassName = name.equals(TypeName.JAVA_LANG_OBJECT) ? null : superClassName;
    if (interfaceNames.length > 0)
      this.interfaceNames = interfaceNames;
    else
    {
      this.interfaceNames = TypeName.EMPTY_ARRAY;
      this.interfaces = EMPTY_TYPE_ARRAY;
    }

    typesCreated.incrementAndGet();
  }

  /**
   * This constructor is for arrays.
   *
   * @param componentType the component type
   */
  Type(Type componentType, NameSpace nameSpace)
  {
    super(false, componentType.isExportable(), null, null);

    this.parent = componentType.getPackage();
    this.root = null;
    this.roots = EMPTY_ROOTS;
    this.outerOrComponentType = componentType;
    this.name = nameSpace.arrayNameGetOrCreate(componentType.getName());
    this.superClassName = TypeName.JAVA_LANG_OBJECT;
    this.interfaceNames = ARRAY_INTERFACE_NAMES;
    this.declaredMembers = new Member<?>[2];
    this.declaredMembers[0] =
      new Method(this, nameSpace.methodNameHybrid(name, "clone()"), TypeName.JAVA_LANG_OBJECT, false, false, false, Member.Escalation.NONE, false, null, false, false, null);
    this.declaredMembers[1] =
      new Field(this, nameSpace.fieldName(name, "length"), TypeName.INT, null, false, true, Member.Escalation.NONE, false, null, false, false, null);
  }

  /**
   * This constructor should only be for primitive types.
   */
  Type(Package parent, TypeName name)
  {
    super(false, true, null, null);

    if (name.isArray()) throw new IllegalStateException("use array type constructor");
    if (!PRIMITIVES.contains(name)) throw new IllegalStateException(name + " not primitive type");
    if (!parent.isDefault()) throw new IllegalStateException("not default package");

    this.parent = parent;
    this.root = null;
    this.roots = EMPTY_ROOTS;
    this.outerOrComponentType = null;
    this.name = name;
    this.superClassName = null;
    this.interfaceNames = TypeName.EMPTY_ARRAY;
    this.interfaces = EMPTY_TYPE_ARRAY;
    this.declaredMembers = EMPTY_MEMBERS;
  }

  /**
   * This constructor is for unresolved types.
   *
   * @param parent the package that contains this type
   * @param name the type name
   * @param root the root that contains this type, or null
   */
  Type(Package parent, TypeName name, ClassPathRoot root)
  {
    super(false, false, null, null);
    set(UNRESOLVED, true);

    this.parent = parent;
    this.root = root;
    this.roots = root != null ? root.singletonArray() : EMPTY_ROOTS;
    this.outerOrComponentType = null;
    this.name = name;
    this.superClassName = name.equals(TypeName.JAVA_LANG_OBJECT) ? null : TypeName.JAVA_LANG_OBJECT;
    this.interfaceNames = TypeName.EMPTY_ARRAY;
    this.interfaces = EMPTY_TYPE_ARRAY;
    this.declaredMembers = EMPTY_MEMBERS;
  }

  /**
   * The count of types created.
   */
  private static final AtomicInteger typesCreated = new AtomicInteger();

  /**
   * Returns the number of types created in memory so far.
   * @return count
   */
  public static int getTypesCreatedCount()
  {
    return typesCreated.intValue();
  }

  /**
   * Adds the declared members of this type.  The method may only be called
   * once for a type.
   *
   * @param members the members to add
   * @param memberAccessTypes the member access types used to set the
   *                          flags for contained exported, restricted and
   *                          concealed members
   * @param hasEscalatedMembers true if after adding the members the type
   *                            will have escalated members
   */
  void addMembers
    (Collection<Member<?>> members, EnumSet<CompatibilityAccess> memberAccessTypes,
     boolean hasEscalatedMembers)
  {
    if (declaredMembers != null) throw new IllegalStateException("members already added");
    this.declaredMembers = members.toArray(EMPTY_MEMBERS);
    set(HAS_EXPORTED_MEMBERS, memberAccessTypes.contains(CompatibilityAccess.EXPORTED));
    set(HAS_RESTRICTED_MEMBERS, memberAccessTypes.contains(CompatibilityAccess.RESTRICTED));
    set(HAS_CONCEALED_MEMBERS, memberAccessTypes.contains(CompatibilityAccess.CONCEALED));
    set(HAS_ESCALATED_MEMBERS, hasEscalatedMembers);
  }

  /**
   * Add an extending type to the list of types that extend this one.
   *
   * @param type the type that extends this one
   */
  void addExtendingType(Type type)
  {
    switch (extendingTypes.size())
    {
    case 0:
      extendingTypes = Collections.singleton(type);
      break;
    case 1:
      extendingTypes = new HashSet<>(extendingTypes);
      extendingTypes.add(type);
      break;
    default:
      extendingTypes.add(type);
    }
  }

  /*----------------------------------------------------------------------------
   * BASIC METHODS
   *--------------------------------------------------------------------------*/

  /**
   * Returns the name for this type.
   *
   * @return the name for this type
   */
  @Override
  public TypeName getName()
  {
    return name;
  }

  /**
   * Returns the subkind of type for this type: class or interface.
   *
   * @return the subkind of type for this type
   */
  public TypeKind getTypeKind()
  {
    return isInterface() ? TypeKind.INTERFACE : TypeKind.CLASS;
  }

  /**
   * Returns the parent of this type, which is the package containing this type.
   *
   * @return the parent of this type
   * @see #getPackage()
   */
  @Override
  public Package getParent()
  {
    return parent;
  }

  /**
   * The package that contains this type.
   *
   * @return the package that contains this type
   */
  @Override
  public Package getPackage()
  {
    return parent;
  }

  /**
   * Returns true if this type contains some exported members.
   *
   * @return true if this type contains some exported members
   * @see #containsRestricted()
   * @see #containsConcealed()
   */
  @Override
  public boolean containsExported()
  {
    return is(HAS_EXPORTED_MEMBERS);
  }

  /**
   * Returns true if this type contains some restricted members.
   *
   * @return true if this type contains some restricted members
   * @see #containsExported()
   * @see #containsConcealed()
   */
  @Override
  public boolean containsRestricted()
  {
    return is(HAS_RESTRICTED_MEMBERS);
  }

  /**
   * Returns true if this type contains some concealed members.
   *
   * @return true if this type contains some concealed members
   * @see #containsExported()
   * @see #containsRestricted()
   */
  @Override
  public boolean containsConcealed()
  {
    return is(HAS_CONCEALED_MEMBERS);
  }

  @Override
  public boolean hasOrContainsExported()
  {
    return getReferenceAccess() == CompatibilityAccess.EXPORTED ||
           getExtensionAccess() == CompatibilityAccess.EXPORTED ||
           containsExported();
  }

  @Override
  public boolean hasOrContainsRestricted()
  {
    return getReferenceAccess() == CompatibilityAccess.RESTRICTED ||
           getExtensionAccess() == CompatibilityAccess.RESTRICTED ||
           containsRestricted();
  }

  @Override
  public boolean hasOrContainsConcealed()
  {
    return getReferenceAccess() == CompatibilityAccess.CONCEALED ||
           getExtensionAccess() == CompatibilityAccess.CONCEALED ||
           containsConcealed();
  }

  @Override
  public void resolve()
  {
    getSuperClass();
    getInterfaces();

    for (Member<?> member : declaredMembers) if (member.isExportable()) member.resolve();
  }

  /**
   * Returns true if this type is declared in the jdk.
   *
   * @return true if this type is declared in the jdk
   */
  @Override
  public boolean isJDK()
  {
    return is(JDK);
  }

  /**
   * Returns true if this type is abstract.  Arrays are not abstract.
   *
   * @return true if this type is abstract
   */
  public final boolean isAbstract()
  {
    return is(ABSTRACT);
  }

  /**
   * Returns true if this type is final.  Arrays are not final.
   *
   * @return true if this type is final
   */
  public final boolean isFinal()
  {
    return is(FINAL);
  }

  /**
   * Returns true if this type is static.
   *
   * @return true if this type is static
   */
  public final boolean isStatic()
  {
    return is(STATIC);
  }

  /**
   * Returns true if this type is a resolved class or interface type.
   *
   * @return  true if this type is a reference type
   */
  public boolean isReferenceType()
  {
    return is(REFERENCE);
  }

  /**
   * Returns true if this type is a class.  This method is also true for any
   * enum types.
   *
   * @return true if this type is a class
   * @see #isInterface()
   * @see #isPrimitive()
   * @see #isArray()
   */
  public boolean isClass()
  {
    return is(REFERENCE) && !is(INTERFACE);
  }

  /**
   * Returns true if this type is unresolved.
   *
   * @return true if this type is unresolved
   * @see #isInterface()
   * @see #isClass()
   * @see #isPrimitive()
   * @see #isArray()
   */
  public boolean isUnresolved()
  {
    return !is(REFERENCE) && is(UNRESOLVED);
  }

  /**
   * Returns true if this type is an interface.  Array types are not
   * interfaces.
   *
   * @return true if this type is an interface
   * @see #isUnresolved()
   * @see #isClass()
   * @see #isPrimitive()
   * @see #isArray()
   */
  public boolean isInterface()
  {
    return is(REFERENCE) && is(INTERFACE);
  }

  /**
   * Returns true if this type is a primitive type.
   *
   * @return true if this type is a primitive type
   * @see #isClass()
   * @see #isInterface()
   * @see #isUnresolved()
   * @see #isArray()
   */
  public boolean isPrimitive()
  {
    return !is(REFERENCE) && !is(UNRESOLVED) && !name.isArray();
  }

  /**
   * Returns true if the type is primitive or {@code java.lang.String}.
   *
   * @return {@code true} if this type is a primitive type or string
   */
  public boolean isPrimitiveOrString()
  {
    return isPrimitive() || name.equals(TypeName.JAVA_LANG_STRING);
  }

  /**
   * Returns true if this type is an array type.
   *
   * @return true if this type is an array type
   * @see #isClass()
   * @see #isInterface()
   * @see #isUnresolved()
   * @see #isPrimitive()
   */
  public boolean isArray()
  {
    return name.isArray();
  }

  /**
   * Returns true if this type is inner, that is, it has an outer type.
   *
   * @return true if this type is inner
   * @see #isInnerStatic()
   */
  public boolean isInner()
  {
    return outerOrComponentType != null && !isArray();
  }

  /**
   * Returns true if this type is inner and static.
   *
   * @return true if this type is inner and static
   * @see #isInner()
   * @see #isStatic()
   */
  public boolean isInnerStatic()
  {
    return outerOrComponentType != null && !isArray() && isStatic();
  }

  /*----------------------------------------------------------------------------
   * TYPE INSPECTION
   *--------------------------------------------------------------------------*/

  /**
   * Returns the root that contains the definition of this type.
   *
   * @return the root containing this type, or null if none
   */
  public ClassPathRoot getRoot()
  {
    return root;
  }

  /**
   * Returns the roots for this type: the root that contains its definition
   * first, followed by any roots in which the type is occluded.
   *
   * @return the roots containing this type, or an empty list if none
   */
  public Iterable<ClassPathRoot> getRoots()
  {
    return Arrays.asUnmodifiableList(roots);
  }

  /**
   * Returns the scope of the root containing this type.
   *
   * @return the scope for this type, or null if there is no root
   */
  public Scope getScope()
  {
    return root != null ? root.getScope() : null;
  }

  /**
   * Returns the outer type for this type.
   *
   * @return the outer type for this type, or null if not inner/member type
   * @see #isInner()
   */
  public Type getOuterType()
  {
    return isArray() ? null : outerOrComponentType;
  }

  /**
   * Returns the component type if this type is an array type, or null otherwise.
   *
   * @return the component type of this type, or null if not an array type
   * @see #isArray()
   */
  public Type getComponentType()
  {
    return isArray() ? outerOrComponentType : null;
  }

  /**
   * Returns true if this type is not static and has an outer type.
   *
   * @return true if this type is a non-static inner type
   */
  public boolean isNonStaticInnerClass()
  {
    return !isStatic() && getOuterType() != null;
  }

  /**
   * Returns the extension access of this type, or the value of
   * {@link #getReferenceAccess} if no extension access is assigned.
   *
   * @return the extension access of this type
   * @see #getExtensionAccess(CompatibilityAccess)
   */
  public CompatibilityAccess getExtensionAccess()
  {
    CompatibilityAccess extension = getCompatibilityAccess(EXTENSION);
    return extension != null ? extension : getReferenceAccess();
  }

  /**
   * Returns the extension access of this type.  This method calls
   * {@link #getExtensionAccess()} except that if the extension
   * access is restricted then {@code restrictedAs} is returned.
   *
   * @param   restrictedAs  the access value if the
   *          {@link #getExtensionAccess()} is restricted
   *
   * @return  the extension access of this type
   */
  public CompatibilityAccess getExtensionAccess(CompatibilityAccess restrictedAs)
  {
    CompatibilityAccess extension = getExtensionAccess();
    return CompatibilityAccess.isRestricted(extension) ? restrictedAs : extension;
  }

  /**
   * Adds a root in which this type is occluded.  If the export specification
   * of that root differs and exports or restricts this type, it is merged
   * into the access of this type and its members, and the counters of the
   * package are updated.  Adding the same root again has no effect.
   *
   * @param root the root that occludes this type
   * @param pkg the package that contains this type
   */
  void addOccludedRoot(ClassPathRoot root, Package pkg)
  {
    if (Arrays.contains(roots, root)) return;

    // Add the root to the list of class path roots with this type in it

    int count = roots.length;
    System.arraycopy(roots, 0, roots = new ClassPathRoot[count + 1], 0, count);
    roots[count] = root;

    // Merge the export specification of the added root.

    if (!isExportable()) return;

    ExportSpecification thatSpecification = root.getAccessPolicy().getExportSpecification();
    if (thatSpecification == null) return;
    if (thatSpecification.equals(roots[count - 1].getAccessPolicy().getExportSpecification())) return;
    PackageExportSpecification thatPackageSpecification = thatSpecification.getPackage(pkg.getName());
    TypeExportSpecification thatTypeSpecification = thatPackageSpecification.getType(name);
    CompatibilityAccess thisAccess = getReferenceAccess();
    CompatibilityAccess thatAccess = thatTypeSpecification.getAccess();
    boolean wasSelfOrMemberExported  = hasOrContainsExported();
    boolean wasSelfOrMemberRestricted = hasOrContainsRestricted();
    boolean wasSelfOrMemberConcealed = hasOrContainsConcealed();
    boolean wasSelfOrMemberEscalated = hasOrContainsEscalated();

    TypeExportSpecification typeSpecification;
    if (CompatibilityAccess.isExportedOrRestricted(thatAccess))
    {
      if (CompatibilityAccess.isExportedOrRestricted(thisAccess))
      {
        TypeExportSpecification thisTypeSpecification = inferExportSpecification(CompatibilityAccess.RESTRICTED, false);

        Merge<TypeExportSpecification> merge = thisTypeSpecification.merge(thatTypeSpecification);

        typeSpecification = merge.getValue();
        if (typeSpecification == thisTypeSpecification) return; // unchanged
      }
      else
        typeSpecification = thatTypeSpecification;
    }
    else
      return;

    // Recompute the member accesses.

    Set<CompatibilityAccess> memberAccesses = EnumSet.noneOf(CompatibilityAccess.class);
    boolean memberEscalations = false;
    for (Member<?> member : getDeclaredMembers())
    {
      final Member.Escalation escalation = member.getEscalation();
      CompatibilityAccess memberAccess = typeSpecification.getMember(member.getName());
      boolean memberEscalated = false;
      boolean memberSuppressed = false;
      CompatibilityAccess defaultAccess = CompatibilityAccess.CONCEALED;
      boolean memberAccessExplicit = false;
      switch (escalation)
      {
      case PUBLIC:
        defaultAccess = typeSpecification.getExtension() != null ?
          typeSpecification.getExtension() :
          typeSpecification.getAccess();
        if (member instanceof Constructor)
          memberAccessExplicit = typeSpecification.isMemberExplicit(member.getName());
      case DEFAULT:
        if (!(member instanceof Constructor))
          memberAccessExplicit = typeSpecification.isMemberExplicit(member.getName());
      case PRIVATE:
        memberSuppressed = defaultAccess == CompatibilityAccess.CONCEALED;
        if (CompatibilityAccess.isMoreExported(memberAccess, defaultAccess))
        {
          memberEscalated = memberAccessExplicit;
          if (!memberEscalated) memberAccess = defaultAccess;
        }
        break;
      }

      if (!memberSuppressed || !memberAccess.isConcealed()) memberAccesses.add(memberAccess);
      memberEscalations |= memberEscalated;
      member.setAccess(ACCESS, memberAccess);
      member.set(SUPPRESSED, memberSuppressed);
      member.set(ESCALATED, memberEscalated);
    }

    // Now update the type flags and package counters if needed.

    setAccess(ACCESS, typeSpecification.getAccess());
    setAccess(EXTENSION, typeSpecification.getExtension());
    set(HAS_EXPORTED_MEMBERS, memberAccesses.contains(CompatibilityAccess.EXPORTED));
    set(HAS_RESTRICTED_MEMBERS, memberAccesses.contains(CompatibilityAccess.RESTRICTED));
    set(HAS_CONCEALED_MEMBERS, memberAccesses.contains(CompatibilityAccess.CONCEALED));
    set(HAS_ESCALATED_MEMBERS, memberEscalations);

    if (wasSelfOrMemberExported != hasOrContainsExported())
    {
      assert !wasSelfOrMemberExported;
      pkg.addExportedMember();
    }

    if (wasSelfOrMemberRestricted != hasOrContainsRestricted())
    {
      assert !wasSelfOrMemberRestricted;
      pkg.addRestrictedMember();
    }

    if (wasSelfOrMemberConcealed != hasOrContainsConcealed())
    {
      assert wasSelfOrMemberConcealed;
      int concealedMemberCount = pkg.removeConcealedMember();
      assert concealedMemberCount >= 0;
    }

    if (wasSelfOrMemberEscalated != hasOrContainsEscalated())
    {
      if (wasSelfOrMemberEscalated)
      {
        int escalatedMemberCount = pkg.removeEscalatedMember();
        assert escalatedMemberCount >= 0;
      }
      else
      {
        pkg.addEscalatedMember();
      }
    }
  }

  /**
   * Infers the TypeExportSpecification for this type from the access of the
   * type and its members.  If the type and all its members have the same
   * access, one of the shared default specifications is returned.  Otherwise,
   * either a default member access is used, or a map is allocated to contain
   * an entry for each exported or restricted member.
   *
   * @param   restrictedAs  the access value to use if the class is exported
   *          restricted
   * @param   resolve       true to resolve the member name
   *
   * @return  a non-null object that specifies the exported, restricted and
   *          concealed elements of the class
   */
  TypeExportSpecification inferExportSpecification(CompatibilityAccess restrictedAs, boolean resolve)
  {
    CompatibilityAccess access = getReferenceAccess(restrictedAs);
    if (access == null) return TypeExportSpecification.DEFAULT_NULL;

    if (hasOrContainsConsistentAccess())
    {
      switch (access)
      {
      case EXPORTED:
        return TypeExportSpecification.DEFAULT_EXPORTED;
      case RESTRICTED:
        return TypeExportSpecification.DEFAULT_RESTRICTED;
      case CONCEALED:
        return TypeExportSpecification.DEFAULT_CONCEALED;
      }
    }

    Map<MemberName, CompatibilityAccess> members;
    CompatibilityAccess defaultMemberAccess;
    if (containsConsistentAccess(restrictedAs))
    {
      members = Collections.emptyMap();
      defaultMemberAccess = getMemberAccess(restrictedAs);
    }
    else
    {
      members = new LinkedHashMap<>();

      for (Member<?> member : getDeclaredMembers())
        if (member.isExportedOrRestricted(restrictedAs))
          members.put(resolve ? member.getResolvedName() : member.getName(),
                      member.getReferenceAccess(restrictedAs));
      defaultMemberAccess = CompatibilityAccess.CONCEALED;
    }

    return new TypeExportSpecification
      (access, getExtensionAccess(restrictedAs), members, defaultMemberAccess);
  }

  /*----------------------------------------------------------------------------
   * INHERITANCE RELATED TYPE INFORMATION
   *--------------------------------------------------------------------------*/

  /**
   * Returns the superclass for this type, looking it up on first use and
   * registering this type as extending it.
   *
   * @return the superclass for this type, or null if none
   */
  Type getSuperClass()
  {
    if (superClass != null) return superClass;
    if (superClassName == null) return null;

    superClass = getModel().findType(superClassName, "superclass", getName());
    superClass.addExtendingType(this);

    return superClass;
  }

  /**
   * Returns the interfaces implemented by this type.  For classes and enum
   * types, these are the implemented interfaces.  For interfaces and
   * annotations, these are the extended interfaces.  The interfaces are
   * looked up on first use and this type is registered as extending them.
   *
   * @return the interfaces implemented or extended by this type
   */
  public Iterable<Type> getInterfaces()
  {
    if (interfaces == null)
    {
      this.interfaces = new Type[interfaceNames.length];
      for (int i = 0; i < interfaceNames.length; i++)
      {
        Type type = getModel().findType(interfaceNames[i], "interface", getName());
        type.addExtendingType(this);
        interfaces[i] = type;
      }
    }

    return Arrays.asUnmodifiableList(interfaces);
  }

  /**
   * Returns true if this type is a subclass or subinterface of another type.
   * This method will use widening reference conversions to determine if a type
   * relationship exists.
   *
   * @param supertype the supertype for this type
   * @return true if this type is a subclass or subinterface of another
   */
  public boolean isSubtypeOf(Type supertype)
  {
    return Conversions.isWideningReferenceConversion(this, supertype);
  }

  /**
   * Returns true if this type is a superclass or superinterface for a subtype.
   * This method will use widening reference conversions to determine if a type
   * relationship exists.
   *
   * @param subtype the subtype for this type
   * @return true if this type is a superclass or superinterface of another
   */
  public boolean isSupertypeOf(Type subtype)
  {
    return Conversions.isWideningReferenceConversion(subtype, this);
  }

  /**
   * Returns the types that extend this type, as registered when their
   * superclass or interfaces were looked up.
   *
   * @return the types that extend this type
   */
  public Iterable<Type> getExtendingTypes()
  {
    return extendingTypes;
  }

  /*----------------------------------------------------------------------------
   * TYPE MEMBERS
   *--------------------------------------------------------------------------*/


  /**
   * The members declared in this type.
   *
   * @return the members declared in this type
   */
  public Iterable<Member<?>> getDeclaredMembers()
  {
    return Arrays.asUnmodifiableList(declaredMembers);
  }

  /**
   * Comparator that compares member names for binary search of getDeclaredXX.
   */
  private static final Comparator<Object> MEMBER_NAME_COMPARATOR = (left, right) ->
  {
     MemberName leftName = left instanceof MemberName ? (MemberName) left : ((Member<?>) left).getName();
     MemberName rightName = right instanceof MemberName ? (MemberName) right : ((Member<?>) right).getName();
     return leftName.compareToUnqualified(rightName);
  };

  /**
   * Returns the member declared in this type with the same name, or null
   * if the member is not declared in this type.
   *
   * @param <M> the member type
   * @param name the name of the member
   * @return the member declared in this type with the same name
   */
  public <M extends Member<M>> M getDeclaredMember(MemberName name)
  {
    int index = Arrays.binarySearch(declaredMembers, name, MEMBER_NAME_COMPARATOR);

    return (index >= 0) ? (M) declaredMembers[index] : null;
  }

  /**
   * Returns the constructor declared in this type with the same name, or null
   * if the constructor is not declared in this type.
   *
   * @param name the name of the constructor
   * @return the constructor declared in this type with the same name
   */
  public Constructor getDeclaredConstructor(ConstructorName name)
  {
    int index =
      Arrays.binarySearch(declaredMembers, name, MEMBER_NAME_COMPARATOR);

    return (index >= 0) ? (Constructor) declaredMembers[index] : null;
  }

  /**
   * Returns the constructors declared in this type.
   *
   * @return the constructors declared in this type
   */
  public Iterable<Constructor> getDeclaredConstructors()
  {
    return Iterables.filteredIterable
      (declaredMembers, m -> m.getKind().isConstructor(), Constructor.class::cast);
  }

  /**
   * Finds the most applicable constructors for the specified constructor
   * name, using the parameter types named by the constructor name.
   *
   * @param constructorName the applicable constructor
   * @return the maximally specific applicable constructors
   * @see #getDeclaredConstructor(ConstructorName)
   * @see #getApplicableConstructors(ConstructorName, Iterable)
   */
  public Collection<Constructor> getApplicableConstructors(ConstructorName constructorName)
  {
    return getApplicableConstructors
      (constructorName, Iterables.iterable(getModel().findTypes
        (constructorName.getParameters(), "parameter type", constructorName)));
  }

  /**
   * Finds the most applicable constructors for the specified constructor
   * name.  Only the declared constructors with the best conversion category
   * are considered, and of these the maximally specific ones are returned.
   *
   * @param constructorName the applicable constructor
   * @param parameterTypes the parameter types
   * @return the maximally specific applicable constructors
   */
  public Collection<Constructor> getApplicableConstructors
    (ConstructorName constructorName, Iterable<Type> parameterTypes)
  {
    List<Constructor> replacements = new ArrayList<>();
    Conversions.ConversionCategory replacementCategory = Conversions.ConversionCategory.INCOMPATIBLE;
    for (Constructor constructor : getDeclaredConstructors())
    {
      Conversions.ConversionCategory c =
        Conversions.memberConversionCategory(constructorName, parameterTypes, constructor);

      assert c != Conversions.ConversionCategory.IDENTICAL;

      if (c != Conversions.ConversionCategory.INCOMPATIBLE)
      {
        switch (Integer.signum(c.compareTo(replacementCategory)))
        {
        default:
          continue;
        case 0:
          break;
        case 1:
          replacementCategory = c;
          replacements = new ArrayList<>();
          break;
        }

        replacements.add(constructor);
      }
    }

    return Conversions.maximallySpecificConstructor(replacements);
  }

  /**
   * Returns the method declared in this type with the same name, or null
   * if the method is not declared in this type.
   *
   * @param name the unique name for the method
   * @return the method declared in this type with the same name, or null
   * @see #getDeclaredConstructor(ConstructorName)
   * @see #getDeclaredOrInheritedMethod(MethodName)
   */
  public Method getDeclaredMethod(MethodName name)
  {
    int index =
      Arrays.binarySearch(declaredMembers, name, MEMBER_NAME_COMPARATOR);

    return (index >= 0) ? (Method) declaredMembers[index] : null;
  }

  /**
   * Returns the method declared in this type, or otherwise the methods
   * inherited by this type, with the same name.
   *
   * <p>This method does not implement method invocation algorithms or their
   * impacts on method visibility or overriding.
   *
   * @param name the name of the method
   * @return the declared or inherited methods with the same name
   * @see #getInheritedMethod(MethodName)
   */
  public OverrideEquivalentMethod getDeclaredOrInheritedMethod(MethodName name)
  {
    Method method = getDeclaredMethod(name);
    if (method != null) return new OverrideEquivalentMethod(method);

    return getInheritedMethod(name);
  }

  /**
   * Returns the methods inherited by this type with the same name.  The
   * result is empty if no such method is inherited.
   *
   * <p>This method does not implement method invocation algorithms or their
   * impacts on method visibility or overriding.
   *
   * @param name the name of the method
   * @return the methods inherited by this type with the same name
   * @see #getDeclaredMethod(MethodName)
   */
  public OverrideEquivalentMethod getInheritedMethod(MethodName name)
  {
    return getMethod(name, getSuperClass(), getInterfaces());
  }

  /**
   * This method does the work for {@link #getInheritedMethod}.  Superclasses
   * are searched first, then the given interfaces, then the interfaces of the
   * superclasses.
   *
   * @param name the unique name for the method
   * @param superClass the super class to start the search at
   * @param superInterfaces the interfaces for the class
   * @return the methods found with the same name
   */
  static OverrideEquivalentMethod getMethod
    (MethodName name, Type superClass, Iterable<Type> superInterfaces)
  {
    OverrideEquivalentMethod methods = new OverrideEquivalentMethod(name);

    int layer = 0;
    for (Type c = superClass; c != null; c = c.getSuperClass())
    {
      Method method = c.getDeclaredMethod(name);
      if (method != null)
      {
        methods.collect(layer, method);
        if (!methods.isEmpty()) return methods;
      }

      layer++;
    }

    // Then search the interfaces.

    interfaceInheritedMethods(superInterfaces, name, methods, layer);
    if (!methods.isEmpty()) return methods;
    for (Type c = superClass; c != null; c = c.getSuperClass())
    {
      layer++;
      interfaceInheritedMethods(c.getInterfaces(), name, methods, layer);
      if (!methods.isEmpty()) return methods;
    }
    return methods;
  }

  /**
   * {@link #getInheritedMethod} helper method to collect the methods declared
   * in the interfaces or, where not declared, in their superinterfaces.
   *
   * @param interfaces the interfaces to check
   * @param name the name of the method
   * @param methods the methods collected
   * @param layer the layer to check
   */
  private static void interfaceInheritedMethods
    (Iterable<Type> interfaces, MethodName name, OverrideEquivalentMethod methods, int layer)
  {
    for (Type type : interfaces)
    {
      Method method = type.getDeclaredMethod(name);
      if (method != null)
      {
        if (method.isStatic())
          continue; // static interface methods are not inherited
        methods.collect(layer, method);
      }
      else
        interfaceInheritedMethods(type.getInterfaces(), name, methods, layer);
    }
  }

  /**
   * Returns the declared methods in this type with the same simple name.
   *
   * @param simpleMethodName the simple method name
   * @return the declared methods in this type with the same name
   */
  public Iterable<Method> getDeclaredMethods(final String simpleMethodName)
  {
    return Iterables.filteredIterable
      (declaredMembers,
       m -> m.getKind().isMethod() && simpleMethodName.equals(m.getSimpleName()),
       Method.class::cast);
  }

  /**
   * Returns all methods with the same simple name declared in this type, its
   * superclasses, and the interfaces directly implemented by these, grouped
   * by method name.
   *
   * @param   simpleMethodName the simple method name
   * @return  all methods in this type and its supertypes with the same name
   * @see #getDeclaredOrInheritedMethod(MethodName)
   * @see #getInheritedMethod(MethodName)
   */
  public Iterable<OverrideEquivalentMethod> getDeclaredOrInheritedMethods
    (final String simpleMethodName)
  {
    Map<MethodName, OverrideEquivalentMethod> methods =
      new TreeMap<>(MEMBER_NAME_COMPARATOR);

    int layer = 0;
    for (Type clas = this; clas != null; clas = clas.getSuperClass())
    {
      for (Method method : clas.getDeclaredMethods(simpleMethodName))
      {
        MethodName name = method.getName();
        methods.computeIfAbsent(name, v -> new OverrideEquivalentMethod(name))
          .collect(layer, method);
      }
      layer++;
    }

    for (Type clas = this; clas != null; clas = clas.getSuperClass())
    {
        for (Type interfac : clas.getInterfaces())
        {
          for (Method method : interfac.getDeclaredMethods(simpleMethodName))
          {
            MethodName name = method.getName();
            methods.computeIfAbsent(name, v -> new OverrideEquivalentMethod(name))
              .collect(layer, method);
          }
        }
      layer++;
    }

    return methods.values();
  }

  /**
   * Finds the most applicable methods for the specified method name, using
   * the parameter types named by the method name.
   *
   * @param methodName the method to check
   * @return the maximally specific applicable methods
   * @see #getDeclaredMethod(MethodName)
   * @see #getDeclaredOrInheritedMethod(MethodName)
   * @see #getApplicableMethods(MethodName, Iterable)
   */
  public Collection<OverrideEquivalentMethod> getApplicableMethods(MethodName methodName)
  {
    return getApplicableMethods
      (methodName, Iterables.iterable(getModel().findTypes
        (methodName.getParameters(), "parameter type", methodName)));
  }

  /**
   * Finds the most applicable methods for the specified method name.  Only
   * the declared or inherited methods with the best conversion category are
   * considered, and of these the maximally specific ones are returned.
   *
   * @param methodName the applicable methods
   * @param parameterTypes the parameter types
   * @return the maximally specific applicable methods
   */
  public Collection<OverrideEquivalentMethod> getApplicableMethods
    (MethodName methodName, Iterable<Type> parameterTypes)
  {
    List<OverrideEquivalentMethod> replacements = new ArrayList<>();
    Conversions.ConversionCategory replacementCategory = Conversions.ConversionCategory.INCOMPATIBLE;
    for (OverrideEquivalentMethod methodOem :
      getDeclaredOrInheritedMethods(methodName.getSimpleName()))
    {
      Method method = methodOem.getMethod();
      Conversions.ConversionCategory c =
        Conversions.memberConversionCategory(methodName, parameterTypes, method);
      if (c != Conversions.ConversionCategory.INCOMPATIBLE)
      {
        switch (Integer.signum(c.compareTo(replacementCategory)))
        {
        default:
          continue;
        case 0:
          break;
        case 1:
          replacementCategory = c;
          replacements = new ArrayList<>();
          break;
        }

        replacements.add(methodOem);
      }
    }

    return Conversions.maximallySpecificMethod(replacements);
  }

  /**
   * Returns the field declared in this type with the same name, or null if
   * the field is not declared in this type.
   *
   * @param fieldName the name of the field
   * @return the field declared in this type with the same name, or null
   * @see #getDeclaredOrInheritedField(FieldName)
   */
  public Field getDeclaredField(FieldName fieldName)
  {
    return (Field) getDeclaredMember(fieldName);
  }

  /**
   * Returns the field declared or inherited by this type with the same name,
   * or null if the field is not declared or inherited by this type.  The
   * superclasses are searched before the interfaces.
   *
   * @param fieldName the name of the field
   * @return the field declared or inherited by this type with the same name,
   *         or null if the field was not found
   * @see #getDeclaredField(FieldName)
   */
  public Field getDeclaredOrInheritedField(FieldName fieldName)
  {
    // Look up the field declared in this type.

    Field field = getDeclaredField(fieldName);
    if (field != null) return field;

    // Then the inherited fields.

    for (Type c = getSuperClass(); c != null; c = c.getSuperClass())
    {
      field = c.getDeclaredField(fieldName);
      if (field != null) return field;
    }

    for (Type c = this; c != null; c = c.getSuperClass())
      for (Type i : c.getInterfaces())
      {
        field = i.getDeclaredOrInheritedField(fieldName);
        if (field != null) return field;
      }

    return null;
  }

  /*----------------------------------------------------------------------------
   * COMPARATOR METHODS
   *--------------------------------------------------------------------------*/

  /**
   * Compare this type to another {@code Type} for ordering.
   *
   * @param that   a type
   * @return       {@code < 0, 0, > 0} when this type is less than, equal to,
   *               or greater than {@code that} type
   */
  public int compareTo(Type that)
  {
    return getName().compareTo(that.getName());
  }

  /**
   * Compare this type to another {@code Type} by unqualified name.
   *
   * @param that   a type
   * @return       {@code < 0, 0, > 0} when this type is less than, equal to,
   *               or greater than {@code that} type
   */
  public int compareToUnqualified(Type that)
  {
    return getName().compareToUnqualified(that.getName());
  }
}
