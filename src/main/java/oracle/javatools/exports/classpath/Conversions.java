/*
 * Stateless tests that decide how one Type converts to another, following the Java language's
 * identity, widening primitive, widening reference, boxing and unboxing conversions.
 * memberTypeConversion and typeConversionCategory apply those tests in a fixed order,
 * memberConversionCategory extends them across whole parameter lists with fixed or variable arity,
 * and the maximallySpecific methods use that to drop less specific constructors or methods from a
 * candidate set.
 */
package oracle.javatools.exports.classpath;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import oracle.javatools.exports.common.Arrays;
import oracle.javatools.exports.name.MemberName;

/**
 * Collection of static methods to identify predefined, widening and narrowing
 * conversions among Java types.
 */
public class Conversions {

	static boolean isIdentityConversion(Type source, Type target) {
		return Objects.equals(source, target);
	}

	/**
	 * Compares by source names; e.g. char to int is true, while char to short and byte to char are
	 * false.
	 */
	static boolean isWideningPrimitiveConversion(Type source, Type target) {
		if (!(source.isPrimitive() && target.isPrimitive())) {
			return false;
		}
		String sourceName = source.getSourceName();
		String targetName = target.getSourceName();
		switch (sourceName) {
			case "boolean":
				return false;
			case "byte":
				return Arrays.isContained(targetName, new String[]{"short", "int", "long", "float", "double"});
			case "short":
				return Arrays.isContained(targetName, new String[]{"int", "long", "float", "double"});
			case "char":
				return Arrays.isContained(targetName, new String[]{"int", "long", "float", "double"});
			case "int":
				return Arrays.isContained(targetName, new String[]{"long", "float", "double"});
			case "long":
				return Arrays.isContained(targetName, new String[]{"float", "double"});
			case "float":
				return Arrays.isContained(targetName, new String[]{"double"});
			case "double":
				return false;
		}
		return false;
	}

