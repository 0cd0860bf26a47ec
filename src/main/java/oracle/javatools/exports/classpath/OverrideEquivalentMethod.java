package oracle.javatools.exports.classpath;

import oracle.javatools.exports.name.MethodName;

/**
 * Supports tracking of methods through the included classes, interfaces, and
 * their supertypes. Within a linearization of classes, interfaces, and their
 * supertypes, OverrideEquivalentMethod identifies the incumbent method -- the
 * most-specific, concrete and default method, respectively -- and the current
 * classification of that method, that is, whether the method is an abstract
 * method, a concrete class method or a default method.
 *
 */
public class OverrideEquivalentMethod {

	public static enum Kind {
		EMPTY, CLASS_CONCRETE, CLASS_ABSTRACT, DEFAULT, INTERFACE_ABSTRACT
	}

	private final MethodName name;
	private int layer;
	private Kind kind = Kind.EMPTY;
	private Method incumbent;

	OverrideEquivalentMethod(MethodName name) {
		this.name = name;
	}

	/**
	 * Seeds the tracker with the given method as incumbent at layer 0, the most specific layer.
	 */
	OverrideEquivalentMethod(Method method) {
		this.name = method.getName();
		collect(0, method);
	}

	public MethodName getName() {
		return name;
	}

	public Kind getKind() {
		return kind;
	}

	public Method getMethod() {
		return incumbent;
	}

	public boolean isEmpty() {
		return kind == Kind.EMPTY;
	}

	public boolean isClass() {
		return kind == Kind.CLASS_CONCRETE || kind == Kind.CLASS_ABSTRACT;
	}

	public boolean isInterface() {
		return kind == Kind.INTERFACE_ABSTRACT || kind == Kind.DEFAULT;
	}

	public boolean isAbstract() {
		return kind == Kind.CLASS_ABSTRACT || kind == Kind.INTERFACE_ABSTRACT;
	}

	public boolean isConcrete() {
		return kind == Kind.CLASS_CONCRETE || kind == Kind.DEFAULT;
	}

	public boolean isDefault() {
		return kind == Kind.DEFAULT;
	}

	void collect(int layer, Method method) {
		// A method from a deeper layer than the incumbent's is ignored. A method from an equal or
		// shallower layer is examined and sets the current layer, even when the checks below then
		// throw.
		if (this.kind != Kind.EMPTY && layer > this.layer) {
			return;
		}
		this.layer = layer;

		Type type = method.getType();
		final Kind kind;
		if (type.isClass()) {
			kind = method.isAbstract() ? Kind.CLASS_ABSTRACT : Kind.CLASS_CONCRETE;
		} else {
			if (method.isAbstract()) {
				kind = Kind.INTERFACE_ABSTRACT;
			} else {
				kind = Kind.DEFAULT;
			}
		}

		switch (this.kind) {
			default : {
				throw new IllegalStateException("unexpected kind " + kind);
			}
			case EMPTY : {
				this.kind = kind;
				incumbent = method;
				break;
			}
			// A concrete class method settles this name. Any later method from the same or a
			// shallower layer is rejected.
			case CLASS_CONCRETE : {
				throw new IllegalStateException("add " + method + " blocked by " + incumbent);
			}
			// Under an abstract class incumbent, another class method throws and an interface
			// method is ignored.
			case CLASS_ABSTRACT : {
				switch (kind) {
					case CLASS_CONCRETE :
					case CLASS_ABSTRACT :
						throw new IllegalStateException("add class method after interface method: " + method + " after " + incumbent);
				}
				break;
			}
			case DEFAULT :
			case INTERFACE_ABSTRACT : {
				// always take first, a class precedes an interface
				switch (kind) {
					case CLASS_CONCRETE :
					case CLASS_ABSTRACT :
						throw new IllegalStateException("add class method after interface method: " + method + " after " + incumbent);
				}

				// select last interface method among units with the same number, the layer increment should result in a different number
				if (type.isSubtypeOf(incumbent.getType())) {
					// An interface method replaces the incumbent only when its type is a subtype
					// of the incumbent's type, so the more specific interface wins.
					incumbent = method;
					this.kind = kind;
				}
				break;
			}
		}
	}

	@Override
	public boolean equals(Object object) {
		// Equality and hash depend on the incumbent alone, which stays null while the instance is
		// empty.
		return object instanceof OverrideEquivalentMethod
				&& incumbent.equals(((OverrideEquivalentMethod) object).incumbent);
	}

	@Override
	public int hashCode() {
		return incumbent.hashCode();
	}

	@Override
	public String toString() {
		return name.getHybridName() + ":{" + (incumbent != null ? incumbent.getName().getQualifiedHybridName() : "null")
				+ "}";
	}
}
