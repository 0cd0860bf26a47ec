/*
 * Reads client-uses text files line by line into a tree of packages, types and members, where each
 * node keeps a count of references and a count of workspaces, both capped at Short.MAX_VALUE. Each
 * parsed line goes through a name space to become names. It may be dropped if an export domain
 * does not dominate its package. When a class path model is given, a member use is also credited
 * to the supertype that declares it. The filled tree then feeds three outputs: report files that
 * compare uses against the model's export status, an ExportSpecification, or a plain list file.
 * UsesSupplier reads the tree once on demand and caches it.
 */
package oracle.javatools.exports.uses;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.ide.net.URLFileSystem;
import oracle.javatools.exports.Access;
import oracle.javatools.exports.classpath.ClassPathModel;
import oracle.javatools.exports.classpath.Member;
import oracle.javatools.exports.classpath.Type;
import oracle.javatools.exports.command.CommandException;
import oracle.javatools.exports.data.KnownFile;
import oracle.javatools.exports.file.NullBufferedWriter;
import oracle.javatools.exports.file.PathKey;
import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.message.Scope;
import oracle.javatools.exports.message.Tag;
import oracle.javatools.exports.name.IllegalNameException;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.NameSpace;
import oracle.javatools.exports.name.PackageName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.exports.specification.ExportDomain;
import oracle.javatools.exports.specification.ExportSpecification;
import oracle.javatools.exports.specification.PackageExportSpecification;
import oracle.javatools.exports.specification.TypeExportSpecification;

/**
 * Every readUses call on one instance adds to the same maps, so reading several files sums their
 * counts instead of replacing them.
 */
public class Uses {
    /**
     * The enum constant names match the lower-cased keywords that begin a line and the type-kind
     * fields, so valueOf(field.toUpperCase()) maps text to a constant. The lower-case form is used
     * only in warning messages.
     */
    public enum Kind {
        PACKAGE("package"),
        CLASS("class"),
        INTERFACE("interface"),
        CONSTRUCTOR("constructor"),
        METHOD("method"),
        FIELD("field");

        private final String lowerCase;

        Kind(String lowerCase) {
            this.lowerCase = lowerCase;
        }

        public String toLowerCase() {
            return lowerCase;
        }
    }

    /**
     * Shared view of a type or member record, so callers can print counts and a label without
     * knowing which kind they hold.
     */
    public interface TypeOrMemberUses {
        short getReferences();

        short getWorkspaces();

        String getLabel();
    }

    /**
     * Per-package map from type name to its record, filled only through the two add methods below.
     * Each call creates the type entry if it is missing, so a package entry never exists without
     * at least one type.
     */
    public class PackageUses {
        private final Map<TypeName, TypeUses> types = new HashMap<>();

        public Set<TypeName> getTypeNames() {
            return types.keySet();
        }

        public TypeUses getTypeUses(TypeName type) {
            return types.get(type);
        }

        /**
         * The kind is fixed by whichever call creates the TypeUses first. Later calls for the same
         * type only add counts, even if they pass a different kind.
         */
        void addTypeReferences(TypeName type, Kind typeKind, short installBaseReferences, short extensions) {
            types.computeIfAbsent(type, t -> new TypeUses(typeKind))
                 .addReferences(installBaseReferences, extensions);
        }

        /**
         * The member's own type is the map key. If the type is only ever seen through member
         * lines, its TypeUses keeps zero type-level references and workspaces.
         */
        void addMemberReferences(MemberName member, Kind typeKind, short references, TypeName subtype) {
            types.computeIfAbsent(member.getType(), t -> new TypeUses(typeKind))
                 .addMemberReferences(member, references, subtype);
        }

        /**
         * Sums only the type-level reference counts, not the member counts that
         * TypeUses.getTotalReferences adds in. Using int avoids the short cap, so 200 types with
         * 32767 each give 6553400.
         */
        public int getTotalReferences() {
            int total = 0;

            for (TypeUses type: types.values()) {
                total += type.getReferences();
            }

            return total;
        }
    }

    /**
     * Counts uses of one type and holds the MemberUses records for its members. Records are keyed
     * by member name, so the same member read from several lines goes into one record.
     */
    public class TypeUses implements TypeOrMemberUses {
        private final Kind kind;
        private final Map<MemberName, MemberUses> members = new HashMap<>();
        private short references;
        private short extensions;
        private short workspaces;

        public TypeUses(Kind kind) {
            this.kind = kind;
        }

        void addReferences(short installBaseReferences, short extensions) {
            // The sum is done in int before clamping, so 32000 + 1000 gives 32767 instead of
            // wrapping to a negative short.
            references = (short) Math.min(references + installBaseReferences, Short.MAX_VALUE);
            this.extensions = (short) Math.min(this.extensions + extensions, Short.MAX_VALUE);
            // Counts one workspace per addReferences call, that is per type line read, whatever
            // the counts on that line.
            workspaces++;
        }

        /**
         * A new MemberUses takes its kind from the member name itself, not from the type kind
         * passed to the outer methods.
         */
        void addMemberReferences(MemberName member, short references, TypeName subtype) {
            members.computeIfAbsent(member, m -> new MemberUses(m.getKind()))
                   .addReferences(references, subtype);
        }

        @Override
        public String getLabel() {
            return kind.toString().toLowerCase();
        }

