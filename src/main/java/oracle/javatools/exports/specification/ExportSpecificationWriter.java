/*
 * Serializes an ExportSpecification into lib-exports XML. Both public write methods open a
 * buffered writer in the configured encoding, one on a local path and one on a URL opened through
 * URLFileSystem, and hand it to the private write method. That method emits the XML declaration
 * and the root element with optional source and owner attributes. It then writes consumers, the
 * domain's subdomains with their exceptions, and packages, each holding its types and their
 * members. Packages, types and members are each sorted first, so the output order does not depend
 * on map iteration order.
 */
package oracle.javatools.exports.specification;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.ide.net.URLFileSystem;
import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.name.FieldName;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.PackageName;
import oracle.javatools.exports.name.TypeName;

public class ExportSpecificationWriter {
    
    /**
     * The same charset both encodes the output and is named in the XML declaration, so the two
     * always agree.
     */
    private Charset encoding = StandardCharsets.UTF_8;

    /**
     * Writes <code>specification</code> to the file <code>path</code> of the local filesystem.
     * @param specification an export specification
     * @param path a path to the local filesystem
     * @throws IOException when trouble ensues
     */
    public void write(ExportSpecification specification, Path path) throws IOException {
        // Try-with-resources flushes and closes the file even when writing fails partway.
        try (BufferedWriter writer = Files.newBufferedWriter(path, encoding)) {
            write(specification, writer);
        }
    }
    
    /**
     * Writes <code>specification</code> to the <code>url</code>.
     * @param specification an export specification
     * @param url a <code>URL</code>
     * @throws IOException when trouble ensues
     */
    public void write(ExportSpecification specification, URL url) throws IOException {
        try (BufferedWriter writer =new BufferedWriter(new OutputStreamWriter(URLFileSystem.openOutputStream(url), encoding))) {
            write(specification, writer);
        }
    }

