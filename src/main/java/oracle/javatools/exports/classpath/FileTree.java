package oracle.javatools.exports.classpath;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import oracle.javatools.exports.common.ArrayIteratorIterator;
import oracle.javatools.exports.common.Arrays;
import oracle.javatools.exports.name.NameFormat;
import oracle.javatools.exports.name.NameSpace;
import oracle.javatools.exports.name.PackageName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.util.ArrayMap;

/**
 * A {@code Path} containing a root package hierarchy for a given package name space.
 */
public class FileTree {

    /**
     * Key is a package, value is its type names; contains and getTypeName binary-search each
     * array, so it must be sorted.
     */
    private final Map<PackageName, TypeName[]> typeNames;
    private final int typeNameCount;
    /**
     * Files that could not be read during the walk, keyed by path; the walk continues past them.
     */
    private final Map<Path, IOException> errors;

    /**
     * Records the {@link TypeName}s in each {@link PackageName}.
     * @param basePath Path to a valid directory; or null (an empty package structure is returned)
     * @param nameSpace package and type name space
     */
    public FileTree(Path basePath, NameSpace nameSpace) throws IOException {
        if (basePath != null) {
            Visitor visitor = new Visitor(nameSpace, basePath);
            Files.walkFileTree(basePath, visitor);
            this.typeNames = visitor.getTypeNames();
            this.typeNameCount = visitor.getTypeNameCount();
            this.errors = visitor.getErrors();
        } else {
            this.typeNames = Collections.emptyMap();
            this.typeNameCount = 0;
            this.errors = Collections.emptyMap();
        }
    }

    /**
     * Groups the first typeCount entries of typeNameBuffer by package; the buffer is sorted in
     * place, so the caller's array order changes.
     */
    public FileTree(TypeName[] typeNameBuffer, int typeCount) {
        if (typeCount > 0) {
            int pendingOffset;
            this.typeNames = new TreeMap<PackageName, TypeName[]>();
            Arrays.sort(typeNameBuffer, 0, typeCount);
            PackageName pendingPackage = typeNameBuffer[0].getPackage();
            pendingOffset = 0;
            for (int i = 1; i < typeCount; ++i) {
                TypeName nextType = typeNameBuffer[i];
                PackageName nextPackage = nextType.getPackage();
                // A group ends wherever consecutive packages differ, e.g. [p.A, p.B, q.C] gives p
                // to [p.A, p.B] and q to [q.C].
                if (!nextPackage.equals(pendingPackage)) {
                    int length = i - pendingOffset;
                    TypeName[] types = new TypeName[length];
                    System.arraycopy(typeNameBuffer, pendingOffset, types, 0, length);
                    this.typeNames.put(pendingPackage, types);
                    pendingPackage = nextPackage;
                    pendingOffset = i;
                }
            }
            // The last group is never closed inside the loop, so it is stored here.
            int length = typeCount - pendingOffset;
            TypeName[] names = new TypeName[length];
            System.arraycopy(typeNameBuffer, pendingOffset, names, 0, length);
            this.typeNames.put(pendingPackage, names);
        } else {
            this.typeNames = Collections.emptyMap();
        }
        // Counts every entry given, one per name.
        this.typeNameCount = typeCount;
        this.errors = Collections.emptyMap();
    }

    public FileTree() {
        this.typeNames = Collections.emptyMap();
        this.typeNameCount = 0;
        this.errors = Collections.emptyMap();
    }

    /**
     * Get the total number of type names in this package structure.
     * @return not less than zero, not more than number of files in directory trees being scanned
     */
    public int getTypeCount() {
        return typeNameCount;
    }

    public boolean contains(TypeName name) {
        // A package with no types answers false without searching.
        TypeName[] names = this.typeNames.get(name.getPackage());
        if (names == null) {
            return false;
        }
        return Arrays.binarySearch(names,name) >= 0;
    }