        @Override
        public short getReferences() {
            return references;
        }

        public short getExtensions() {
            return extensions;
        }

        @Override
        public short getWorkspaces() {
            return workspaces;
        }

        public Set<MemberName> getMemberNames() {
            return members.keySet();
        }

        public MemberUses getMemberUses(MemberName member) {
            return members.get(member);
        }

        /**
         * Adds the type's own count to every member's count in an int, so the total can pass the
         * short cap that each part keeps.
         */
        public int getTotalReferences() {
            int total = references;

            for (MemberUses member: members.values()) {
                total += member.getReferences();
            }

            return total;
        }

        @Override
        public String toString() {
            // Example: 1 reference, 0 extensions and 2 workspaces print as "1 reference, 0
            // extensions, 2 workspaces".
            return String.format("%d reference%s, %d extension%s, %d workspace%s",
                                 getReferences(), s(getReferences()),
                                 getExtensions(), s(getExtensions()),
                                 getWorkspaces(), s(getWorkspaces()));
        }
    }

    /**
     * Counts uses of one member. It also records whether the member was named directly (self) and
     * which subtypes referenced it by inheritance.
     */
    public class MemberUses implements TypeOrMemberUses {
        private final MemberName.Kind kind;
        private short references;
        private boolean self = false;
        /**
         * Starts as the shared immutable empty set. addReferences replaces it rather than adding
         * to it until a mutable copy exists.
         */
        private Set<TypeName> subtypes = Collections.emptySet();
        private short workspaces;

        MemberUses(MemberName.Kind kind) {
            this.kind = kind;
        }

        /**
         * A null subtype marks a direct use of this exact member. A non-null subtype marks a use
         * made through that subtype, credited here because this member is declared in a supertype.
         */
        void addReferences(short references, TypeName subtype) {
            this.references = (short) Math.min(this.references + references, Short.MAX_VALUE);

            if (subtype == null) {
                self = true;
            } else {
                // The set grows in steps: empty, then singleton, then HashSet. This keeps records
                // with no subtypes, or one subtype, from holding a full hash set.
                switch (subtypes.size()) {
                    case 0:
                        subtypes = Collections.singleton(subtype);
                        break;
                    case 1:
                        // The singleton cannot be changed, so it is copied into a HashSet before
                        // the second subtype is added. If the same subtype comes twice, the copy
                        // still holds one element and the next call copies again.
                        subtypes = new HashSet<>(subtypes);
                        subtypes.add(subtype);
                        break;
                    default:
                        subtypes.add(subtype);
                        break;
                }
            }

            // One workspace is counted per call, whether the use was direct or through a subtype.
            workspaces++;
        }

        public MemberName.Kind getKind() {
            return kind;
        }

        @Override
        public short getReferences() {
            return references;
        }

        public Set<TypeName> getSubtypes() {
            return subtypes;
        }

        /**
         * True once any direct record (null subtype) has been added.
         */
        public boolean isDirect() {
            return self;
        }

        /**
         * True once any record through a subtype has been added. A member can be both direct and
         * indirect.
         */
        public boolean isIndirect() {
            return !subtypes.isEmpty();
        }

        @Override
        public short getWorkspaces() {
            return workspaces;
        }

        @Override
        public String getLabel() {
            return kind.toString().toLowerCase();
        }

        @Override
        public String toString() {
            return String.format("%d reference%s, %d workspace%s",
                                 getReferences(), s(getReferences()),
                                 getWorkspaces(), s(getWorkspaces()));
        }
    }

    /**
     * Plural suffix for counts: 1 gives "", while 0 or 2 give "s".
     */
    static String s(int count) {
        return count == 1 ? "" : "s";
    }

    /**
     * Text after the first "# SOURCE " comment line read into this instance. Later files never
     * overwrite it.
     */
    private String source;
    /**
     * Root of the tree. Keys are added only by readUses and addMemberReferences.
     */
    private final Map<PackageName,PackageUses> packages = new HashMap<>();

    public Uses() {
        source = null;
    }

    public String getSource() {
        // Reports "unknown" when no read file has had a SOURCE comment.
        return source != null ? source : "unknown";
    }

    public Set<PackageName> getPackageNames() {
        return packages.keySet();
    }

    public PackageUses getPackageUses(PackageName name) {
        return packages.get(name);
    }

    /**
     * Looks up the package first, then the type within it. A missing package or type gives null
     * rather than an exception.
     */
    public TypeUses getTypeUses(TypeName name) {
        PackageUses packag = getPackageUses(name.getPackage());
        if (packag == null) {
            return null;
        }
        return packag.getTypeUses(name);
    }

    /**
     * Same chain one level deeper. It returns null if the type has no record or the member has
     * none.
     */
    public MemberUses getMemberUses(MemberName name) {
        TypeUses type = getTypeUses(name.getType());
        if (type == null) {
            return null;
        }
        return type.getMemberUses(name);
    }

