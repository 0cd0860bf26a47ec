/*
 * Defines the naming contract shared by packages, types and members. Each element reports its
 * kind, level, parent and package. It renders its name in source, binary or hybrid format, either
 * simple or qualified, as a String, into a StringBuilder or to a Writer. The concrete methods here
 * dispatch on a NameFormat to the matching abstract renderer. toString uses the qualified source
 * form.
 */
package oracle.javatools.exports.name;

import java.io.IOException;
import java.io.Writer;

public abstract class ElementName implements Comparable<ElementName> {

  public abstract ElementKind getKind ();

  public abstract int getLevel ();

  public abstract ElementName getParent ();

  public abstract PackageName getPackage ();

  public abstract String getSimpleName ();

  public abstract String getSourceName ();

  public abstract void writeSourceName (Writer writer) throws IOException;

  public abstract String getQualifiedSourceName ();

  public abstract StringBuilder appendQualifiedSourceName (StringBuilder builder);

  public abstract void writeQualifiedSourceName (Writer writer) throws IOException;

  public abstract String getBinaryName ();

  public abstract void writeBinaryName (Writer writer) throws IOException;

  public abstract String getQualifiedBinaryName ();

  public abstract StringBuilder appendQualifiedBinaryName (StringBuilder builder);

  public abstract void writeQualifiedBinaryName (Writer writer) throws IOException;

  public abstract String getHybridName ();

  public abstract void writeHybridName (Writer writer) throws IOException;

  public abstract String getQualifiedHybridName ();

  public abstract StringBuilder appendQualifiedHybridName (StringBuilder builder);

  public abstract void writeQualifiedHybridName (Writer writer) throws IOException;

  /**
   * Each switch handles the three NameFormat constants. The trailing throw is reached only for a
   * constant that is not listed.
   */
  public String getName (final NameFormat format) {
    switch (format) {
      case HYBRID: return getHybridName();
      case BINARY: return getBinaryName();
      case SOURCE: return getSourceName();
    }
    throw new IllegalStateException("format == " + format);
  }

  public String getQualifiedName (final NameFormat format) {
    switch (format) {
      case HYBRID: return getQualifiedHybridName();
      case BINARY: return getQualifiedBinaryName();
      case SOURCE: return getQualifiedSourceName();
    }
    throw new IllegalStateException("format == " + format);
  }

  public StringBuilder appendQualifiedName (final StringBuilder builder, final NameFormat format) {
    switch (format) {
      case HYBRID: return appendQualifiedHybridName(builder);
      case BINARY: return appendQualifiedBinaryName(builder);
      case SOURCE: return appendQualifiedSourceName(builder);
    }
    throw new IllegalStateException("format == " + format);
  }

  /**
   * This dispatcher returns nothing, so it uses break statements and a default branch in place of
   * a trailing throw.
   */
  public void writeQualifiedName (final Writer writer, final NameFormat format) throws IOException {
    switch (format) {
      case BINARY: writeQualifiedBinaryName(writer); break;
      case HYBRID: writeQualifiedHybridName(writer); break;
      case SOURCE: writeQualifiedSourceName(writer); break;
      default: throw new IllegalStateException("format == " + format);
    }
  }

  /**
   * These methods are redeclared abstract, so every concrete name must define its own ordering,
   * equality and hash instead of inheriting Object's identity-based versions.
   */
  @Override
  public abstract int compareTo (ElementName that);

  @Override
  public abstract boolean equals (Object that);

  @Override
  public abstract int hashCode ();

  /*
   * Uses the qualified SOURCE name.
   */
  @Override
  public String toString () {
    return getQualifiedSourceName();
  }

}
