/*
 * Small replacement for a class of an outside library (oracle.javatools.parser.java.v2.classfile) that cannot be had. It was written only from what
 * this project's callers use; the class files themselves are parsed by ASM (see ClassFile).
 */
package oracle.javatools.parser.java.v2.classfile;

/**
 * A name read from a class file, kept exactly as it is stored there: a class name in internal
 * form ({@code java/util/Map$Entry}), an annotation type descriptor
 * ({@code Loracle/javatools/annotations/Exported;}) or an enum constant name
 * ({@code EXPORTED}). Callers use only {@link #toString()}.
 */
public final class Name {
    private final String text;

    public Name(String text) {
        if (text == null) {
            throw new NullPointerException("text");
        }
        this.text = text;
    }

    /** Returns {@code null} for {@code null}, so optional names stay optional. */
    static Name of(String text) {
        return text == null ? null : new Name(text);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Name && ((Name) other).text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    /** The name as stored in the class file. */
    @Override
    public String toString() {
        return text;
    }
}
