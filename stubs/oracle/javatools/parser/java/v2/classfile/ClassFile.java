/*
 * Small replacement for a class of an outside library (oracle.javatools.parser.java.v2.classfile) that cannot be had. It was written only from what
 * this project's callers use (oracle.javatools.exports.classpath.ClassReader and
 * ClassPathModel); the class file itself is parsed by ASM (org.ow2.asm:asm).
 */
package oracle.javatools.parser.java.v2.classfile;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The parts of one class file that the project reads: names, flags, source file, the
 * Deprecated attribute, fields, methods, constructors and declaration annotations.
 * <p>
 * Everything is read in the constructor and copied out, so the object stays valid after the
 * byte array it was made from is reused. Class names are in internal form
 * ({@code java/util/Map$Entry}), descriptors are the erased ones from the class file. Arrays
 * returned by the getters are never {@code null} and must not be modified.
 */
public class ClassFile {
    /** ASM reports some attributes as flags above the 16 bits of the class file. */
    private static final int CLASS_FILE_FLAGS = 0xFFFF;
    private static final String DEPRECATED = "Ljava/lang/Deprecated;";

    private static final ClassAnnotation[] NO_ANNOTATIONS = {};
    private static final ClassMethod[] NO_METHODS = {};
    private static final ClassField[] NO_FIELDS = {};
    private static final Name[] NO_NAMES = {};

    private String fullClassName;
    private int modifiers;
    /** Whether the class has an InnerClasses entry for itself (member, local or anonymous). */
    private boolean nested;
    private Name baseClass;
    private Name[] baseInterfaces = NO_NAMES;
    private Name outerClass;
    private boolean anonymous;
    private boolean local;
    private String sourceFilename;
    private boolean deprecated;
    private ClassAnnotation[] annotations = NO_ANNOTATIONS;
    private ClassMethod[] constructors = NO_METHODS;
    private ClassMethod[] methods = NO_METHODS;
    private ClassField[] fields = NO_FIELDS;