    /** Reads client uses from the path at <var>file</var>.
     *
     * @param file path for the uses file
     * @param model class path model in which to find declaring supertypes of members, or null
     * @param domain export domain outside which packages are excluded
     * @param nameSpace name space for resolving package names and defining as-yet-undefined type and member names
     * @param failOnBadLine whether a malformed line fails the read rather than being logged as a warning
     * @param log to which to log notes
     * @throws CommandException if the uses file is not read completely, e.g., if there is a path or format error
     */
    public void readUses(Path file, ClassPathModel model, ExportDomain domain, NameSpace nameSpace, boolean failOnBadLine, Log log) throws CommandException {
        // Opens the file and passes its URL on only as the origin for messages. The IOException
        // handler covers only opening the file, because the inner readUses reports its own
        // failures as CommandException.
        try {
            readUses(Paths.toUrl(file), Files.newInputStream(file), model, domain, nameSpace, failOnBadLine, log.child(new Tag<>("scope", new PathKey(file))));
        } catch(IOException exception) {
            throw new CommandException(exception, "Uses file %s not read : %s", file, exception);
        }
    }

    /** Reads client uses from the URL at <var>url</var>.
     *
     * @param url URL for the uses file
     * @param model class path model in which to find declaring supertypes of members, or null
     * @param domain export domain outside which packages are excluded
     * @param nameSpace name space for resolving package names and defining as-yet-undefined type and member names
     * @param failOnBadLine whether a malformed line fails the read rather than being logged as a warning
     * @param log to which to log notes
     * @throws CommandException if the uses file is not read completely, e.g., if there is a path or format error
     */
    public void readUses(URL url, ClassPathModel model, ExportDomain domain, NameSpace nameSpace, boolean failOnBadLine, Log log) throws CommandException {
        try {
            // Same as the Path form, but opens the stream through URLFileSystem and uses the
            // platform path name in the failure message.
            readUses(url, URLFileSystem.openInputStream(url), model, domain, nameSpace, failOnBadLine, log.child(new Tag<>("scope", url)));
        } catch(IOException exception) {
            throw new CommandException(exception, "Uses file %s not read : %s", URLFileSystem.getPlatformPathName(url), exception);
        }
    }