    /**
     * The root start tag is left open after its attributes and closed with '>' only when the first
     * child is written, so an empty specification becomes a single self-closing element.
     */
    private void write(ExportSpecification specification, BufferedWriter writer) throws IOException {
        
        writer.write("<?xml version=\"1.0\" encoding=\"");
        writer.write(encoding.name());
        writer.write("\" ?>");
        writer.newLine();
        
        writer.write("<lib-exports");
        if (specification.getSource() != null) {
            writer.write(" source=\"");
            writer.write(specification.getSource());
            writer.write('"');
        }
        if (specification.getOwner() != null) {
            writer.write(" owner=\"");
            writer.write(specification.getOwner());
            writer.write('"');
        }
        writer.write(" xmlns=\"http://xmlns.oracle.com/ide/export\"");
        // Counts the children written after the root attributes; only the first increment sees 0
        // and writes the '>' that ends the start tag.
        int rootCloses = 0;
        
        for (String consumer : specification.getConsumers()) {
            if ((rootCloses++) == 0) {
                writer.write('>');
                writer.newLine();
            }
            writeIndent(1, writer);
            writer.write("<consumer team=\"");
            writer.write(consumer.trim());
            writer.write("\"/>");
            writer.newLine();
        }
        ExportDomain domain = specification.getDomain();
        // A non-universal domain closes the root start tag even when it has no subdomains, so the
        // root then ends with an explicit end tag.
        if (!domain.isUniversal()) {
            if (rootCloses++ == 0) {
                writer.write('>');
                writer.newLine();
            }
            for (ExportDomain.Subdomain subdomain : domain.getSubdomains()) {
                if ((rootCloses++) == 0) {
                    writer.write('>');
                    writer.newLine();
                }
                writeIndent(1, writer);
                writer.write("<domain name=\"");
                String name = subdomain.getName();
                // Writes the stored subdomain name without its last character; the except names
                // below are trimmed the same way.
                writer.write(name, 0, name.length()-1);
                List<String> exceptions = subdomain.getExceptions();
                // A subdomain with exceptions becomes an element with nested except children;
                // without exceptions it self-closes on the same line.
                if (!exceptions.isEmpty()) {
                    writer.write("\">");
                    writer.newLine();
                    for (String exception :  exceptions) {
                        writeIndent(2, writer);
                        writer.write("<except name=\"");
                        writer.write(exception, 0, exception.length()-1);
                        writer.write("\"/>");
                        writer.newLine();
                    }
                    writeIndent(1, writer);
                    writer.write("</domain>");
               } else {
                   writer.write("\"/>");
               }
               writer.newLine();
            }
        }
        // Copies the key set into a list so it can be sorted without touching the specification's
        // own map.
        List<PackageName> packages = new ArrayList<>(specification.getPackageNames());
        Collections.sort(packages);
        for (PackageName packageName : packages) {
            PackageExportSpecification packageSpec = specification.getPackage(packageName);
            if (rootCloses++ == 0) {
                writer.write('>');
                writer.newLine();
            }
            writeIndent(1, writer);
            writer.write("<package name=\"");
            packageName.writeSourceName(writer);
            writer.write('"');
            CompatibilityAccess defaultTypeAccess = packageSpec.getDefaultMemberAccess();
            // A package without type specifications self-closes. Its members attribute is omitted
            // for EXPORTED, written for restricted access, and concealed or null access throws
            // because this form cannot express it.
            if (packageSpec.getTypeNames().isEmpty()) {
                if (defaultTypeAccess != CompatibilityAccess.EXPORTED) {
                    if (CompatibilityAccess.isConcealedOrNull(defaultTypeAccess)) {
                        throw new IllegalStateException("package " + packageName + " members attribute not exported or restricted");
                    }
                    writer.write(" members=\"");
                    writer.write(defaultTypeAccess.toString());
                    writer.write('"');
                }
                writer.write("/>");
                writer.newLine();
                continue;
            }

            List<TypeName> types = new ArrayList<>(packageSpec.getTypeNames());
            Collections.sort(types);
            
            /*
             * The package is written as restricted unless one of its types is exported.
             */
            CompatibilityAccess packageAccess = null;
            for (TypeName typeName : types) {
                packageAccess = packageSpec.getType(typeName).getAccess();
                assert(CompatibilityAccess.isExportedOrRestricted(packageAccess));
                if (packageAccess.isExported()) {
                    break;
                }
            }
            // An exported package needs no members attribute, so only the restricted case is
            // written.
            if (packageAccess.isRestricted()) {
                writer.write(" members=\"restricted\"");
            }
            writer.write('>');
            writer.newLine();
            for (TypeName typeName : types) {
                TypeExportSpecification type = packageSpec.getType(typeName);
                String typeKind = packageSpec.isInterface(typeName) ? "interface" : "class";
                CompatibilityAccess typeAccess = type.getAccess();
                CompatibilityAccess typeExtension = type.getExtension();
                assert(CompatibilityAccess.isExportedOrRestricted(typeAccess));
                writeIndent(2, writer);
                writer.write('<');
                writer.write(typeKind);
                writer.write(" name=\"");
                typeName.writeSourceName(writer);
                writer.write('"');
                // An access attribute is written only when the type differs from its package. A
                // reader takes the package value otherwise, and a concealed or null difference
                // throws.
                if (typeAccess != packageAccess) {
                    if (CompatibilityAccess.isConcealedOrNull(typeAccess)) {
                        throw new IllegalStateException("type " + typeName + " access attribute not exported or restricted");
                    }
                    writer.write(" access=\"");
                    writer.write(typeAccess.toString());
                    writer.write('"');
                }
                // Extension is written only when it differs from the type's access, which serves
                // as its default.
                if (typeExtension != typeAccess) {
                    writer.write(" extension=\"");
                    writer.write(typeExtension.toString());
                    writer.write('"');
                }
                CompatibilityAccess defaultMemberAccess = type.getDefaultMemberAccess();
                // A type without member specifications self-closes and carries a members attribute
                // only when its default member access differs from its own access.
                if (type.getMemberNames().isEmpty()) {
                    if (defaultMemberAccess != typeAccess) {
                        writer.write(" members=\"");
                        writer.write(defaultMemberAccess.toString());
                        writer.write('"');
                    }
                    writer.write("/>");

                    writer.newLine();
                    continue;
                }
                writer.write('>');
                writer.newLine();
                
                // Members are sorted like packages and types; each element name is the member kind
                // in lower case.
                List<MemberName> members = new ArrayList<>(type.getMemberNames());
                Collections.sort(members);
                for (MemberName memberName : members) {
                    CompatibilityAccess memberAccess = type.getMember(memberName);
                    writeIndent(3, writer);
                    writer.write('<');
                    writer.write(memberName.getKind().toLowerCase());
                    // Field elements get one extra space before the name attribute; other member
                    // kinds get none.
                    if (memberName instanceof FieldName) {
                        writer.write(' ');
                    }
                    writer.write(" name=\"");
                    memberName.writeSourceName(writer);
                    writer.write('"');
                    // A member inherits its type's access unless the access attribute is written;
                    // as with types, a concealed or null difference throws.
                    if (memberAccess != typeAccess) {
                        if (CompatibilityAccess.isConcealedOrNull(memberAccess)) {
                            throw new IllegalStateException(memberName.getKind().toLowerCase() + " " + memberName + " access attribute not exported or restricted");
                        }
                        writer.write(" access=\"");
                        writer.write(memberAccess.toString());
                        writer.write('"');
                    }
                    writer.write("/>");
                    writer.newLine();
                }
                writeIndent(2, writer);
                writer.write("</");
                writer.write(typeKind);
                writer.write('>');
                writer.newLine();
           }
            
           writeIndent(1, writer);
           writer.write("</package>");
           writer.newLine();
        }
        // If rootCloses is still 0, nothing followed the root attributes, so the root self-closes
        // instead of needing an end tag.
        writer.write(rootCloses++ == 0 ? "/>" : "</lib-exports>");
        writer.newLine();
    }
    
    /**
     * Indents two spaces per level, so depth 3 for members yields six spaces.
     */
    private static void writeIndent(int depth, BufferedWriter writer) throws IOException {
        for (int i = 0; i < depth; i++) {
            writer.write("  ");
        }
    }
}
