/*
 * Reads a class file from disk into a byte array borrowed from the ClassPool, and turns JVM
 * descriptors and binary class names into TypeNames through the NameSpace. parseClassFile may run
 * only while no class file buffer is held, and close gives both pooled buffers back, so each parse
 * is paired with a close before the next one. parseMethodDescriptor fills and returns one shared
 * MethodSignature, so each call overwrites what the previous call returned. The static helpers
 * test JVM access flag bits on a modifiers value.
 */
package oracle.javatools.exports.classpath;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.javatools.exports.file.PathKey;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.name.NameSpace;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.exports.specification.Scanner;
import oracle.javatools.parser.java.v2.classfile.ClassFile;
import oracle.javatools.parser.java.v2.classfile.Name;

/**
 * The ClassReader is a wrapper around {@link ClassFile} that provides the
 * added functionality to
 * <ul>
 * <li>resolve descriptors and class names to {@link TypeName}s through a {@link NameSpace}
 * <li>load class files
 * <li>release its buffers back to the {@link ClassPool} for reuse
 */
public class ClassReader implements AutoCloseable {
	/**
	 * Bit masks over JVM access flags: 0x0001 public plus 0x0004 protected, then also 0x0002
	 * private; the others are single flag bits.
	 */
	static final int PUBLIC_PROTECTED = 0x0005;
	static final int PUBLIC_PROTECTED_PRIVATE = 0x0007;
	static final int BRIDGE = 0x0040;
	static final int SYNTHETIC = 0x1000;
	static final int VARARGS = 0x0080;

	/**
	 * True if either the public or the protected bit is set.
	 */
	static boolean publicOrProtected(final int modifiers) {
		return (PUBLIC_PROTECTED & modifiers) != 0;
	}

	/**
	 * True only when none of the public, protected or private bits is set; e.g. 0x0010 alone gives
	 * true, 0x0004 gives false.
	 */
	static boolean packagePrivate(final int modifiers) {
		return (PUBLIC_PROTECTED_PRIVATE & modifiers) == 0;
	}

	static boolean bridge(final int modifiers) {
		return (modifiers & BRIDGE) != 0;
	}

	static boolean synthetic(final int modifiers) {
		return (modifiers & SYNTHETIC) != 0;
	}

	static boolean varargs(final int modifiers) {
		return (modifiers & VARARGS) != 0;
	}

	/**
	 * Result holder for parseMethodDescriptor; only the first parameterCount entries of
	 * parameterTypeNames belong to the current descriptor, and getParameterTypeNames passes just
	 * that prefix to the NameSpace.
	 */
	class MethodSignature {
		private TypeName[] parameterTypeNames;
		private int parameterCount;
		private TypeName returnTypeName;

		private MethodSignature(final TypeName[] parameterTypeNames, final int parameterCount, final TypeName returnTypeName) {
			this.parameterTypeNames = parameterTypeNames;
			this.parameterCount = parameterCount;
			this.returnTypeName = returnTypeName;
		}

		TypeName[] getParameterTypeNames() {
			return nameSpace.typeNames(parameterTypeNames, parameterCount);
		}

		TypeName getReturnTypeName() {
			return returnTypeName;
		}
	}

	/**
	 * One instance per reader, reused on every non-trivial descriptor; its parameter buffer is
	 * taken from the pool on first use and returned in close.
	 */
	private final MethodSignature methodSignature = new MethodSignature(null, 0, null);

	/**
	 * Shared answer for "()V", so that common case needs neither the scratch buffer nor a scan.
	 */
	private final MethodSignature EMPTY_VOID_SIGNATURE = new MethodSignature(TypeName.EMPTY_ARRAY, 0, TypeName.VOID);

	private final NameSpace nameSpace;
	private final ClassPool classPool;
	/**
	 * Non-null only between parseClassFile and close; the ClassFile built from it reads these
	 * bytes.
	 */
	private byte[] byteBuffer;

	public ClassReader(final ClassPool pool, final NameSpace nameSpace) {
		this.nameSpace = nameSpace;
		this.classPool = pool;
	}

	ClassFile parseClassFile(final Path path, final Log log) throws IOException {
			// Guards against taking a second pool buffer before close has returned the first one.
			if (this.byteBuffer != null) {
				throw new IllegalStateException("class file buffer already open");
			}
			try (SeekableByteChannel channel = Files.newByteChannel(path)) {
				// Read file and create buffer
				long longSize = channel.size();
				// Keeps 8 bytes of headroom below Integer.MAX_VALUE so the cast to int that
				// follows cannot overflow.
				if (longSize > Integer.MAX_VALUE - 8l) {
					throw new IOException("Size " + longSize + " of " + path + " too close to Integer.MAX_VALUE");
				}
				int size = (int) longSize;
				// 512 * 1024 = 524288 bytes; larger files are only traced, then read as usual.
				if (size > 512 * 1024) {
					log.trace("model-large-class", "class size %d at %s", size, new PathKey(path));
				}

				// The pooled array may be longer than size, so the wrap and the ClassFile are both
				// bounded by size rather than by the array length.
				byteBuffer = classPool.acquireClassFileBuffer(size);
				ByteBuffer buffer = ByteBuffer.wrap(byteBuffer, 0, size);
				// A single read call is made; a short read is reported as an error instead of
				// parsing a truncated file.
				int count = channel.read(buffer);
				if (count != size) {
					throw new IOException("Expected " + size + " but got " + count + " bytes from " + path);
				}
				return new ClassFile(byteBuffer, size, null);
			}
	}