    /** Reads client uses from an input stream.
     *
     * @param stream for the uses file
     * @param model class path model in which to find declaring supertypes of members, or null
     * @param nameSpace name space for resolving package names and defining as-yet-undefined type and member names
     * @param log to which to log notes
     * @throws CommandException if the uses file is not read completely, e.g., if there is a path or format error
     */
    public void readUses(Object origin, InputStream stream, ClassPathModel model, ExportDomain domain, NameSpace nameSpace, boolean failOnBadLine, Log log) throws CommandException {
        // Kept per call, so each excluded package is warned about at most once per file read.
        Set<PackageName> loggedExcludedPackages = new HashSet<>();
        int lineCount = 0;

        log.note("loading-uses", "loading client uses from %s", origin);

        // Reads with the platform default charset. The try-with-resources closes the caller's
        // stream when reading ends, on success or failure.
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                ++lineCount;
                // Trimming makes blank lines empty and ensures the split below never yields an
                // empty first field.
                line = line.trim();

                if (line.isEmpty()) {
                    continue;
                }

                if (line.charAt(0) == '#') {
                    // Only the first SOURCE comment across all reads is kept. Any other line
                    // starting with '#' is skipped.
                    if (source == null && line.startsWith("# SOURCE ")) {
                        source = line.substring("# SOURCE ".length()).trim();
                    }

                    continue;
                }

                try {
                    // Fields are split on runs of whitespace, so the field positions used below
                    // count tokens, not columns.
                    String[] fields = line.split("\\s+");

                    // Only the first token picks the line format. Anything other than the six
                    // keywords handled here is reported as unrecognized.
                    switch (fields[0].toLowerCase()) {
                        case "class":
                        case "interface": {
                            // A type line needs at least four tokens before its form is known,
                            // because token 2 decides the form.
                            validateMaximumIndex(fields, 3, lineCount, line);
                            Kind typeKind = Kind.valueOf(fields[0].toUpperCase());
                            short installBaseReferences = 0, extensions = 0; TypeName typeName; PackageName packageName;
                            try {
                                // "has" form: token 1 is the full hybrid type name, token 3 the
                                // reference count and token 5 the extension count. The first
                                // character of token 5 is dropped before it is parsed.
                                if ("has".equals(fields[2])) {
                                    validateMaximumIndex(fields, 5, lineCount, line);
                                    typeName = nameSpace.typeNameHybrid(fields[1]);
                                    packageName = typeName.getPackage();
                                    // The break leaves the outer keyword switch, so a line in an
                                    // excluded package is skipped without any counts.
                                    if (packageExcluded(packageName, domain, loggedExcludedPackages, log)) {
                                        break;
                                    }
                                    installBaseReferences = toShort(fields[3]);
                                    // If token 5 is a single character, substring(1) gives "" and
                                    // parseInt throws. That is reported as a malformed count.
                                    extensions = toShort(fields[5].substring(1));
                                } else {
                                    // Other form: token 1 is the simple type name with generics,
                                    // token 3 the package, token 5 the count and token 7 the
                                    // extensions with its first character dropped. This needs at
                                    // least eight tokens.
                                    validateMaximumIndex(fields, 7, lineCount, line);
                                    packageName = nameSpace.packageNameGetOrCreate(fields[3]);
                                    if (packageExcluded(packageName, domain, loggedExcludedPackages, log)) {
                                        break;
                                    }
                                    // Generic arguments are stripped by erase, so "Map<K,V>" is
                                    // resolved as "Map".
                                    typeName = nameSpace.typeNameHybrid(packageName, erase(fields[1]));
                                    installBaseReferences = toShort(fields[5]);
                                    extensions = toShort(fields[7].substring(1));
                                }
                            } catch (IllegalNameException exception) {
                                throw new InvalidLineException("uses-malformed-name", "malformed %s name at line %d: %s", typeKind.toLowerCase(), lineCount, line);
                            } catch (NumberFormatException exception) {
                                throw new InvalidLineException("uses-malformed-count", "malformed count at line %d: %s", lineCount, line);
                            }

                            // The package entry is created on first use. addTypeReferences then
                            // adds both counts and one workspace.
                            packages.computeIfAbsent(packageName, p -> new PackageUses()).addTypeReferences(typeName, typeKind, installBaseReferences, extensions);
                            break;
                        }

                        case "constructor":
                        case "method":
                        case "field": {
                            // Member lines need at least five tokens so that token 2 can be
                            // checked for "has" and token 3 or 4 can be read.
                            validateMaximumIndex(fields, 4, lineCount, line);
                            Kind memberKind = Kind.valueOf(fields[0].toUpperCase());

                            // "has" form: token 1 is the full hybrid member name and token 3 the
                            // count. This branch does no domain check on the package.
                            if ("has".equals(fields[2])) {
                                try {
                                    Kind typeKind; MemberName memberName;
                                    switch (memberKind) {
                                        case CONSTRUCTOR: {
                                            memberName = nameSpace.constructorNameHybrid(fields[1]);
                                            // Constructors always belong to a class, so no
                                            // type-kind token is read.
                                            typeKind = Kind.CLASS;
                                            break;
                                        }
                                        case METHOD: {
                                            validateMaximumIndex(fields, 5, lineCount, line);
                                            memberName = nameSpace.methodNameHybrid(fields[1]);
                                            // Token 5 loses its first and last characters and
                                            // becomes an enum name. For example "(interface)"
                                            // gives INTERFACE.
                                            typeKind = Kind.valueOf(fields[5].substring(1, fields[5].length() - 1).toUpperCase());
                                            break;
                                        }
                                        case FIELD: {
                                            validateMaximumIndex(fields, 5, lineCount, line);
                                            memberName = nameSpace.fieldNameHybrid(fields[1]);
                                            typeKind = Kind.valueOf(fields[5].substring(1, fields[5].length() - 1).toUpperCase());
                                            break;
                                        }
                                        default:
                                            throw new IllegalStateException("unexpected member kind " + memberKind);
                                    }

                                    // Counts are clamped by toShort before they reach the tree.
                                    short direct = toShort(fields[3]);
                                    addMemberReferences(memberName, typeKind, direct, model);
                                } catch (IllegalNameException exception) {
                                    throw new InvalidLineException("uses-malformed-name", "malformed %s name at line %d: %s", memberKind.toLowerCase(), lineCount, line);
                                } catch (NumberFormatException exception) {
                                    throw new InvalidLineException("uses-malformed-count", "malformed count at line %d: %s", lineCount, line);
                                } catch (IllegalArgumentException exception) {
                                    throw new InvalidLineException("uses-unexpected-kind", "unexpected type kind \"%s\" at line %d: %s", fields[5], lineCount, line);
                                }
                            } else {
                                // Other form: token 3 is the type kind, token 4 the simple type
                                // name, token 6 the package, and token 8 the count when token 7 is
                                // "has". Requiring nine tokens makes token 8 always readable.
                                validateMaximumIndex(fields, 8, lineCount, line);
                                Kind typeKind;
                                try {
                                    typeKind = Kind.valueOf(fields[3].toUpperCase());
                                } catch (IllegalArgumentException exception) {
                                    throw new InvalidLineException("uses-unexpected-kind", "unexpected type kind \"%s\" at line %d: %s", fields[3], lineCount, line);
                                }

                                try {
                                    PackageName packageName;
                                    try {
                                        // The package is resolved before the type because
                                        // typeNameSource needs it.
                                        packageName = nameSpace.packageNameSource(fields[6]);
                                    } catch (IllegalNameException exception) {
                                        throw new InvalidLineException("uses-malformed-name", "malformed package name at line %d: %s", lineCount, line);
                                    }
                                    if(packageExcluded(packageName, domain, loggedExcludedPackages, log)) {
                                        // Like the type case, this break exits the outer switch
                                        // and skips the line.
                                        break;
                                    }

                                    TypeName typeName;
                                    try {
                                        typeName = nameSpace.typeNameSource(packageName, erase(fields[4]));
                                    } catch (IllegalNameException exception) {
                                        throw new InvalidLineException("uses-malformed-name", "malformed %s name at line %d: %s", typeKind.toLowerCase(), lineCount, line);
                                    }

                                    MemberName memberName;
                                    switch (memberKind) {
                                        case CONSTRUCTOR: {
                                            memberName = nameSpace.constructorNameSource(typeName, erase(fields[1]));
                                            break;
                                        }
                                        case METHOD: {
                                            memberName = nameSpace.methodNameSource(typeName, erase(fields[1]));
                                            break;
                                        }
                                        case FIELD: {
                                            // Field names take no generic arguments, so they are
                                            // not erased.
                                            memberName = nameSpace.fieldName(typeName, fields[1]);
                                            break;
                                        }
                                        default:
                                            // Not reachable, because the outer case limits
                                            // memberKind to these three constants.
                                            throw new InvalidLineException("uses-unexpected-kind", "unexpected member kind \"%s\" at line %d: %s", fields[1], lineCount, line);
                                    }
                                    // When token 7 is not "has", the member still gets a record
                                    // and a workspace but with zero references. writeUsedFiles
                                    // still treats such a member as used.
                                    short direct = "has".equals(fields[7]) ? toShort(fields[8]) : 0;
                                    addMemberReferences(memberName, typeKind, direct, model);
                                } catch (IllegalNameException exception) {
                                    throw new InvalidLineException("uses-malformed-name", "malformed %s name at line %d: %s", memberKind.toLowerCase(), lineCount, line);
                                } catch (NumberFormatException exception) {
                                    throw new InvalidLineException("uses-malformed-count", "malformed count at line %d: %s", lineCount, line);
                                }
                            }

                            break;
                        }

                        default:
                            throw new InvalidLineException("uses-unrecognized-line", "unrecognized line at line %d: %s", lineCount, line);
                    }
                } catch (InvalidLineException exception) {
                    if (failOnBadLine) {
                        throw exception;
                    }
                    // Otherwise the line is logged under the exception's id and reading goes on
                    // with the next line.
                    log.warning(exception.getId(), exception.getMessage());
                }
            }
        } catch(IOException exception) {
            // lineCount holds the last line read, so the message points at the failing line or at
            // the end of input.
            throw new CommandException(exception, "Uses file %s not read after line %d: %s", origin, lineCount, exception);
        }
    }

    /**
     * Carries a message id with the formatted text so that warnings can be tagged. The message is
     * formatted at construction, so its arguments must match the format.
     */
    public static class InvalidLineException extends IOException {
        private final String id;

        public InvalidLineException(String id, String message, Object... arguments) {
            super(String.format(message, arguments));
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Passes only if index limit exists in fields. For example, limit 5 needs at least six tokens.
     */
    private void validateMaximumIndex(String[] fields, int limit, int lineCount, String line) throws InvalidLineException {
        if(fields.length > limit) {
            return;
        }
        throw new InvalidLineException("uses-incomplete-input", "incomplete input at line %d: %s", lineCount, line);
    }

    private short toShort(String field) {
        // Non-numeric text throws NumberFormatException, which the callers report as a malformed
        // count.
        int count = Integer.parseInt(field);
        // Values at or above 32767 become 32767, and smaller values are narrowed by the cast. For
        // example, "40000" gives 32767 and "12" gives 12.
        short references = count < Short.MAX_VALUE ? (short) count : Short.MAX_VALUE;
        return references;
    }

    /**
     * Every call records the exact member as a direct use. With a model, it also records an
     * indirect use on the member that the referenced type actually declares or inherits.
     */
    private void addMemberReferences(MemberName member, Kind typeKind, short references, ClassPathModel model) {
        // If we have a class path model, also add a uses record for the supertype that declares the member. Otherwise we just add the exact token.
        if (model != null) {
            oracle.javatools.exports.classpath.Package packag = model.getPackage(member.getPackage());

            if (packag != null) {
                Type type = packag.getType(member.getType());

                if (type != null) {
                    Member<?> declaredInherited = type.getDeclaredOrInheritedMember(member);
                    // A parent other than the looked-up type means the member is inherited. A null
                    // result, or a member declared on the type itself, adds nothing extra.
                    if (declaredInherited != null && declaredInherited.getParent() != type) {
                        Kind superTypeKind = (declaredInherited.getParent().isInterface() ? Kind.INTERFACE : Kind.CLASS);
                        // The declaring supertype's record is keyed by its own package and name.
                        // The referencing type is passed as the subtype, so MemberUses marks the
                        // record as indirect.
                        packages.computeIfAbsent(declaredInherited.getName().getPackage(), p -> new PackageUses())
                                .addMemberReferences(declaredInherited.getName(), superTypeKind, references, type.getName());
                    }
                }
            }
        }

        // Now add the declared reference.
        packages.computeIfAbsent(member.getPackage(), p -> new PackageUses()).addMemberReferences(member, typeKind, references, null);
    }

    /**
     * A package is kept when the domain dominates it. Otherwise it is excluded, and the first
     * exclusion per read logs a warning.
     */
    private boolean packageExcluded(PackageName packageName, ExportDomain domain, Set<PackageName> loggedExcludedPackages, Log log) {
        if(domain.dominates(packageName)) {
            return false;
        }
        // Set.add returns true only the first time, which limits the warning to once per package.
        if(loggedExcludedPackages.add(packageName)) {
            log.warning("uses-package-domain", "package %s outside domain: excluding", packageName);
        }
        return true;
    }

    /**
     * Drops every bracketed generic section at any depth. For example, "foo<T>(List<T>)" becomes
     * "foo(List)". Text with no '<' is returned at once.
     */
    private static String erase(String signature) {
        int i = signature.indexOf('<');
        if (i < 0) {
            return signature;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(signature, 0, i);
        // Depth starts at 1 because the first '<' was already consumed and left out of the
        // builder.
        int depth = 1;

        for (i++; i < signature.length(); i++) {
            char c = signature.charAt(i);
            switch (c) {
                case '<':
                    depth++;
                    break;
                case '>':
                    // An extra '>' drives depth below zero. For example, "a<b>>c" is returned
                    // unchanged.
                    if (--depth < 0) {
                        // Malformed signature; don't erase anything.
                        return signature;
                    }
                    break;
                default:
                    // Only characters outside all brackets are copied, so nested arguments such as
                    // "<K,List<V>>" vanish as a whole.
                    if (depth == 0) {
                        builder.append(c);
                    }
                    break;
            }
        }

        // Unbalanced brackets mean a malformed signature, which is returned as is.
        return depth == 0 ? builder.toString() : signature;
    }

    /**
     * Walks the model's controlled types and members and writes them to five reports. Used
     * concealed and unused exported entries go to the first two. Used concealed entries also go to
     * the annotated or unannotated report depending on whether a comment applies. Inherited uses
     * go to the migrated report. It then logs how many used concealed items lacked a comment.
     */
    public static void writeUsedFiles(Uses uses, ClassPathModel model, ExportDomain domain, Map<String,String> comments, Path usedConcealed, Path unusedExported, Path annotated, Path unannotated, Path migrated, Log log) throws CommandException {
        int usedConcealedTypes = 0, usedCommentedTypes = 0, usedConcealedMembers = 0, usedCommentedMembers = 0;

        try (BufferedWriter usedConcealedWriter = NullBufferedWriter.writerOrNullWriter(usedConcealed, java.nio.charset.Charset.defaultCharset());
             BufferedWriter unusedExportedWriter = NullBufferedWriter.writerOrNullWriter(unusedExported, java.nio.charset.Charset.defaultCharset());
             BufferedWriter annotatedWriter = NullBufferedWriter.writerOrNullWriter(annotated, java.nio.charset.Charset.defaultCharset());
             BufferedWriter unannotatedWriter = NullBufferedWriter.writerOrNullWriter(unannotated, java.nio.charset.Charset.defaultCharset());
             BufferedWriter migratedWriter = NullBufferedWriter.writerOrNullWriter(migrated, java.nio.charset.Charset.defaultCharset())) {

            try {
                // Only packages and types that the model controls are reported. Uses recorded for
                // other packages are ignored here.
                for (oracle.javatools.exports.classpath.Package packag: model.getControlledPackages()) {
                    String qualifiedSourcePackageName = packag.getQualifiedSourceName();
                    String packageComment = comments.get(qualifiedSourcePackageName);

                    if (packageComment == null) {
                        // Without an explicit package comment, fall back to the comment for the package's subdomain, if any.
                        ExportDomain.Subdomain subdomain = domain.getSubdomain(qualifiedSourcePackageName);

                        if (subdomain != null) {
                            String name = subdomain.getName();
                            // The subdomain name loses its last character before lookup, so a name
                            // of n characters is looked up by its first n−1.
                            packageComment = comments.get(name.substring(0, name.length() - 1));
                        }
                    }

                    for (Type type: packag.getDeclaredTypes()) {
                        if (!type.isControlled()) {
                            continue;
                        }

                        TypeUses typeUses = uses.getTypeUses(type.getName());
                        short installBaseUses = 0, extensions = 0, workspaces = 0;
                        boolean typeUsed = false;

                        // A type with no record keeps all counts at zero and counts as unused.
                        if (typeUses != null) {
                            installBaseUses = typeUses.getReferences();
                            extensions = typeUses.getExtensions();
                            workspaces = typeUses.getWorkspaces();
                            // Only references plus extensions decide use. A record made only from
                            // member lines, with zero type counts, counts as unused.
                            typeUsed = installBaseUses + extensions > 0;
                        }

                        // Write used concealed or unused exported types.
                        boolean typeInternal = !type.isExportedOrRestricted();

                        // Equality selects the two reportable cases: concealed and used, or
                        // exported or restricted and unused. Exported used types and concealed
                        // unused types are written nowhere.
                        if (typeInternal == typeUsed) {
                            BufferedWriter out = (typeInternal ? usedConcealedWriter : unusedExportedWriter);

                            out.write(type.getLabel().toUpperCase());
                            out.write(' ');
                            type.getName().writeQualifiedSourceName(out);
                            if (typeUsed) {
                                out.write(", ");
                                out.write(Short.toString(installBaseUses));
                                out.write(installBaseUses != 1 ? " references, " : " reference, ");
                                // Always true for the clamped counts read by readUses, so the
                                // extensions part is normally printed.
                                if (extensions >= 0) {
                                    out.write(Short.toString(extensions));
                                    out.write(extensions != 1 ? " extensions, " : " extension, ");
                                }
                                out.write(Short.toString(workspaces));
                                out.write(workspaces != 1 ? " workspaces" : " workspace");
                            }
                            out.newLine();
                        }

                        // Determine whether a comment is present for the type, its outer types or its package, and write used concealed types to the annotated or unannotated file accordingly.
                        String typeComment = comments.get(type.getQualifiedSourceName());
                        // Searches the type, then each enclosing type outward, then falls back to
                        // the package comment, which may itself be null.
                        Type outerType = type.getOuterType();
                        while (typeComment == null) {
                            if (outerType == null) {
                                typeComment = packageComment;
                                break;
                            }

                            typeComment = comments.get(outerType.getQualifiedSourceName());
                            outerType = outerType.getOuterType();
                        }

                        // Only used concealed types are counted and sorted into the annotated or
                        // unannotated report.
                        if (typeInternal && typeUsed) {
                            usedConcealedTypes++;
                            if (typeComment != null) {
                                usedCommentedTypes++;
                            }

                            BufferedWriter out = (typeComment != null ? annotatedWriter : unannotatedWriter);
                            out.write(type.getLabel().toUpperCase());
                            out.write(' ');
                            type.getName().writeQualifiedSourceName(out);
                            if (typeUsed) {
                                out.write(", ");
                                out.write(Short.toString(installBaseUses));
                                out.write(installBaseUses != 1 ? " references, " : " reference, ");
                                if (extensions >= 0) {
                                    out.write(Short.toString(extensions));
                                    out.write(extensions != 1 ? " extensions, " : " extension, ");
                                }
                                out.write(Short.toString(workspaces));
                                out.write(workspaces != 1 ? " workspaces" : " workspace");
                            }
                            out.newLine();
                        }

                        for (Member<?> member: type.getDeclaredMembers()) {
                            MemberUses memberUses = (typeUses != null ? typeUses.getMemberUses(member.getName()) : null);
                            // A member counts as used if any record exists, even one with zero
                            // references from a line without a count.
                            boolean memberUsed = memberUses != null;
                            boolean memberInternal = !member.isExportedOrRestricted();

                            // Same selection as for types: concealed and used members go to the
                            // first report, and exported unused members go to the second.
                            if (memberInternal == memberUsed) {
                                BufferedWriter out = (memberInternal ? usedConcealedWriter : unusedExportedWriter);

                                out.write(member.getLabel().toUpperCase());
                                out.write(' ');
                                member.getResolvedName().writeQualifiedSourceName(out);
                                if (memberUses != null) {
                                    out.write(", ");
                                    short references = memberUses.getReferences();
                                    short memberWorkspaces = memberUses.getWorkspaces();
                                    out.write(Short.toString(references));
                                    out.write(references != 1 ? " references, " : " reference, ");
                                    out.write(Short.toString(memberWorkspaces));
                                    out.write(memberWorkspaces != 1 ? " workspaces" : " workspace");
                                }
                                out.newLine();
                            }

                            String memberComment = comments.get(member.getQualifiedSourceName());
                            if (memberComment == null) {
                                // Falls back to the type's resolved comment, which already
                                // includes the outer-type and package fallbacks.
                                memberComment = typeComment;
                            }

                            if (memberInternal && memberUsed) {
                                usedConcealedMembers++;
                                if (memberComment != null) {
                                    usedCommentedMembers++;
                                }

                                BufferedWriter out = (memberComment != null ? annotatedWriter : unannotatedWriter);
                                // This report labels members by the model class's simple name,
                                // while the first two reports use getLabel.
                                out.write(member.getClass().getSimpleName().toUpperCase());
                                out.write(' ');
                                member.getResolvedName().writeQualifiedSourceName(out);
                                if (memberUses != null) {
                                    out.write(", ");
                                    short references = memberUses.getReferences();
                                    short memberWorkspaces = memberUses.getWorkspaces();
                                    out.write(Short.toString(references));
                                    out.write(references != 1 ? " references, " : " reference, ");
                                    out.write(Short.toString(memberWorkspaces));
                                    out.write(memberWorkspaces != 1 ? " workspaces" : " workspace");
                                }
                                out.newLine();
                            }

                            // Each subtype that reached this member by inheritance gives one line:
                            // the subtype and member in hybrid form, then the declaring type.
                            if (memberUsed && memberUses.isIndirect()) {
                                for (TypeName subtype : memberUses.getSubtypes()) {
                                    subtype.writeQualifiedHybridName(migratedWriter);
                                    migratedWriter.write('/');
                                    member.getResolvedName().writeHybridName(migratedWriter);
                                    migratedWriter.write(' ');
                                    type.getName().writeQualifiedHybridName(migratedWriter);
                                    migratedWriter.newLine();
                                }
                            }
                        }
                    }
                }
            } finally {
                usedConcealedWriter.close();
                unusedExportedWriter.close();
                annotatedWriter.close();
                unannotatedWriter.close();
                migratedWriter.close();
            }
        } catch (IOException exception) {
            throw new CommandException(exception, "Uses file %s or %s not created: %s", usedConcealed, unusedExported, exception);
        }

        log.note("uses-comments-count", "comments found for %d of %d used concealed types, %d of %d used concealed members",
                 usedCommentedTypes, usedConcealedTypes, usedCommentedMembers, usedConcealedMembers);

        // For example, 5 used concealed types with 3 commented leave 2 uncommented, which triggers
        // the type warning below.
        int uncommentedTypes = usedConcealedTypes - usedCommentedTypes;
        int uncommentedMembers = usedConcealedMembers - usedCommentedMembers;

        if (uncommentedTypes > 0) {
            log.warning("uses-comment-types", "no remediation comment found for %d (of %d) used concealed types", uncommentedTypes, usedConcealedTypes);
        }

        if (uncommentedMembers > 0) {
            log.warning("uses-comments-members", "no remediation comment found for %d (of %d) used concealed members", uncommentedMembers, usedConcealedMembers);
        }
    }

    /**
     * Builds a specification in which every recorded type and member within the domain gets the
     * given access, while packages and unlisted members stay concealed. A null access defaults to
     * EXPORTED.
     */
    public ExportSpecification createExportSpecification(Scope scope, String name, String source, Set<String> contributors, ExportDomain domain, Access access) {
        if (access == null) {
            access = Access.EXPORTED;
        }

        Map<PackageName,PackageExportSpecification> packages = new LinkedHashMap<>();
        List<PackageName> packageNames = new ArrayList<>(getPackageNames());
        // Names are sorted and kept in insertion-ordered maps, so the same uses always give the
        // same ordering.
        Collections.sort(packageNames);

        for (PackageName packageName: packageNames) {
            // Skip packages the domain doesn't dominate.
            if (!domain.dominates(packageName)) {
                continue;
            }

            PackageUses packag = getPackageUses(packageName);
            Map<TypeName, TypeExportSpecification> types = new LinkedHashMap<>();
            Set<TypeName> interfaces = new LinkedHashSet<>();
            List<TypeName> typeNames = new ArrayList<>(packag.getTypeNames());
            Collections.sort(typeNames);

            for (TypeName typeName: typeNames) {
                TypeUses type = packag.getTypeUses(typeName);
                Map<MemberName,Access> members = new LinkedHashMap<>();
                List<MemberName> memberNames = new ArrayList<>(type.getMemberNames());
                Collections.sort(memberNames);

                for (MemberName memberName: memberNames) {
                    members.put(memberName, access);
                }

                // The type and its listed members get the given access, and members not listed are
                // concealed.
                types.put(typeName, new TypeExportSpecification(access, access, members, Access.CONCEALED));

                // Types recorded with the INTERFACE kind are also listed in the package's
                // interface set.
                if (type.kind == Uses.Kind.INTERFACE) {
                    interfaces.add(typeName);
                }
            }

            // Empty collections are replaced with the shared immutable empty ones.
            packages.put(packageName, new PackageExportSpecification(Access.CONCEALED, types.isEmpty() ? Collections.emptyMap() : types, interfaces.isEmpty() ? Collections.emptySet() : interfaces, null));
        }

        return new ExportSpecification(scope, name, source, contributors, domain, packages.isEmpty() ? Collections.emptyMap() : packages);
    }

    /**
     * Writes each recorded package's types in sorted order, each followed by its sorted members,
     * as one qualified source name per line. Unlike createExportSpecification, it applies no
     * domain filter, and the domain argument is not used.
     */
    public void writeListFile(ExportDomain domain, URL listFile) throws IOException {
        // Uses the platform default charset, and the try-with-resources closes the stream.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(URLFileSystem.openOutputStream(listFile)))) {
            List<PackageName> packages = new ArrayList<>(getPackageNames());
            Collections.sort(packages);

            for (PackageName packageName: packages) {
                PackageUses packag = getPackageUses(packageName);
                List<TypeName> types = new ArrayList<>(packag.getTypeNames());
                Collections.sort(types);

                for (TypeName typeName: types) {
                    TypeUses type = packag.getTypeUses(typeName);

                    typeName.writeQualifiedSourceName(writer);
                    writer.newLine();

                    List<MemberName> members = new ArrayList<>(type.getMemberNames());
                    Collections.sort(members);

                    for (MemberName memberName: members) {
                        memberName.writeQualifiedSourceName(writer);
                        writer.newLine();
                    }
                }
            }
        }
    }

    /** Defers reading a uses file until it is first requested, and caches the result.
     */
    public static class UsesSupplier {
        private final Path path;
        private final KnownFile defaultFile;
        private final ClassPathModel model;
        private final ExportDomain domain;
        private final NameSpace nameSpace;
        private final Log log;
        private Uses cache;

        /**
         * Takes the domain and name space from the model, so this constructor needs a non-null
         * model.
         */
        public UsesSupplier(Path path, KnownFile defaultFile, ClassPathModel model, Log log) {
            this.path = path;
            this.defaultFile = defaultFile;
            this.model = model;
            this.domain = model.getDomain();
            this.nameSpace = model.getNameSpace();
            this.log = log;
        }

        /**
         * Lets the caller give a domain and name space that differ from the model's.
         */
        public UsesSupplier(Path path, KnownFile defaultFile, ClassPathModel model, ExportDomain domain, NameSpace nameSpace, Log log) {
            this.path = path;
            this.defaultFile = defaultFile;
            this.model = model;
            this.domain = domain;
            this.nameSpace = nameSpace;
            this.log = log;
        }

        /**
         * Reads with failOnBadLine false, so bad lines only log warnings. The cache is set only
         * after a read succeeds, so a failed read is retried on the next call.
         */
        public Uses get() throws CommandException {
            if (cache == null) {
                Uses uses = new Uses();

                // A given path takes priority over the default file.
                if (path != null) {
                    uses.readUses(path, model, domain, nameSpace, false, log.child(new Tag<>("scope", new PathKey(path))));
                } else {
                    URL url = defaultFile.getUrl();
                    InputStream stream = defaultFile.getStream();
                    // A default file with no stream is reported as unreadable rather than read as
                    // empty.
                    if (stream == null) {
                        throw new CommandException("Client uses %s not read", url);
                    }
                    uses.readUses(url, stream, model, domain, nameSpace, false, log.child(new Tag<>("scope", url)));
                }

                cache = uses;
            }

            return cache;
        }
    }
}