    /**
     * Parses a class file.
     *
     * @param bytes  the buffer holding the class file from offset 0; it may be longer
     * @param length the number of valid bytes in the buffer
     * @param unused not used; callers pass {@code null}
     * @throws IOException if the bytes are not a class file that ASM can read (also for class
     *                     file versions newer than ASM knows)
     */
    public ClassFile(byte[] bytes, int length, Object unused) throws IOException {
        if (bytes == null || length < 0 || length > bytes.length) {
            throw new IOException("invalid class file buffer");
        }
        if (length < 10 || (bytes[0] & 0xFF) != 0xCA || (bytes[1] & 0xFF) != 0xFE
                || (bytes[2] & 0xFF) != 0xBA || (bytes[3] & 0xFF) != 0xBE) {
            throw new IOException("not a class file");
        }
        // ASM does not stop at the given length, so a truncated file must not see stale bytes
        // of a longer (pooled) buffer.
        byte[] data = length == bytes.length ? bytes : Arrays.copyOf(bytes, length);
        try {
            new ClassReader(data).accept(new Reader(), ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
        } catch (RuntimeException exception) {
            throw new IOException("class file not readable: " + exception, exception);
        }
        if (fullClassName == null) {
            throw new IOException("class file without a class name");
        }
    }

    /** The class name in internal form, e.g. {@code java/util/Map$Entry}. */
    public String getFullClassName() {
        return fullClassName;
    }

    /**
     * The access flags as {@link java.lang.reflect.Modifier} bits. For a nested class these are
     * the flags of its own InnerClasses entry (which carry static, protected and private);
     * otherwise the class flags without ACC_SUPER.
     */
    public int getModifiers() {
        return modifiers;
    }

    /** The super class in internal form, {@code null} for java/lang/Object and module-info. */
    public Name getBaseClass() {
        return baseClass;
    }

    /** The direct super interfaces in internal form. */
    public Name[] getBaseInterfaces() {
        return baseInterfaces;
    }

    /**
     * The declaring class of a member class in internal form, from the class's own InnerClasses
     * entry; {@code null} for top-level, local and anonymous classes.
     */
    public Name getOuterClass() {
        return outerClass;
    }

    /** Whether the class's own InnerClasses entry has no simple name. */
    public boolean isAnonymous() {
        return anonymous;
    }

    /** Whether the class's own InnerClasses entry has a simple name but no declaring class. */
    public boolean isLocal() {
        return local;
    }

    /** The SourceFile attribute, {@code null} if absent. */
    public String getSourceFilename() {
        return sourceFilename;
    }

    /** Whether the class has the Deprecated attribute or a {@code @Deprecated} annotation. */
    public boolean isDeprecated() {
        return deprecated;
    }

    /** Visible and invisible (CLASS retention) declaration annotations. */
    public ClassAnnotation[] getDeclaredAnnotations() {
        return annotations;
    }

    /** The {@code <init>} methods in class file order. */
    public ClassMethod[] getDeclaredConstructors() {
        return constructors;
    }

    /** All methods except {@code <init>} and {@code <clinit>}, in class file order. */
    public ClassMethod[] getDeclaredMethods() {
        return methods;
    }

    /** All fields in class file order. */
    public ClassField[] getDeclaredFields() {
        return fields;
    }

    @Override
    public String toString() {
        return "ClassFile[" + fullClassName + "]";
    }

    // ---------------------------------------------------------------------------------------

    /** What methods, constructors and fields have in common. */
    abstract static class ClassMember {
        private final int modifiers;
        final String name;
        private final String descriptor;
        private boolean deprecated;
        private ClassAnnotation[] annotations = NO_ANNOTATIONS;

        ClassMember(int access, String name, String descriptor) {
            this.modifiers = access & CLASS_FILE_FLAGS;
            this.deprecated = (access & Opcodes.ACC_DEPRECATED) != 0;
            this.name = name;
            this.descriptor = descriptor;
        }

        /** Collects a declared annotation of this member. */
        AnnotationVisitor visitAnnotation(String annotationDescriptor) {
            deprecated |= DEPRECATED.equals(annotationDescriptor);
            return new Elements(elements -> annotations = add(annotations, elements.toAnnotation(annotationDescriptor)));
        }

        /** The access flags (for methods including bridge, varargs and synthetic). */
        public int getModifiers() {
            return modifiers;
        }

        /** The erased descriptor, e.g. {@code (ILjava/lang/String;)V} or {@code I}. */
        public String getDescriptor() {
            return descriptor;
        }

        public ClassAnnotation[] getDeclaredAnnotations() {
            return annotations;
        }

        public boolean isDeprecated() {
            return deprecated;
        }
    }

    /** A method or constructor. */
    public static final class ClassMethod extends ClassMember {
        ClassMethod(int access, String name, String descriptor) {
            super(access, name, descriptor);
        }

        /** The simple name; {@code <init>} for constructors. */
        public String getMethodName() {
            return name;
        }
    }

    /** A field. */
    public static final class ClassField extends ClassMember {
        private final Object constantValue;

        ClassField(int access, String name, String descriptor, Object value) {
            super(access, name, descriptor);
            this.constantValue = constant(descriptor, value);
        }

        /** The class file keeps boolean, char, byte and short constants as int. */
        private static Object constant(String descriptor, Object value) {
            if (value instanceof Integer) {
                int i = (Integer) value;
                switch (descriptor) {
                case "Z": return i != 0;
                case "C": return (char) i;
                case "B": return (byte) i;
                case "S": return (short) i;
                default: break;
                }
            }
            return value;
        }

        public String getFieldName() {
            return name;
        }

        /**
         * The ConstantValue attribute boxed as the field's type (Boolean, Character, Byte,
         * Short, Integer, Long, Float, Double or String), {@code null} if absent.
         */
        public Object getConstantValue() {
            return constantValue;
        }
    }

    /** An annotation with its elements as parallel name and value arrays. */
    public static final class ClassAnnotation {
        private final Name type;
        private final String[] names;
        private final ComponentValue[] values;

        ClassAnnotation(String descriptor, String[] names, ComponentValue[] values) {
            this.type = new Name(descriptor);
            this.names = names;
            this.values = values;
        }

        /** The type descriptor, e.g. {@code Loracle/javatools/annotations/Exported;}. */
        public Name getAnnotationType() {
            return type;
        }

        /** The names of the elements present in the class file (defaults are not included). */
        public String[] getComponentNames() {
            return names;
        }

        /** The values, parallel to {@link #getComponentNames()}. */
        public ComponentValue[] getComponentValues() {
            return values;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder("@").append(type).append('(');
            for (int i = 0; i < names.length; i++) {
                text.append(i == 0 ? "" : ", ").append(names[i]).append('=').append(values[i]);
            }
            return text.append(')').toString();
        }
    }

    /** The value of one annotation element. */
    public static final class ComponentValue {
        private final Object value;

        ComponentValue(Object value) {
            this.value = value;
        }

        /**
         * A String, a boxed primitive, an {@link EnumReference}, a {@link Name} holding the
         * descriptor of a class literal, a nested {@link ClassAnnotation}, or an
         * {@code Object[]} of such values for an array.
         */
        public Object getComponentValue() {
            return value;
        }

        @Override
        public String toString() {
            return value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
        }
    }

    /** An enum constant used as an annotation value. */
    public static final class EnumReference {
        private final Name type;
        private final Name name;

        EnumReference(String descriptor, String name) {
            this.type = new Name(descriptor);
            this.name = new Name(name);
        }

        /** The enum type descriptor, e.g. {@code Ljava/lang/annotation/RetentionPolicy;}. */
        public Name getEnumType() {
            return type;
        }

        /** The constant name, e.g. {@code EXPORTED}. */
        public Name getName() {
            return name;
        }

        @Override
        public String toString() {
            return name.toString();
        }
    }

    // ---------------------------------------------------------------------------------------
    // ASM side

    private static ClassAnnotation[] add(ClassAnnotation[] array, ClassAnnotation annotation) {
        ClassAnnotation[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = annotation;
        return result;
    }

    /** Fills the fields of the enclosing ClassFile. */
    private final class Reader extends ClassVisitor {
        private final List<ClassMethod> constructorList = new ArrayList<>();
        private final List<ClassMethod> methodList = new ArrayList<>();
        private final List<ClassField> fieldList = new ArrayList<>();

        Reader() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            fullClassName = name;
            if (!nested) {
                modifiers = access & CLASS_FILE_FLAGS & ~Opcodes.ACC_SUPER;
            }
            deprecated |= (access & Opcodes.ACC_DEPRECATED) != 0;
            baseClass = Name.of(superName);
            if (interfaces != null && interfaces.length > 0) {
                baseInterfaces = new Name[interfaces.length];
                for (int i = 0; i < interfaces.length; i++) {
                    baseInterfaces[i] = Name.of(interfaces[i]);
                }
            }
        }

        @Override
        public void visitSource(String source, String debug) {
            sourceFilename = source;
        }

        @Override
        public void visitInnerClass(String name, String outerName, String innerName, int access) {
            if (name.equals(fullClassName)) {
                nested = true;
                modifiers = access & CLASS_FILE_FLAGS;
                outerClass = Name.of(outerName);
                anonymous = innerName == null;
                local = outerName == null && innerName != null;
            }
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            deprecated |= DEPRECATED.equals(descriptor);
            return new Elements(elements -> annotations = add(annotations, elements.toAnnotation(descriptor)));
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
            ClassField field = new ClassField(access, name, descriptor, value);
            fieldList.add(field);
            return new FieldVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String annotationDescriptor, boolean visible) {
                    return field.visitAnnotation(annotationDescriptor);
                }
            };
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            if ("<clinit>".equals(name)) {
                return null;
            }
            ClassMethod method = new ClassMethod(access, name, descriptor);
            ("<init>".equals(name) ? constructorList : methodList).add(method);
            return new MethodVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String annotationDescriptor, boolean visible) {
                    return method.visitAnnotation(annotationDescriptor);
                }
            };
        }

        @Override
        public void visitEnd() {
            constructors = constructorList.toArray(NO_METHODS);
            methods = methodList.toArray(NO_METHODS);
            fields = fieldList.toArray(NO_FIELDS);
        }
    }

    /**
     * Collects the elements of an annotation, or the entries of an array value (names then
     * {@code null}), and hands itself to {@code done} at the end.
     */
    private static final class Elements extends AnnotationVisitor {
        private final List<String> names = new ArrayList<>();
        private final List<Object> values = new ArrayList<>();
        private final Consumer<Elements> done;

        Elements(Consumer<Elements> done) {
            super(Opcodes.ASM9);
            this.done = done;
        }

        private void add(String name, Object value) {
            names.add(name);
            values.add(value);
        }

        @Override
        public void visit(String name, Object value) {
            if (value instanceof Type) {
                // A class literal: kept as its descriptor
                value = new Name(((Type) value).getDescriptor());
            } else if (value != null && value.getClass().isArray()) {
                // ASM hands over arrays of primitives in one piece
                Object[] boxed = new Object[Array.getLength(value)];
                for (int i = 0; i < boxed.length; i++) {
                    boxed[i] = Array.get(value, i);
                }
                value = boxed;
            }
            add(name, value);
        }

        @Override
        public void visitEnum(String name, String descriptor, String value) {
            add(name, new EnumReference(descriptor, value));
        }

        @Override
        public AnnotationVisitor visitAnnotation(String name, String descriptor) {
            return new Elements(nested -> add(name, nested.toAnnotation(descriptor)));
        }

        @Override
        public AnnotationVisitor visitArray(String name) {
            return new Elements(array -> add(name, array.values.toArray()));
        }

        @Override
        public void visitEnd() {
            done.accept(this);
        }

        ClassAnnotation toAnnotation(String descriptor) {
            ComponentValue[] componentValues = new ComponentValue[values.size()];
            for (int i = 0; i < componentValues.length; i++) {
                componentValues[i] = new ComponentValue(values.get(i));
            }
            return new ClassAnnotation(descriptor, names.toArray(new String[0]), componentValues);
        }
    }
}