	@Override
	public void close()  {
		// Releases both pooled buffers and clears the fields, so a later parse acquires fresh
		// ones.
		classPool.releaseMethodDescriptorBuffer(methodSignature.parameterTypeNames);
		methodSignature.parameterTypeNames = null;
			classPool.releaseClassFileBuffer(byteBuffer);
			byteBuffer = null;
	}

	/**
	 * Example: "(ILjava/lang/String;)[J" gives parameters INT and the String type and returns an
	 * array of LONG. Callers must copy what they need before the next call reuses the object.
	 */
	MethodSignature parseMethodDescriptor(final String descriptor, boolean constructor, Type type) {
		if("()V".equals(descriptor)) {
			return EMPTY_VOID_SIGNATURE;
		}
		// Resets the shared holder; stale entries past parameterCount are left in the buffer but
		// ignored.
		methodSignature.parameterCount = 0;
		if(methodSignature.parameterTypeNames == null) {
			methodSignature.parameterTypeNames = classPool.acquireMethodDescriptorBuffer();
		}
		methodSignature.returnTypeName = null;
		Scanner scanner = new Scanner(descriptor);
		if (scanner.next() != '(') {
			throw new IllegalStateException("malformed descriptor " + scanner.getTrimmedInitialString());
		}
		// The descriptor of a non-static inner class constructor carries the outer instance first;
		// it is dropped when it names the outer type, so Outer$Inner(int) with "(LOuter;I)V"
		// yields just INT.
		if(constructor && type.isNonStaticInnerClass()) {
			// Such a constructor must have at least the outer parameter, so an empty list is
			// rejected.
			if(scanner.next()==')') throw new IllegalStateException("nothing to see here");
			TypeName key = parseFieldDescriptor(scanner);
			if (!type.getOuterType().getName().equals(key)) {
				methodSignature.parameterTypeNames[methodSignature.parameterCount++] = key;
			}
		}
		// Each character before ')' starts one field descriptor, which is parsed and appended in
		// order.
		while (scanner.next() != ')') {
			methodSignature.parameterTypeNames[methodSignature.parameterCount++] = parseFieldDescriptor(scanner);
		}
		if (scanner.next() == 'V') {
			methodSignature.returnTypeName = TypeName.VOID;
		} else {
			methodSignature.returnTypeName = parseFieldDescriptor(scanner);
		}
		// The scanner must be at '\0' after the return type; any trailing text makes the
		// descriptor malformed.
		if (scanner.next() != '\0') {
			throw new IllegalArgumentException("malformed descriptor " + scanner.getTrimmedInitialString());
		}
		return methodSignature;
	}

	/**
	 * Parses one whole field descriptor string, e.g. "[[I" gives an array of array of INT.
	 */
	TypeName parseFieldDescriptor(final String descriptor) {
		Scanner scanner = new Scanner(descriptor);
		scanner.next();
		return parseFieldDescriptor(scanner);
	}
	
	/**
	 * A null name, such as a missing superclass entry, passes through as null.
	 */
	TypeName parseClassName(final Name name) {
		if (name == null) {
			return null;
		}
		return nameSpace.typeNameBinary(name.toString());
	}
	
	/**
	 * Null entries stay null in the array given to the NameSpace; an empty input returns the
	 * shared EMPTY_ARRAY.
	 */
	TypeName[] parseNames(final Name[] names) {
		int count = names.length;
		if (count == 0) {
			return TypeName.EMPTY_ARRAY;
		}
		TypeName[] typeNames = new TypeName[count];
		for (int i = 0; i < count; i++) {
			Name name = names[i];
			if (name != null) {
				typeNames[i] = nameSpace.typeNameBinary(name.toString());
			}
		}
		return nameSpace.typeNames(typeNames);
	}

	/**
	 * Dispatches on the scanner's current character; each primitive letter maps to a fixed
	 * TypeName.
	 */
	private TypeName parseFieldDescriptor(Scanner scanner) {
		if (scanner.done()) {
			throw new IllegalStateException("malformed descriptor " + scanner.getTrimmedInitialString());
		}
		switch (scanner.current()) {
		case 'B': {
			scanner.consume();
			return TypeName.BYTE;
		}
		case 'C': {
			scanner.consume();
			return TypeName.CHAR;
		}
		case 'D': {
			scanner.consume();
			return TypeName.DOUBLE;
		}
		case 'F': {
			scanner.consume();
			return TypeName.FLOAT;
		}
		case 'I': {
			scanner.consume();
			return TypeName.INT;
		}
		case 'J': {
			scanner.consume();
			return TypeName.LONG;
		}
		case 'L': {
			// The binary name begins one past the 'L'; the scan then runs to ';' and fails if
			// input ends first.
			int offset = scanner.index() + 1;
			char c;
			do {
				if (scanner.done()) {
					throw new IllegalStateException("malformed descriptor " + scanner.getTrimmedInitialString());
				}
				c = scanner.next();
			} while (c != ';');
			scanner.consume();
			return nameSpace.typeNameBinary(scanner.getBackingString(), offset, scanner.index());
		}
		case 'S': {
			scanner.consume();
			return TypeName.SHORT;
		}
		case 'Z': {
			scanner.consume();
			return TypeName.BOOLEAN;
		}
		// Arrays recurse on the component, so "[Ljava/lang/String;" becomes an array of the String
		// type.
		case '[': {
			scanner.next();
			return nameSpace.arrayNameGetOrCreate(parseFieldDescriptor(scanner));
		}
		}
		// Any other letter, including 'V' in a field position, is malformed.
		throw new IllegalStateException("malformed descriptor " + scanner.getTrimmedInitialString());
	}
}