    /**
     * Map a class import to the resolved type name.
     * @param name a fully qualified binary name
     * @return a {@link TypeName}; or null if the type is not in the file system
     */
    public TypeName getTypeName(TypeName name) {
        TypeName[] names = this.typeNames.get(name.getPackage());
        if (names == null) {
            return null;
        }
        int index = Arrays.binarySearch(names, name);
        // Returns the stored instance equal to name, not the argument itself.
        return index >= 0 ? names[index] : null;
    }

    /**
     * Get all type names in this structure.
     * @return list of all types in the source tree
     */
    public Iterable<TypeName> getTypeNames() {
        // Each call to iterator() starts a fresh walk over all package arrays, so the Iterable can
        // be reused.
        return () -> new ArrayIteratorIterator(typeNames.values().iterator());
    }

    /**
     * Iterate over all package names in this file tree. This set may be empty.
     * @return non null, sorted set
     */
    public Collection<PackageName> getPackageNames() {
        // Sorted by package when backed by a TreeMap; the empty-map cases yield an empty
        // collection.
        return typeNames.keySet();
    }

    public Map<Path, IOException> getErrors() {
        return errors;
    }

    private static class Visitor extends SimpleFileVisitor<Path> {

        private NameSpace nameSpace;
        private final Path basePath;
        private final char separator;
        private final Map<PackageName, TypeName[]> typeNames;
        private int typeNameCount;
        /**
         * Starts as the shared empty map; a real map is created only when the first failure is
         * recorded.
         */
        private Map<Path, IOException> errors = Collections.emptyMap();

        private static class Data {
            private PackageName packageName;
            private String[] buffer;
            private int count;

            private Data(PackageName packageName, String typeName) {
                this.packageName = packageName;
                this.buffer = new String[16];
                this.buffer[0] = typeName;
                this.count = 1;
            }

            private void add(String typeName) {
                int length = this.buffer.length;
                if (this.count == length) {
                    // A full buffer grows sixteenfold, e.g. 16 to 256 slots.
                    System.arraycopy(this.buffer, 0, this.buffer = new String[length * 16], 0, length);
                }
                this.buffer[this.count++] = typeName;
            }
        }

        /**
         * One entry per open directory; null until the first class file of that directory is seen.
         */
        private final Stack<Data> packageStack = new Stack<Data>();

        public Visitor(NameSpace nameSpace, Path basePath) {
            this.nameSpace = nameSpace;
            this.basePath = basePath;
            // Used to turn relative directory paths into dotted package names and to spot a
            // trailing separator in a directory name.
            this.separator = basePath.getFileSystem().getSeparator().charAt(0);
            this.typeNames = new TreeMap<>();
        }

        public Map<PackageName, TypeName[]> getTypeNames() {
            return typeNames;
        }

        public int getTypeNameCount() {
            return typeNameCount;
        }