	/**
	 * Array targets compare component types recursively: String[] to Object[] holds via String to
	 * Object, but int[] to long[] fails because long is not a reference type.
	 */
	static boolean isWideningReferenceConversion(Type source, Type target) {
		if (target.isArray()) {
			return source.isArray() && isWideningReferenceConversion(source.getComponentType(), target.getComponentType());
		}
		if ((!source.isReferenceType() && !source.isArray()) || !target.isReferenceType()) {
			return false;
		}
		// Starts at the superclass, so a type is never its own widening target; identity is tested
		// separately.
		for (Type c = source.getSuperClass(); c != null; c = c.getSuperClass()) {
			if (target.equals(c)) {
				return true;
			}
		}
		// Checks interfaces of the source and of each of its superclasses, including super-interfaces.
		for (Type c = source; c != null; c = c.getSuperClass()) {
			if (isInterfaceOf(c, target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first over declared interfaces and their super-interfaces.
	 */
	private static boolean isInterfaceOf(Type type, Type target) {
		for (Type i : type.getInterfaces()) {
			if (target.equals(i) || isInterfaceOf(i, target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Covers boxing followed by widening, keyed on the target's parent source name and then its
	 * own source name: int to java.lang.Number is true, int to java.lang.Long false, char to
	 * Number false; only Serializable is accepted under java.io.
	 */
	static boolean isBoxingConversion(Type source, Type target) {
		if (!source.isPrimitive() || target.isPrimitive()) {
			return false;
		}
		String targetKey = target.getSourceName();
		switch (target.getParent().getSourceName()) {
			case "java.io":
				return "Serializable".equals(targetKey);
			case "java.lang":
				switch (source.getSourceName()) {
					case "boolean":
						return Arrays.isContained(targetKey, new String[]{"Boolean", "Object", "Comparable"});
					case "byte":
						return Arrays.isContained(targetKey, new String[]{"Byte", "Number", "Object", "Comparable"});
					case "short":
						return Arrays.isContained(targetKey, new String[]{"Short", "Number", "Object", "Comparable"});
					case "char":
						return Arrays.isContained(targetKey, new String[]{"Character", "Object", "Comparable"});
					case "int":
						return Arrays.isContained(targetKey, new String[]{"Integer", "Number", "Object", "Comparable"});
					case "long":
						return Arrays.isContained(targetKey, new String[]{"Long", "Number", "Object", "Comparable"});
					case "float":
						return Arrays.isContained(targetKey, new String[]{"Float", "Number", "Object", "Comparable"});
					case "double":
						return Arrays.isContained(targetKey, new String[]{"Double", "Number", "Object", "Comparable"});
					default:
						return false;
				}
		}
		return false;
	}

	/**
	 * Covers unboxing followed by primitive widening: Character to long is true, Short to char is
	 * false; only java.lang wrappers qualify.
	 */
	static boolean isUnboxingConversion(Type source, Type target) {
		if (source.isPrimitive() || !"java.lang".equals(source.getPackage().getSourceName()) || !target.isPrimitive()) {
			return false;
		}
		String targetKey = target.getSourceName();
		switch (source.getSourceName()) {
			case "Boolean":
				return Arrays.isContained(targetKey, new String[]{"boolean"});
			case "Byte":
				return Arrays.isContained(targetKey, new String[]{"byte", "short", "int", "long", "float", "double"});
			case "Short":
				return Arrays.isContained(targetKey, new String[]{"short", "int", "long", "float", "double"});
			case "Character":
				return Arrays.isContained(targetKey, new String[]{"char", "int", "long", "float", "double"});
			case "Integer":
				return Arrays.isContained(targetKey, new String[]{"int", "long", "float", "double"});
			case "Long":
				return Arrays.isContained(targetKey, new String[]{"long", "float", "double"});
			case "Float":
				return Arrays.isContained(targetKey, new String[]{"float", "double"});
			case "Double":
				return Arrays.isContained(targetKey, new String[]{"double"});
			default:
				return false;
		}
	}

	enum MemberTypeConversion {
		IDENTICAL, NARROWED, WIDENED, BOXED, UNBOXED, UNVOIDED, VOIDED, INCOMPATIBLE
	};

	/**
	 * A null type stands for void: both null gives IDENTICAL through the identity test, which runs
	 * before the null checks. Narrowing is tested first by swapping the arguments, so a long
	 * source with an int target gives NARROWED because int widens to long.
	 */
	static MemberTypeConversion memberTypeConversion(Type source, Type target) {
		if (isIdentityConversion(source, target)) {
			return MemberTypeConversion.IDENTICAL;
		}
		if (source == null) {
			return MemberTypeConversion.UNVOIDED;
		}
		if (target == null) {
			return MemberTypeConversion.VOIDED;
		}
		if (isWideningPrimitiveConversion(target, source)) {
			return MemberTypeConversion.NARROWED;
		}
		if (isWideningReferenceConversion(target, source)) {
			return MemberTypeConversion.NARROWED;
		}
		if (isWideningPrimitiveConversion(source, target)) {
			return MemberTypeConversion.WIDENED;
		}
		if (isWideningReferenceConversion(source, target)) {
			return MemberTypeConversion.WIDENED;
		}
		if (isBoxingConversion(source, target)) {
			return MemberTypeConversion.BOXED;
		}
		if (isUnboxingConversion(source, target)) {
			return MemberTypeConversion.UNBOXED;
		}
		return MemberTypeConversion.INCOMPATIBLE;
	}

	/**
	 * Constants run from worst to best, and worst and best rely on this declaration order via
	 * compareTo, so reordering them changes every ranking.
	 */
	enum ConversionCategory {
		INCOMPATIBLE, VARIABLE, LOOSE, STRICT, IDENTICAL;
		public boolean isIncompatible() {
			return this == INCOMPATIBLE;
		}
		public boolean isIdentical() {
			return this == IDENTICAL;
		}

		/**
		 * e.g. worst(STRICT, LOOSE) is LOOSE and best(STRICT, LOOSE) is STRICT; on a tie either
		 * argument is the same value.
		 */
		public static ConversionCategory worst(ConversionCategory left, ConversionCategory right) {
			return left.compareTo(right) < 0 ? left : right;
		}

		public static ConversionCategory best(ConversionCategory left, ConversionCategory right) {
			return left.compareTo(right) > 0 ? left : right;
		}
	}

	/**
	 * Unlike memberTypeConversion this has no narrowing or void outcome; anything outside
	 * identity, widening and boxing is INCOMPATIBLE.
	 */
	static ConversionCategory typeConversionCategory(Type source, Type target) {
		if (isIdentityConversion(source, target)) {
			return ConversionCategory.IDENTICAL;
		}
		if (isWideningPrimitiveConversion(source, target)) {
			return ConversionCategory.STRICT;
		}
		if (isWideningReferenceConversion(source, target)) {
			return ConversionCategory.STRICT;
		}
		if (isBoxingConversion(source, target)) {
			return ConversionCategory.LOOSE;
		}
		if (isUnboxingConversion(source, target)) {
			return ConversionCategory.LOOSE;
		}
		return ConversionCategory.INCOMPATIBLE;
	}

	static <T extends Member<T>> ConversionCategory memberConversionCategory(T source, T target) {
		MemberName sourceName = source.getName();
		Iterable<Type> sourceParameterTypes = source.getParameterTypes();
		return memberConversionCategory(sourceName, sourceParameterTypes, target);
	}

	/**
	 * Asks whether the source's parameter list can be passed to the target, which makes the source
	 * at least as specific. Simple names must match, then one of four arity cases applies.
	 */
	static <T extends Member<T>> ConversionCategory memberConversionCategory(MemberName sourceName,
			Iterable<Type> sourceParameterTypes, T target) {
		if (!sourceName.getSimpleName().equals(target.getSimpleName())) {
			return ConversionCategory.INCOMPATIBLE;
		}
		Iterator<Type> sourceParameters = sourceParameterTypes.iterator();
		Iterator<Type> targetParameters = target.getParameterTypes().iterator();
		// Both fixed: counts must match and the result is the worst per-parameter category, e.g.
		// (int, String) against (long, Object) gives STRICT.
		if (sourceName.isFixedArity() && target.isFixedArity()) {
			if(sourceName.getArity()!=target.getArity()){
				return ConversionCategory.INCOMPATIBLE;
			}
			ConversionCategory compatibility = ConversionCategory.IDENTICAL;
			for (int i = 0; i < sourceName.getArity(); i++) {
				compatibility = ConversionCategory.worst(compatibility, typeConversionCategory(sourceParameters.next(), targetParameters.next()));
				if(compatibility.isIncompatible()){
					return ConversionCategory.INCOMPATIBLE;
				}
			}
			return compatibility;
		} else if (sourceName.isFixedArity() && target.isVariableArity()) {
			// The source may have one parameter fewer than the target, leaving the varargs empty;
			// e.g. (String) against (String, int...) passes the prefix and returns VARIABLE
			// without reading the array type.
			if (sourceName.getArity() < target.getArity() - 1) {
				return ConversionCategory.INCOMPATIBLE;
			}
			for (int i = 0; i < target.getArity() - 1; i++) {
				if(typeConversionCategory(sourceParameters.next(), targetParameters.next()).isIncompatible()){
					return ConversionCategory.INCOMPATIBLE;
				}
			}
			Type arrayType = targetParameters.next();
			Type componentType = arrayType.getComponentType();
			// With equal arity the last source parameter may match the array itself or its
			// component, whichever category is better.
			if (sourceName.getArity() == target.getArity()) {
				Type type = sourceParameters.next();
				if(ConversionCategory.best(typeConversionCategory(type, arrayType), typeConversionCategory(type, componentType)).isIncompatible()){
					return ConversionCategory.INCOMPATIBLE;
				}
			} else if (sourceName.getArity() > target.getArity()) {
				while(sourceParameters.hasNext()){
					if(typeConversionCategory(sourceParameters.next(), componentType).isIncompatible()){
						return ConversionCategory.INCOMPATIBLE;
					}
				}
			}
			return ConversionCategory.VARIABLE;
		} else if (sourceName.isVariableArity() && target.isFixedArity()) {
			return ConversionCategory.INCOMPATIBLE;
		} else { // sourceName.isVariableArity() && target.isVariableArity()
			// Both variable: the target may not have more parameters. Example: source (int,
			// int...) against target (int...): the middle int converts to the component int, then
			// int[] to int[] is identical, giving VARIABLE.
			if (target.getArity() > sourceName.getArity()) {
					return ConversionCategory.INCOMPATIBLE;
			}
			for (int i = 0; i < target.getArity() - 1; i++) {
				if(typeConversionCategory(sourceParameters.next(), targetParameters.next()).isIncompatible()){
					return ConversionCategory.INCOMPATIBLE;
				}
			}
			Type targetArrayType = targetParameters.next();
			Type targetComponentType = targetArrayType.getComponentType();
			for (int i = target.getArity() - 1; i < sourceName.getArity() - 1; i++) {
				if(typeConversionCategory(sourceParameters.next(), targetComponentType).isIncompatible()){
					return ConversionCategory.INCOMPATIBLE;
				}
			}
			if(typeConversionCategory(sourceParameters.next(), targetArrayType).isIncompatible()){
				return ConversionCategory.INCOMPATIBLE;
			}
			return ConversionCategory.VARIABLE;
		}
	}

	/**
	 * A target is removed whenever some other candidate converts to it by STRICT, LOOSE or
	 * VARIABLE; IDENTICAL does not remove, so constructors with equal parameter lists both remain.
	 * Loops walk the original collection while removing from a copy that keeps input order; inputs
	 * of size 0 or 1 are returned as given.
	 */
	static Collection<Constructor> maximallySpecificConstructor(Collection<Constructor> members) {
		if (members.size() <= 1) {
			return members;
		}
		Set<Constructor> moreSpecific = new LinkedHashSet<Constructor>(members);
		for (Constructor source : members) {
			for (Constructor target : members) {
				if (source == target) {
					continue;
				}
				switch (memberConversionCategory(source, target)) {
					case VARIABLE:
					case LOOSE:
					case STRICT:
						// Falls into the empty default, which only ends the switch.
						moreSpecific.remove(target);
					default:
						;
				}
			}
		}
		return moreSpecific;
	}


	/**
	 * Same pruning as for constructors, except entries without a Method are skipped on both sides
	 * and so always remain in the result.
	 */
	static Collection<OverrideEquivalentMethod> maximallySpecificMethod(Collection<OverrideEquivalentMethod> methods) {
		if (methods.size() <= 1) {
			return methods;
		}
		Set<OverrideEquivalentMethod> moreSpecific = new LinkedHashSet<>(methods);
		for (OverrideEquivalentMethod sourceOem : methods) {
			Method source = sourceOem.getMethod();
			if(source==null){
				continue;
			}
			for (OverrideEquivalentMethod targetOem : methods) {
				Method target = targetOem.getMethod();
				if (target==null || sourceOem == targetOem) {
					continue;
				}
				switch (memberConversionCategory(source, target)) {
					case VARIABLE:
					case LOOSE:
					case STRICT:
						moreSpecific.remove(targetOem);
					default:
						;
				}
			}
		}
		return moreSpecific;
	}


}