        public Map<Path, IOException> getErrors() {
            return errors;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attributes) throws IOException {

            // The first directory visited is basePath itself.
            if (packageStack.isEmpty()) {
                // The base of the file tree is always an empty package name.
                packageStack.push(null);
                return FileVisitResult.CONTINUE;
            }

            String directoryName = path.getFileName().toString();
            if (!Character.isJavaIdentifierStart(directoryName.charAt(0))) {
                // Directories that do not start with a valid identifier start can not be Java identifiers.
                return FileVisitResult.SKIP_SUBTREE;
            }
            int length = directoryName.length();
            // A trailing separator, if present, is excluded from the identifier check.
            int delta = directoryName.charAt(length - 1) == separator ? -1 : 0;
            // Checks from the last character down to index 1; index 0 was checked with
            // isJavaIdentifierStart.
            for (int i = length + delta; --i >= 1; ) {
                if (!Character.isJavaIdentifierPart(directoryName.charAt(i))) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
            }
            // The directory name is a valid Java identifier; enter.
            packageStack.push(null);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) {

            // process class names
            String fileName = path.getFileName().toString();
            // Only class files name types; package-info.class holds package data, not a type.
            if (!fileName.endsWith(".class") || "package-info.class".equals(fileName)) {
                return FileVisitResult.CONTINUE;
            }
            // Drops the 6-character ".class" suffix, e.g. "Outer$Inner.class" becomes
            // "Outer$Inner".
            String typeName = fileName.substring(0, fileName.length() - 6);

            Data data = packageStack.peek();
            if (data == null) {
                // Get the package name for the trimmed directory hierarchy.
                String relativeDirectory = basePath.relativize(path.getParent()).toString().replace(separator, '.');
                PackageName packageName = nameSpace.packageNameHybrid(relativeDirectory);
                data = new Data(packageName, typeName);
                // Replaces the null placeholder for the current directory, so later files of the
                // same directory append to it.
                packageStack.set(packageStack.size() - 1, data);
            } else {
                data.add(typeName);
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path path, IOException e) {
            if (errors.isEmpty()) {
                errors = new ArrayMap<>();
            }
            errors.put(path, e);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path path, IOException e) throws IOException {
            // Pops the entry pushed in preVisitDirectory; null means the directory held no class
            // file and adds no package.
            Data data = packageStack.pop();
            if (e != null) {
                if (errors.isEmpty()) {
                    errors = new ArrayMap<>();
                }
                errors.put(path, e);
            }
            if (data == null) {
                return FileVisitResult.CONTINUE;
            }
            int count = data.count;
            PackageName packageName = data.packageName;
            String[] buffer = data.buffer;
            // Sort the type names
            Arrays.sort(buffer, 0, count);
            // This set of types is in the topmost package in the buffer; add it to our total.
            TypeName[] names = new TypeName[count];
            int nullCount = 0;
            // Indices of named types that may enclose the next name, innermost on top.
            Stack<Integer> stack = new Stack<Integer>();
            // After sorting, a name precedes every name it prefixes, so an outer class comes
            // before its nested classes; the first name is always taken as top-level.
            names[0] = this.nameSpace.typeNameGetOrCreate(packageName, null, NameFormat.HYBRID, buffer[0]);
            assert names[0].getFormat() != NameFormat.SOURCE;
            stack.push(0);
            types:
            for (int i = 1; i < count; ++i) {
                TypeName outerType = null;
                String name = buffer[i];
                for (;;) {
                    int top = stack.peek();
                    String topName = buffer[top];
                    // Names in one directory are distinct, so a name starting with topName is
                    // longer and charAt stays in range.
                    if (name.startsWith(topName) && name.charAt(topName.length()) == '$') {
                        outerType = names[top];
                        String innerName = name.substring(topName.length() + 1);
                        if (outerType == null || innerName.isEmpty() || Character.isDigit(innerName.charAt(0))) {
                            // Anonymous and local types, names ending in '$', and types nested in
                            // them, get no name.
                            ++nullCount;
                            // E.g. "Outer$1" and "Outer$1$Local" both stay null and neither is
                            // pushed, so nothing nests under them.
                            continue types;
                        }
                        // The nested name is the outer type's source name, a dot, then the part
                        // after '$', e.g. "Outer$Inner" gives Outer's source name + ".Inner".
                        name = outerType.getSourceName() + "." + innerName;
                        break;
                    }
                    // The top cannot enclose this name, so it is dropped; an empty stack means a
                    // top-level type with no outer type.
                    stack.pop();
                    if (stack.isEmpty()) {
                        break;
                    }
                }
                names[i] = this.nameSpace.typeNameGetOrCreate(packageName, outerType, NameFormat.HYBRID, name);
                assert names[i].getFormat() != NameFormat.SOURCE;
                stack.push(i);
            }
            // Remove the null elements.
            if (nullCount > 0) {
                TypeName[] sparseNames = names;
                int sparseCount = count;
                names = new TypeName[sparseCount - nullCount];
                count = 0;
                for (int i = 0; i < sparseCount; ++i) {
                    TypeName name = sparseNames[i];
                    if (name != null) {
                        names[count++] = name;
                    }
                }
                assert count == sparseCount - nullCount;
            }

            this.typeNames.put(packageName, names);
            // Counts only named types, so anonymous and local classes are excluded from
            // getTypeCount.
            this.typeNameCount += count;
            return FileVisitResult.CONTINUE;
        }
    }
}
