/*
 * Saves a class path model as a compressed, line-oriented text baseline and rebuilds a model from
 * one. write emits properties, subdomains, libraries and numbered roots, then each controlled
 * package followed by its types and each type's declared members, one keyword-led line per item.
 * Flags go through FlagsWriter, and char or String constants are escaped by encode. read parses
 * each line into a Line object and logs and drops malformed ones, collecting each root's type
 * names in a RootLine buffer. It then sorts the lines by Kind weight and name and walks them once
 * to build roots, packages, types and members. An EndLine sentinel commits the last pending type.
 */
package oracle.javatools.exports.classpath;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.ObjIntConsumer;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.command.CommandException;
import oracle.javatools.exports.common.StringPool;
import oracle.javatools.exports.common.StringSegment;
import oracle.javatools.exports.common.StringSegmentIterator;
import oracle.javatools.exports.file.PathKey;
import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.file.ZippingReaderWriter;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.message.Scope;
import oracle.javatools.exports.name.ConstructorName;
import oracle.javatools.exports.name.ElementKind;
import oracle.javatools.exports.name.ElementName;
import oracle.javatools.exports.name.FieldName;
import oracle.javatools.exports.name.IllegalNameException;
import oracle.javatools.exports.name.MemberName;
import oracle.javatools.exports.name.MethodName;
import oracle.javatools.exports.name.NameSpace;
import oracle.javatools.exports.name.PackageName;
import oracle.javatools.exports.name.TypeName;
import oracle.javatools.exports.specification.ExportDomain;
import oracle.javatools.util.UnexpectedExceptionError;

/**
 * Baseline reader and writer.
 */
public class BaselineReaderWriter
{
    /** The current format version. */
    private static final int BASELINE_FORMAT = 3;

    /** The minimum supported format version. */
    private static final int BASELINE_SUPPORTED_FORMAT = 3;

    /** The recognized baseline properties. */
    private static enum BaselineProperty
    {
        /**
         * Declaration order here is the order in which write emits PROPERTY lines, because it
         * iterates an EnumMap keyed by this enum.
         */
        FORMAT,
        ENCODING,
        FLAGS,
        SOURCE,
        ROOTS,
        PATH,
        HOST,
        USER
    }

    /** The encoding applied. */
    private static final Charset BASELINE_ENCODING = StandardCharsets.UTF_8;

    /**
     * Creates the reader and writer.
     */
    public BaselineReaderWriter()
    {
    }

    /**
     * Writes the baseline.
     *
     * @param model
     *      the model containing the baseline to be saved
     * @param domain
     *      the {@code ExportDomain} describing the selected subdomains
     * @param middlewareHome
     *      the middleware home used for relativizing root paths
     * @param baselinePath
     *      the path for the new baseline
     * @throws CommandException
     *      if creating or writing the baseline fails
     */
    public void write(ClassPathModel model, ExportDomain domain, Path middlewareHome, Path baselinePath)
        throws CommandException
    {
        // The try-with-resources closes the zipping writer on both success and failure, and any
        // IOException raised while writing is turned into a CommandException below.
        try (
            BufferedWriter writer = ZippingReaderWriter.newZippingWriter(baselinePath, BASELINE_ENCODING))
        {
            // EnumMap iterates in enum declaration order, so properties always come out as FORMAT,
            // ENCODING, FLAGS, SOURCE, ROOTS, whatever order they are put in.
            EnumMap<BaselineProperty, String> baselineProperties = new EnumMap<>(BaselineProperty.class);
            baselineProperties.put(BaselineProperty.FORMAT, String.valueOf(BASELINE_FORMAT));
            // String.valueOf on a Charset yields its canonical name, so the stored value is
            // "UTF-8".
            baselineProperties.put(BaselineProperty.ENCODING, String.valueOf(BASELINE_ENCODING));
            // flags format version
            baselineProperties.put(BaselineProperty.FLAGS, String.valueOf(2));
            // A null source is written as an empty value by the loop below. read takes SOURCE from
            // the rest of its line, so the source may contain spaces.
            baselineProperties.put(BaselineProperty.SOURCE, model.getSource());
            // The ROOTS value is the size of the model's full root list. read uses it only to
            // presize its root table, which it grows later if a higher index appears.
            baselineProperties.put(BaselineProperty.ROOTS, String.valueOf(model.getRoots().size()));
            for (Map.Entry<BaselineProperty, String> entry : baselineProperties.entrySet())
            {
                // Each property becomes one line of the form "PROPERTY NAME value".
                writer.write("PROPERTY ");
                writer.write(entry.getKey().toString());
                writer.write(" ");
                String value = entry.getValue();
                if (value == null)
                {
                    value = "";
                }
                writer.write(value);
                writer.newLine();
            }
            // Each subdomain becomes "DOMAIN name", followed by its exceptions when it has any.
            // For example, exceptions [a, b] give "DOMAIN name a,b", which read splits on the
            // comma.
            for (ExportDomain.Subdomain subdomain : domain.getSubdomains())
            {
                writer.write("DOMAIN ");
                writer.write(subdomain.getName());
                List<String> exceptions = subdomain.getExceptions();
                for (int i = 0; i < exceptions.size(); i++)
                {
                    // The first exception is preceded by a space and the rest by commas, so the
                    // whole list forms one space-delimited field that read later splits on commas.
                    // An exception containing a space or comma would not round-trip.
                    writer.write(i == 0 ? ' ' : ',');
                    writer.write(exceptions.get(i));
                }
                writer.newLine();
            }
            // Each library line has the form LIBRARY id path "name" "alias"... The id and path
            // must contain no spaces, because read splits them off on spaces. The name and aliases
            // are written unescaped, so they must contain no double quote, because read ends each
            // one at the next quote.
            for (ClassPathModel.LibraryDescription library : model.getLibraries())
            {
                writer.write("LIBRARY ");
                writer.write(library.getId());
                writer.write(' ');
                writer.write(library.getPath());
                writer.write(" \"");
                writer.write(library.getName());
                writer.write('"');
                for (String alias : library.getAliases())
                {
                    writer.write(" \"");
                    writer.write(alias);
                    writer.write('"');
                }
                writer.newLine();
            }
            // write the controlled roots and at most a single JDK root
            int rootCount = 0;
            // rootJdkCount counts JDK-status roots that reach the check below, so that only the
            // first uncontrolled JDK root is kept.
            int rootJdkCount = 0;
            // Maps each written root to its number so that the type lines below can reference it.
            Map<ClassPathRoot, Integer> rootIndexes = new HashMap<>();
            for (ClassPathRoot root : model.getRoots())
            {
                ClassPathRoot.Status status = root.getStatus();
                // A root is kept if it is controlled, or if it is the first uncontrolled JDK root.
                // The post-increment runs only for uncontrolled JDK roots. For example, with two
                // uncontrolled JDK roots, the first passes (0 > 0 is false) and the second is
                // skipped (1 > 0).
                if (!root.isControlled() && (status != ClassPathRoot.Status.JDK || rootJdkCount++ > 0))
                {
                    continue;
                }
                // Numbering starts at 1. read relies on this, because it rejects type lines whose
                // root index is 0 or less.
                rootCount++;
                rootIndexes.put(root, rootCount);
                writer.write("ROOT ");
                writer.write(Integer.toString(rootCount));
                writer.write(' ');
                writer.write(status.toString());
                // JDK roots carry only their number and status. read replaces them with the boot
                // roots it is given, so no path or type count is needed.
                if (status != ClassPathRoot.Status.JDK)
                {
                    writer.write(' ');
                    // The path is stored relative to the middleware home, so read can resolve it
                    // against the home passed to it.
                    writer.write(Paths.relativize(root.getPath(), middlewareHome));
                    writer.write(' ');
                    // The type count lets read presize the buffer that collects this root's type
                    // names.
                    writer.write(Integer.toString(root.getTypeNameCount()));
                }
                writer.newLine();
            }
            // A single FlagsWriter serves every element. It writes flag names, comma-separated,
            // straight into the same writer.
            FlagsWriter flagsWriter = new FlagsWriter(writer);
            // Packages are written first, each followed by its controlled types and each type by
            // its declared members. read sorts all lines again before building the model.
            for (Package pkg : model.getControlledPackages())
            {
                // The upper-cased kind is the line keyword, and read maps it back to a Kind
                // constant. An unmatched keyword is logged and its line skipped.
                writer.write(pkg.getKind().toUpperCase());
                writer.write(' ');
                pkg.getName().writeQualifiedHybridName(writer);
                writer.write(' ');
                pkg.encodeFlags(flagsWriter);
                writer.newLine();
                for (Type type : pkg.getControlledTypes())
                {
                    writer.write(type.getTypeKind().toUpperCase());
                    writer.write(' ');
                    type.getName().writeQualifiedHybridName(writer);
                    writer.write(' ');
                    // The type names its root by the number assigned in the root loop above.
                    writer.write(String.valueOf(rootIndexes.get(type.getRoot())));
                    writer.write(' ');
                    type.encodeFlags(flagsWriter);
                    // the class may implement interfaces and/or have another super-class than java.lang.Object
                    Iterator<Type> interfaces = type.getInterfaces().iterator();
                    // Interfaces never carry a super-class field. Correspondingly, read parses a
                    // super-class only on CLASS lines.
                    if (!type.isInterface())
                    {
                        Type superClass = type.getSuperClass();
                        // The super-class is written when it is not java.lang.Object, or when
                        // interfaces follow, because read tells the super-class field from the
                        // interface list by position. For example, a class extending Object that
                        // implements one interface writes Object's name and then the interface's
                        // name.
                        if (interfaces.hasNext() || !superClass.getName().equals(TypeName.JAVA_LANG_OBJECT))
                        {
                            writer.write(' ');
                            superClass.getName().writeQualifiedHybridName(writer);
                        }
                    }
                    // The interface names form one field separated by commas, and the first one is
                    // preceded by a space.
                    char separator = ' ';
                    while (interfaces.hasNext())
                    {
                        writer.write(separator);
                        interfaces.next().getName().writeQualifiedHybridName(writer);
                        separator = ',';
                    }
                    writer.newLine();
                    // Each declared member gets one line: keyword, resolved name and flags, then
                    // the return type for methods or the field type and an optional constant for
                    // fields. Constructor lines end after the flags.
                    for (Member<?> member : type.getDeclaredMembers())
                    {
                        // Only exportable members are expected here, and an escalated or
                        // suppressed member must carry an escalation other than NONE. These checks
                        // run only when assertions are enabled.
                        assert member.isExportable();
                        assert !member.isEscalated() || member.getEscalation() != Member.Escalation.NONE;
                        assert !member.isSuppressed() || member.getEscalation() != Member.Escalation.NONE;
                        writer.write(member.getKind().toUpperCase());
                        writer.write(' ');
                        member.getResolvedName().writeQualifiedHybridName(writer);
                        writer.write(' ');
                        member.encodeFlags(flagsWriter);
                        switch (member.getKind())
                        {
                            case METHOD:
                                writer.write(' ');
                                Method method = (Method)member;
                                Type returnType = method.getReturnType();
                                // The resolved return type's name is used when the type was
                                // resolved; otherwise the recorded return-type name is used. The
                                // field case below uses the same fallback.
                                TypeName returnTypeName = returnType != null ? returnType.getName() : method.getReturnTypeName();
                                returnTypeName.writeQualifiedHybridName(writer);
                                break;
                            case FIELD:
                                writer.write(' ');
                                Field field = (Field)member;
                                Type fieldType = field.getFieldType();
                                TypeName fieldTypeName = fieldType != null ? fieldType.getName() : field.getFieldTypeName();
                                fieldTypeName.writeQualifiedHybridName(writer);
                                // The constant follows the field type. read parses a constant only
                                // when the field type is primitive or String.
                                if (field.getConstantValue() != null)
                                {
                                    writer.write(' ');
                                    // The choice depends on the simple type name. char and String
                                    // constants are quoted and escaped by encode, so spaces and
                                    // control characters survive the space-delimited line. Other
                                    // constants use toString, for example true or 42, which read
                                    // parses with the matching wrapper's parse method.
                                    switch (fieldTypeName.getSimpleName())
                                    {
                                        case "char":
                                            writer.write(encode(field.getConstantValue().toString(), '\''));
                                            break;
                                        case "String":
                                            writer.write(encode(field.getConstantValue().toString(), '"'));
                                            break;
                                        default:
                                            writer.write(field.getConstantValue().toString());
                                    }
                                }
                                break;
                            default:
                        }
                        writer.newLine();
                    }
                }
            }
            // Pushes buffered text into the zipping stream before the try block closes it.
            writer.flush();
        }
        catch (IOException exception)
        {
            // The cause and the target path are kept in the CommandException, so the caller sees
            // why the baseline was not written.
            throw new CommandException(exception, "Baseline file %s not created: %s", baselinePath, exception);
        }
    }

    /**
     * Reads the baseline. The {@code bootRoots} must not be {@code null}; they are used for any included JDK root.
     *
     * @param baselinePath
     *      the path to the baseline
     * @param middlewareHome
     *      the Middleware home used for qualifying non-JDK paths from the baseline
     * @param bootRoots
     *      the JDK root(s) to use according for any included JDK root(s)
     * @param nameSpace
     *      the name space managing core elements
     * @param nestedFileSystemPool
     *      the pool managing nested file systems referenced by file trees
     * @param commentPool
     *      the string pool containing comments
     * @param log
     *      the log where to report any parsing errors
     * @return
     *      the model restored from the baseline
     * @throws CommandException
     *      if reading the baseline fails
     */
    public static ClassPathModel read(Path baselinePath, Path middlewareHome,
        List<ClassPathRoot> bootRoots, NameSpace nameSpace, NestedFileSystemPool nestedFileSystemPool,
        StringPool commentPool, Log log)
        throws CommandException
    {
        // shared empty root line array used until a root count is known
        RootLine[] EMPTY_ROOT_LINE_ARRAY = new RootLine[0];
        // check
        if (bootRoots == null)
        {
            // A null bootRoots fails before the file is opened. Later in this method the variable
            // is set to null on purpose, to mark that the boot roots have already been added.
            throw new IllegalStateException("boot class path not specified");
        }
        // state
        int version = 1;
        // These defaults apply when a property is absent. The flags version is 1 and the source is
        // "unspecified". The format version is 1, so a file with no FORMAT line fails the
        // supported-format check after reading.
        int flagsVersion = 1;
        String source = "unspecified";
        // Collects one Line per accepted input line. They are sorted and then consumed in a single
        // pass after the file is read.
        List<Line> lines = new ArrayList<>(1024);
        ExportDomain domain = new ExportDomain();
        // A TreeSet keeps libraries in their natural order and rejects one equal to an earlier
        // entry; the LIBRARY case logs that as a duplicate.
        TreeSet<ClassPathModel.LibraryDescription> libraries = new TreeSet<>();
        // rootLines is indexed by root number. It starts as the empty array and grows when a ROOT
        // or type line names a higher index.
        RootLine[] rootLines = EMPTY_ROOT_LINE_ARRAY;
        // extract and parse lines
        try (
            BufferedReader reader = ZippingReaderWriter.newUnzippingReader(baselinePath, BASELINE_ENCODING))
        {
            // lineCount is the 1-based input line number quoted in every warning.
            int lineCount = 0;
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                lineCount++;
                // Splits the line on spaces with trimming, and each i.next() yields the next
                // field. A blank line yields no field and is skipped.
                StringSegmentIterator i = new StringSegmentIterator(line, ' ', StringSegmentIterator.Option.TRIM);
                // skip empty lines
                if (i.hasNext())
                {
                    StringSegment segment = i.next();
                    // skip comment lines
                    if (segment.charAt(0) == '#')
                    {
                        continue;
                    }
                    // The first field must name a Kind constant. A line keyed RESOURCE or EOT
                    // passes this check but matches no case in the switch below, so it is dropped
                    // without a warning.
                    Kind kind = segment.toEnum(Kind.class);
                    if (kind == null)
                    {
                        log
                            .warning("baseline-syntax", "invalid keyword \"%s\" at %s:%d", segment.toString(),
                                new PathKey(baselinePath), lineCount)
                            .scope(baselinePath);
                        continue;
                    }
                    // Every i.next() below throws NoSuchElementException when a line runs out of
                    // fields. The outer catch then logs an incomplete line and drops it, so a
                    // short line adds nothing.
                    try
                    {
                        switch (kind)
                        {
                            // PROPERTY lines only set parser state and add nothing to lines.
                            case PROPERTY:
                                segment = i.next();
                                // look up and validate property
                                BaselineProperty propertyName = segment.toEnum(BaselineProperty.class);
                                // Unknown property names are warned about and skipped. Known ones
                                // without a case below, such as ENCODING, fall out of the inner
                                // switch and are ignored, since decoding always uses
                                // BASELINE_ENCODING.
                                if (propertyName == null)
                                {
                                    log
                                        .warning("baseline-unrecognized-property",
                                            "unrecognized property name \"%s\" at %s:%d", segment.toString(),
                                            new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                switch (propertyName)
                                {
                                    case FORMAT:
                                        segment = i.next();
                                        // A version outside 1..BASELINE_FORMAT is only warned
                                        // about and the value is kept. Only a version below
                                        // BASELINE_SUPPORTED_FORMAT aborts reading, and that check
                                        // runs once the whole file is read.
                                        version = segment.toNatural();
                                        if (version < 1 || version > BASELINE_FORMAT)
                                        {
                                            log
                                                .warning("baseline-unrecognized-version",
                                                    "unrecognized format version \"%s\" at %s:%d", segment.toString(),
                                                    new PathKey(baselinePath), lineCount)
                                                .scope(baselinePath);
                                        }
                                        continue;
                                    case FLAGS:
                                        segment = i.next();
                                        // The flags version is passed to decodeFlags as each later
                                        // element line is parsed. So FLAGS must come before the
                                        // element lines it governs, and write emits it among the
                                        // leading properties.
                                        flagsVersion = segment.toNatural();
                                        // we support V1 and V2
                                        if (flagsVersion < 1 || flagsVersion > 2)
                                        {
                                            log
                                                .warning("baseline-unrecognized-version",
                                                    "unrecognized flag format version \"%s\" at %s:%d",
                                                    segment.toString(), new PathKey(baselinePath), lineCount)
                                                .scope(baselinePath);
                                        }
                                        continue;
                                    case SOURCE:
                                        // SOURCE takes the whole rest of the line rather than one
                                        // field, so spaces inside the source are kept.
                                        segment = i.remainder();
                                        source = segment.toString();
                                        continue;
                                    case ROOTS:
                                        segment = i.next();
                                        // A negative count is rejected. A count of zero keeps the
                                        // shared empty array, and a positive count presizes the
                                        // table. Replacing the table drops any RootLines that
                                        // earlier ROOT or type lines stored in it, so this
                                        // property is expected before them, as write emits it.
                                        int count = segment.toNatural();
                                        if (count < 0)
                                        {
                                            log
                                                .warning("baseline-invalid-count",
                                                    "invalid root count %s at %s:%d", segment.toString(),
                                                    new PathKey(baselinePath), lineCount)
                                                .scope(baselinePath);
                                            continue;
                                        }
                                        rootLines = count > 0 ? new RootLine[count] : EMPTY_ROOT_LINE_ARRAY;
                                        continue;
                                }
                                continue;
                            case DOMAIN:
                                segment = i.next();
                                String subdomainName = segment.toString();
                                // Without a third field the subdomain gets an immutable empty
                                // exception set. Otherwise the field is split on commas, trimmed,
                                // and collected in sorted order without duplicates.
                                Set<String> exceptions = Collections.emptySet();
                                if (i.hasNext())
                                {
                                    exceptions = new TreeSet<>();
                                    for (StringSegment exception : new StringSegmentIterator(i.next(), ',',
                                        StringSegmentIterator.Option.TRIM))
                                    {
                                        exceptions.add(exception.toString());
                                    }
                                }
                                domain.addSubdomain(subdomainName, exceptions);
                                continue;
                            case LIBRARY:
                                // The id and path are single space-delimited fields. The rest of
                                // the line holds the quoted name and optional quoted aliases.
                                segment = i.next();
                                String id = segment.toString();
                                segment = i.next();
                                String path = segment.toString();
                                segment = i.remainder();
                                // The remainder must open with a double quote, or the whole
                                // library line is dropped.
                                if (segment.charAt(0) != '"')
                                {
                                    log
                                        .warning("baseline-unquoted-name",
                                            "unquoted library name at %s:%d", new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                // openQuote and closeQuote are offsets within the remainder
                                // segment, and the name is the text between the first pair of
                                // quotes.
                                int openQuote = 0;
                                int closeQuote = segment.indexOf('"', openQuote + 1);
                                if (closeQuote < 0)
                                {
                                    log
                                        .warning("baseline-invalid-library",
                                            "misquoted library name at %s:%d", new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                String name = segment.toString(openQuote + 1, closeQuote);
                                List<String> aliases = Collections.emptyList();
                                // Loops while characters follow the last closing quote. Each pass
                                // skips whitespace, expects an opening quote and reads up to the
                                // next quote as an alias. For example, "Lib" "A" "B" yields name
                                // Lib and aliases [A, B]. On a misquoted alias the loop stops, but
                                // the library is still added with the aliases read so far.
                                while (closeQuote < segment.getLength() - 1)
                                {
                                    openQuote = closeQuote + 1;
                                    while (Character.isWhitespace(segment.charAt(openQuote)))
                                    {
                                        openQuote++;
                                    }
                                    if (segment.charAt(openQuote) != '"')
                                    {
                                        log
                                            .warning("baseline-invalid-library",
                                                "misquoted library alias at %s:%d", new PathKey(baselinePath), lineCount)
                                            .scope(baselinePath);
                                        break;
                                    }
                                    closeQuote = segment.indexOf('"', openQuote + 1);
                                    if (closeQuote < 0)
                                    {
                                        log
                                            .warning("baseline-invalid-library",
                                                "misquoted library name at %s:%d", new PathKey(baselinePath), lineCount)
                                            .scope(baselinePath);
                                        break;
                                    }
                                    // aliases starts as the shared immutable empty list, so a real
                                    // list is allocated only when the first alias is found.
                                    if (aliases.isEmpty())
                                    {
                                        aliases = new ArrayList<>();
                                    }
                                    aliases.add(segment.toString(openQuote + 1, closeQuote));
                                }
                                ClassPathModel.LibraryDescription library = new ClassPathModel.LibraryDescription(id,
                                        path, name,
                                        aliases.isEmpty() ? NO_STRINGS : aliases.toArray(new String[aliases.size()]));
                                // If an equal library is already present, TreeSet.add leaves the
                                // earlier one in place and returns false, and the duplicate is
                                // only logged.
                                if (!libraries.add(library))
                                {
                                    log
                                        .warning("baseline-duplicate-library",
                                            "duplicate library %s at %s:%d", id, new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                }
                                break;
                            case ROOT:
                                segment = i.next();
                                // ROOT lines accept any non-negative index, including 0, whereas
                                // type lines below require at least 1.
                                int rootIndex = segment.toNatural();
                                if (rootIndex < 0)
                                {
                                    log
                                        .warning("baseline-invalid-root", "invalid root index \"%s\" at %s:%d",
                                            segment.toString(), new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                segment = i.next();
                                // The older status name JAR is read as FILE. Any other value must
                                // name a Status constant, or the line is dropped.
                                ClassPathRoot.Status status =
                                    "JAR".equals(segment.toString())
                                        // JAR is read as FILE
                                        ? ClassPathRoot.Status.FILE
                                        :
                                        segment.toEnum(ClassPathRoot.Status.class);
                                if (status == null)
                                {
                                    log
                                        .warning("baseline-invalid-root", "invalid root status \"%s\" at %s:%d",
                                            segment.toString(), new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                // there is no need to read JDK sections
                                if (status == ClassPathRoot.Status.JDK)
                                {
                                    // A JDK root line keeps only its index and status and is not
                                    // entered in rootLines. When the model is built, the caller's
                                    // boot roots stand in for it.
                                    lines.add(new RootLine(rootIndex, status, null, 0, lineCount));
                                    continue;
                                }
                                segment = i.next();
                                path = segment.toString();
                                segment = i.next();
                                // This is the type count recorded by write. It only presizes the
                                // buffer; the count actually used later is the number of type
                                // lines collected.
                                int typeCount = segment.toNatural();
                                if (typeCount < 0)
                                {
                                    log
                                        .warning("baseline-invalid-root", "invalid root type count \"%s\" at %s:%d",
                                            segment.toString(), new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                RootLine rootLine = new RootLine(rootIndex, status, path, typeCount, lineCount);
                                lines.add(rootLine);
                                // we need to add a {@code RootLine} even if there are no types for the root
                                int rootCount = rootLines.length;
                                if (rootIndex >= rootCount)
                                {
                                    // The table is copied into a larger one of length rootIndex +
                                    // 16, leaving room for further roots. For example, ROOTS 2
                                    // gives length 2, valid indexes 0 and 1, so ROOT 2 grows the
                                    // table to length 18.
                                    System.arraycopy(rootLines, 0, rootLines = new RootLine[rootIndex + 16], 0, rootCount);
                                }
                                // If type lines for this index came before its ROOT line, a
                                // placeholder RootLine holds their names. They are copied into the
                                // new line, which then replaces the placeholder.
                                if (rootLines[rootIndex] != null)
                                {
                                    rootLine.addTypes(rootLines[rootIndex]);
                                }
                                rootLines[rootIndex] = rootLine;
                                continue;
                            case PACKAGE:
                                segment = i.next();
                                PackageName packageName;
                                try
                                {
                                    // The name is parsed in place from the segment's offsets in
                                    // the backing line string. An IllegalNameException drops the
                                    // line with a warning carrying the offending name.
                                    packageName =
                                        nameSpace.packageNameHybrid(segment.getBackingString(), segment.getSegmentOffset(),
                                            segment.getSegmentEndOffset());
                                }
                                catch (IllegalNameException exception)
                                {
                                    log
                                        .warning("baseline-invalid-package",
                                            "invalid package name \"%s\" at %s:%d", exception.getName(),
                                            new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                segment = i.next();
                                // decodeFlags returns the flags as a char. A result of zero counts
                                // as undecodable, so an element line must yield at least one flag
                                // bit to be kept.
                                char flags =
                                    Element
                                        .decodeFlags(ElementKind.PACKAGE, null, segment.getBackingString(),
                                            segment.getSegmentOffset(), segment.getSegmentEndOffset(), flagsVersion);
                                if (flags == 0)
                                {
                                    log
                                        .warning("baseline-invalid-package",
                                            "invalid package flags \"%s\" at %s:%d", segment.toString(),
                                            new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                lines.add(new PackageLine(packageName, flags, lineCount));
                                continue;
                            case CLASS:
                            case INTERFACE:
                                segment = i.next();
                                TypeName typeName;
                                try
                                {
                                    typeName =
                                        nameSpace.typeNameHybrid(segment.getBackingString(), segment.getSegmentOffset(),
                                            segment.getSegmentEndOffset());
                                }
                                catch (IllegalNameException exception)
                                {
                                    log
                                        .warning("baseline-invalid-type",
                                            "invalid type name \"%s\" at %s:%d", exception.getName(),
                                            new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                segment = i.next();
                                // Type lines need a root index of at least 1, matching write's
                                // 1-based numbering.
                                rootIndex = segment.toNatural();
                                if (rootIndex <= 0)
                                {
                                    log
                                        .warning("baseline-invalid-type",
                                            "invalid root index \"%s\" for type %s at %s:%d", segment.toString(),
                                            typeName, new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                // create a placeholder root line if the root has not been declared yet
                                rootCount = rootLines.length;
                                if (rootIndex >= rootCount)
                                {
                                    // Indexes above Short.MAX_VALUE are rejected, which caps the
                                    // table size a single type line can force.
                                    if (rootIndex > Short.MAX_VALUE)
                                    {
                                        log
                                            .warning("baseline-invalid-type",
                                                "invalid root index \"%d\" for type %s at %s:%d", rootIndex, typeName,
                                                new PathKey(baselinePath), lineCount)
                                            .scope(baselinePath);
                                        continue;
                                    }
                                    // The table is grown to exactly rootIndex + 1 slots, and a
                                    // placeholder RootLine with no status or path is created. It
                                    // collects type names, with a first buffer of 16, until the
                                    // root's ROOT line takes them over. For example, a table of
                                    // length 3 and index 5 gives length 6.
                                    System.arraycopy(rootLines, 0, rootLines = new RootLine[rootIndex + 1], 0, rootCount);
                                    rootLines[rootIndex] = new RootLine(rootIndex, null, null, 16, lineCount);
                                }
                                else if (rootLines[rootIndex] == null)
                                {
                                    // If the slot exists but is empty, a placeholder is created in
                                    // the same way.
                                    rootLines[rootIndex] = new RootLine(rootIndex, null, null, 16, lineCount);
                                }
                                segment = i.next();
                                // Type flags are decoded with the element kind and type kind
                                // stored on the Kind constant, that is TYPE with CLASS or
                                // INTERFACE.
                                flags =
                                    Element
                                        .decodeFlags(kind.kind, kind.typeKind, segment.getBackingString(),
                                            segment.getSegmentOffset(), segment.getSegmentEndOffset(), flagsVersion);
                                if (flags == 0)
                                {
                                    log
                                        .warning("baseline-invalid-type",
                                            "invalid type flags \"%s\" at %s:%d", segment.toString(),
                                            new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                // A type line without further fields keeps these defaults:
                                // super-class java.lang.Object and no interfaces.
                                TypeName superClass = TypeName.JAVA_LANG_OBJECT;
                                TypeName[] interfaces = TypeName.EMPTY_ARRAY;
                                if (i.hasNext())
                                {
                                    try
                                    {
                                        // On CLASS lines the next field is the super-class. On
                                        // INTERFACE lines the next field is already the interface
                                        // list, mirroring how write omits the super-class for
                                        // interfaces.
                                        if (kind == Kind.CLASS)
                                        {
                                            segment = i.next();
                                            superClass =
                                                nameSpace
                                                    .typeNameHybrid(segment.getBackingString(), segment
                                                        .getSegmentOffset(), segment.getSegmentEndOffset());
                                        }
                                        if (i.hasNext())
                                        {
                                            segment = i.next();
                                            // The interface field is split on commas without
                                            // trimming, and a bad interface name drops the whole
                                            // type line through the catch below.
                                            StringSegmentIterator iterator = new StringSegmentIterator(segment, ',');
                                            interfaces = collectInterfaceNames(iterator, 0, nameSpace);
                                        }
                                    }
                                    catch (IllegalNameException exception)
                                    {
                                        log
                                            .warning("baseline-invalid-type",
                                                "invalid super type name \"%s\" at %s:%d", exception.getName(),
                                                new PathKey(baselinePath), lineCount)
                                            .scope(baselinePath);
                                        continue;
                                    }
                                }
                                // The type line is queued, and its name is appended to its root's
                                // buffer in file order; these names later form that root's
                                // FileTree.
                                lines.add(new TypeLine(kind, typeName, rootIndex, flags, superClass, interfaces, lineCount));
                                rootLines[rootIndex].addType(typeName);
                                continue;
                            case CONSTRUCTOR:
                                segment = i.next();
                                MemberName memberName;
                                try
                                {
                                    memberName =
                                        nameSpace.constructorNameHybrid(segment.getBackingString(), segment
                                            .getSegmentOffset(), segment.getSegmentEndOffset());
                                }
                                catch (IllegalNameException exception)
                                {
                                    log
                                        .warning("baseline-invalid-constructor",
                                            "invalid constructor name \"%s\" at %s:%d", exception.getName(),
                                            new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                segment = i.next();
                                flags =
                                    Element
                                        .decodeFlags(ElementKind.CONSTRUCTOR, null, segment.getBackingString(),
                                            segment.getSegmentOffset(), segment.getSegmentEndOffset(), flagsVersion);
                                if (flags == 0)
                                {
                                    log
                                        .warning("baseline-invalid-constructor",
                                            "invalid constructor flags \"%s\" at %s:%d", segment.toString(),
                                            new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                // Constructor lines carry no type, so null is stored as the member
                                // type.
                                lines.add(new MemberLine(kind, memberName, flags, null, lineCount));
                                continue;
                            case METHOD:
                                segment = i.next();
                                try
                                {
                                    memberName =
                                        nameSpace.methodNameHybrid(segment.getBackingString(), segment.getSegmentOffset(),
                                            segment.getSegmentEndOffset());
                                }
                                catch (IllegalNameException exception)
                                {
                                    log
                                        .warning("baseline-invalid-method",
                                            "invalid method name \"%s\" at %s:%d", exception.getName(),
                                            new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                segment = i.next();
                                flags =
                                    Element
                                        .decodeFlags(ElementKind.METHOD, null, segment.getBackingString(),
                                            segment.getSegmentOffset(), segment.getSegmentEndOffset(), flagsVersion);
                                if (flags == 0)
                                {
                                    log
                                        .warning("baseline-invalid-method",
                                            "invalid method flags \"%s\" at %s:%d", segment.toString(),
                                            new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                segment = i.next();
                                TypeName type;
                                try
                                {
                                    type =
                                        nameSpace.typeNameHybrid(segment.getBackingString(), segment.getSegmentOffset(),
                                            segment.getSegmentEndOffset());
                                }
                                catch (IllegalNameException exception)
                                {
                                    log
                                        .warning("baseline-invalid-type",
                                            "invalid return type name \"%s\" at %s:%d", exception.getName(),
                                            new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                // For methods the stored type is the return type, which the build
                                // step passes to the Method constructor.
                                lines.add(new MemberLine(kind, memberName, flags, type, lineCount));
                                continue;
                            case FIELD:
                                segment = i.next();
                                try
                                {
                                    memberName =
                                        nameSpace.fieldNameHybrid(segment.getBackingString(), segment.getSegmentOffset(),
                                            segment.getSegmentEndOffset());
                                }
                                catch (IllegalNameException exception)
                                {
                                    log
                                        .warning("baseline-invalid-field",
                                            "invalid field name \"%s\" at %s:%d", exception.getName(),
                                            new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                segment = i.next();
                                flags =
                                    Element
                                        .decodeFlags(ElementKind.FIELD, null, segment.getBackingString(),
                                            segment.getSegmentOffset(), segment.getSegmentEndOffset(), flagsVersion);
                                if (flags == 0)
                                {
                                    log
                                        .warning("baseline-invalid-field",
                                            "invalid field flags \"%s\" at %s:%d", segment.toString(),
                                            new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                segment = i.next();
                                try
                                {
                                    type =
                                        nameSpace.typeNameHybrid(segment.getBackingString(), segment.getSegmentOffset(),
                                            segment.getSegmentEndOffset());
                                }
                                catch (IllegalNameException exception)
                                {
                                    log
                                        .warning("baseline-invalid-field",
                                            "invalid field type name \"%s\" at %s:%d", exception.getName(),
                                            new PathKey(baselinePath), lineCount)
                                        .scope(baselinePath);
                                    continue;
                                }
                                Object constantValue = null;
                                // A constant is looked for only on primitive or String fields. A
                                // line that ends after the field type makes i.remainder() throw
                                // NoSuchElementException, which the outer catch here treats as no
                                // constant.
                                if (type.isPrimitiveOrString())
                                {
                                    try
                                    {
                                        segment = i.remainder();
                                        try
                                        {
                                            // The parse is chosen by the simple type name.
                                            // NumberFormatException is an
                                            // IllegalArgumentException, so an unparsable number, a
                                            // bad boolean or char, or a bad escape is logged by
                                            // the catch below. The field is then kept without a
                                            // constant.
                                            switch (type.getSimpleName())
                                            {
                                                case "boolean":
                                                    // Only true or false, in any letter case, is
                                                    // accepted, because Boolean.valueOf would turn any
                                                    // other text into false without complaint.
                                                    if (!segment.toString().equalsIgnoreCase("true")
                                                        && !segment.toString().equalsIgnoreCase("false"))
                                                    {
                                                        throw new IllegalArgumentException();
                                                    }
                                                    constantValue = Boolean.valueOf(segment.toString());
                                                    break;
                                                case "byte":
                                                    constantValue = Byte.parseByte(segment.toString());
                                                    break;
                                                case "char":
                                                    String string =
                                                        decode(segment.getBackingString(), segment.getSegmentOffset(),
                                                            segment.getSegmentEndOffset(), '\'');
                                                    if (string.length() != 1)
                                                    {
                                                        throw new IllegalArgumentException();
                                                    }
                                                    constantValue = string.charAt(0);
                                                    break;
                                                case "short":
                                                    constantValue = Short.parseShort(segment.toString());
                                                    break;
                                                case "int":
                                                    constantValue = Integer.parseInt(segment.toString());
                                                    break;
                                                case "long":
                                                    constantValue = Long.parseLong(segment.toString());
                                                    break;
                                                case "float":
                                                    constantValue = Float.parseFloat(segment.toString());
                                                    break;
                                                case "double":
                                                    constantValue = Double.parseDouble(segment.toString());
                                                    break;
                                                case "String":
                                                    // String constants are unquoted and unescaped by
                                                    // decode, which reverses what write produced with
                                                    // encode.
                                                    constantValue =
                                                        decode(segment.getBackingString(), segment.getSegmentOffset(),
                                                            segment.getSegmentEndOffset(), '"');
                                                    break;
                                                default:
                                                    constantValue = null;
                                            }
                                        }
                                        catch (IllegalArgumentException exception)
                                        {
                                            log
                                                .warning("baseline-invalid-constant",
                                                    "invalid %s constant value \"%s\" at %s:%d",
                                                    type.getSimpleName(), segment.toString(),
                                                    new PathKey(baselinePath), lineCount);
                                            constantValue = null;
                                        }
                                    }
                                    catch (NoSuchElementException exception)
                                    {
                                        // no constant value
                                    }
                                }
                                // The field line stores its constant, which is null when there is
                                // none or it could not be parsed.
                                lines.add(new FieldLine(kind, memberName, flags, type, constantValue, lineCount));
                                continue;
                        }
                    }
                    catch (NoSuchElementException exception)
                    {
                        // Reached when any i.next() above found too few fields. The partial line
                        // is dropped after this warning.
                        log
                            .warning("baseline-incomplete-line", "incomplete line at %s:%d", new PathKey(
                                baselinePath), lineCount)
                            .scope(baselinePath);
                    }
                }
            }
            // append final line as sentinel
            lines.add(new EndLine(lineCount));
        }
        catch (IOException exception)
        {
            // Read failures, including a missing or unreadable file, become a CommandException
            // naming the path.
            throw new CommandException(exception, "Baseline %s not read: %s", baselinePath, exception);
        }
        // This check runs after the whole file is read, so a too-old baseline is rejected before
        // any model is built.
        if (version < BASELINE_SUPPORTED_FORMAT)
        {
            throw new CommandException("obsolete baseline format version \"%d\" at %s", version, baselinePath);
        }
        // sort lines by kind weight, then by index or name
        Collections.sort(lines);
        // create class path model
        Scope scope = new ModelScope(baselinePath);
        // Packages are kept sorted by name in the final model.
        TreeMap<PackageName, Package> packages = new TreeMap<>();
        // rootsByIndex mirrors rootLines, so a type line can find its root by number. Slots stay
        // null for JDK roots and for roots without collected types.
        ClassPathRoot[] rootsByIndex = new ClassPathRoot[rootLines.length];
        // Roots keep insertion order, which follows ROOT lines sorted by index. putIfAbsent keeps
        // the first root for each reference path.
        LinkedHashMap<PathKey, ClassPathRoot> rootsByPath = new LinkedHashMap<>();
        // pendingPackage is the latest package, and pendingType gathers members until a later
        // PACKAGE, CLASS, INTERFACE or the EOT sentinel commits it.
        Package pendingPackage = null;
        Type pendingType = null;
        // These three accumulate state for pendingType: its members keyed by name, the reference
        // access kinds they need, and whether any member is escalated.
        SortedMap<MemberName, Member<?>> members = null;
        EnumSet<CompatibilityAccess> memberAccessTypes = null;
        boolean membersEscalated = false;
        // One access policy, built from the domain read above, is shared by every non-JDK root.
        AnnotationAccessPolicy accessPolicy = new AnnotationAccessPolicy("all", domain);
        // when we cannot bind a package or type
        boolean skipping = false;
        for (int i = 0; i < lines.size(); i++)
        {
            Line line = lines.get(i);
            // Clearing each slot as it is consumed lets processed lines, including root type
            // buffers, be garbage-collected while the build continues.
            lines.set(i, null);
            Kind kind = line.getKind();
            // handle pending type
            switch (kind)
            {
                case PACKAGE:
                case CLASS:
                case INTERFACE:
                case EOT:
                    // Before a new package, a new type or the sentinel, the pending type gets its
                    // members and is added to pendingPackage. If addOrGetType returns an earlier
                    // type of the same name, the new one is dropped and a warning cites the
                    // current line.
                    if (pendingType != null)
                    {
                        pendingType.addMembers(members.values(), memberAccessTypes, membersEscalated);
                        Type predecessorType = pendingPackage.addOrGetType(pendingType);
                        if (predecessorType != pendingType)
                        {
                            log
                                .warning("baseline-duplicate-type",
                                    "duplicate type %s declared at %s:%d", pendingType.getName(), new PathKey(
                                        baselinePath), line.getLine())
                                .scope(baselinePath);
                        }
                        pendingType = null;
                    }
                    break;
                default:
            }
            switch (kind)
            {
                case ROOT:
                    RootLine rootLine = (RootLine)line;
                    ClassPathRoot.Status status = rootLine.getStatus();
                    // The first JDK root line adds every boot root not already present by
                    // reference path. bootRoots is then set to null, so later JDK lines add
                    // nothing. Boot roots get no rootsByIndex slot.
                    if (status == ClassPathRoot.Status.JDK)
                    {
                        if (bootRoots != null)
                        {
                            for (ClassPathRoot root : bootRoots)
                            {
                                rootsByPath.putIfAbsent(root.getReferencePath(), root);
                            }
                            // mark that the JDK roots have been added
                            bootRoots = null;
                        }
                        break;
                    }
                    int typeCount = rootLine.getTypeCount();
                    // there is no need to create a root with no types!
                    if (typeCount == 0)
                    {
                        break;
                    }
                    int index = rootLine.getIndex();
                    String path = rootLine.getPath();
                    // The relative path is resolved against the given middleware home, reversing
                    // write's relativize step.
                    Path rootPath = middlewareHome.resolve(path);
                    // The FileTree takes the buffer together with the used count, because the
                    // buffer can be longer than the number of names in it.
                    FileTree fileTree = new FileTree(rootLine.getTypeBuffer(), rootLine.getTypeCount());
                    ClassPathRoot root =
                        new ClassPathRoot(scope, rootPath, status, fileTree, accessPolicy, nameSpace,
                            new NestedFileSystemPool(), log);
                    // A root whose reference path is already present is not added by path again,
                    // though it still fills its index slot for type lookup.
                    rootsByPath.putIfAbsent(root.getReferencePath(), root);
                    rootsByIndex[index] = root;
                    break;
                case PACKAGE:
                    PackageLine packageLine = (PackageLine)line;
                    // A PACKAGE line starts a new pending package and clears skipping. A later
                    // package with the same name replaces the earlier map entry.
                    pendingPackage = new Package(packageLine.getName(), packageLine.getFlags());
                    packages.put(pendingPackage.getName(), pendingPackage);
                    skipping = false;
                    break;
                case CLASS:
                case INTERFACE:
                    TypeLine typeLine = (TypeLine)line;
                    skipping = false;
                    TypeName typeName = typeLine.getName();
                    // A type must belong to the pending package; if not, it is logged and skipping
                    // is set so its member lines are ignored.
                    if (pendingPackage == null || !typeName.getPackage().equals(pendingPackage.getName()))
                    {
                        log
                            .warning("baseline-missing-package",
                                "package %s from type %s not declared before %s:%d", typeName.getPackage(), typeName
                                    .getBinaryName(), new PathKey(baselinePath), typeLine.getLine())
                            .scope(baselinePath);
                        skipping = true;
                        break;
                    }
                    // skip types if their outer type is missing
                    Type outerType = null;
                    // A nested type needs its outer type to be committed to the pending package
                    // already. Since each type is committed before the next type line, an outer
                    // type that sorts earlier is found.
                    TypeName outerTypeName = typeName.getOuterType();
                    if (outerTypeName != null)
                    {
                        outerType = pendingPackage.getType(outerTypeName);
                        // log a message and skip if the outer type is missing
                        if (outerType == null)
                        {
                            log
                                .warning("baseline-missing-type",
                                    "outer type %s from type %s not declared before %s:%d", outerTypeName, typeName,
                                    new PathKey(baselinePath), typeLine.getLine())
                                .scope(baselinePath);
                            skipping = true;
                            break;
                        }
                    }
                    try
                    {
                        // A root index past the table, or one naming an empty slot, goes through
                        // the catch below. The type is not created, and skipping stays false, so
                        // each of its member lines fails the pending-type check and is logged.
                        int rootIndex = typeLine.getRootIndex();
                        if (rootIndex >= rootsByIndex.length)
                        {
                            throw new NumberFormatException();
                        }
                        root = rootsByIndex[rootIndex];
                        // check that there is a root
                        if (root == null)
                        {
                            throw new NumberFormatException();
                        }
                    }
                    catch (NumberFormatException exception)
                    {
                        log
                            .warning("baseline-invalid-root", "invalid root index %d for type %s at %s:%d", typeLine
                                .getRootIndex(), typeName, new PathKey(baselinePath), typeLine.getLine())
                            .scope(baselinePath);
                        break;
                    }
                    // A new pending type is created, with a fresh member map, an empty access set
                    // and no escalation.
                    pendingType =
                        new Type(pendingPackage, outerType, root, typeName, typeLine.getFlags(),
                            typeLine.getSuperClass(), typeLine.getInterfaces());
                    members = new TreeMap<>();
                    memberAccessTypes = EnumSet.noneOf(CompatibilityAccess.class);
                    membersEscalated = false;
                    break;
                case RESOURCE:
                // RESOURCE and EOT lines create nothing here; the EOT sentinel has already
                // committed the last type in the switch above.
                case EOT:
                    break;
                case CONSTRUCTOR:
                case METHOD:
                case FIELD:
                    // Members of a skipped package or type are dropped without further warnings.
                    if (skipping)
                    {
                        break;
                    }
                    MemberLine memberLine = (MemberLine)line;
                    MemberName memberName = memberLine.getName();
                    // The member must belong to the pending package and, checked next, to the
                    // pending type. Either mismatch logs a warning and sets skipping.
                    if (pendingPackage == null || !memberName.getPackage().equals(pendingPackage.getName()))
                    {
                        log
                            .warning("baseline-missing-package",
                                "package %s from member %s not declared before %s:%d", memberName.getPackage(),
                                memberName.getBinaryName(), new PathKey(baselinePath), line.getLine())
                            .scope(baselinePath);
                        skipping = true;
                        break;
                    }
                    if (pendingType == null || !memberName.getType().equals(pendingType.getName()))
                    {
                        log
                            .warning("baseline-missing-type",
                                "type %s from member %s not declared before %s:%d", memberName.getType(), memberName
                                    .getBinaryName(), new PathKey(baselinePath), line.getLine())
                            .scope(baselinePath);
                        skipping = true;
                        break;
                    }
                    // use just pending type, whose outer type was pending type or was skipped - rely on the order in the baseline
                    Member<?> member;
                    // The stored type is the return type for methods and the field type for
                    // fields. For constructors it is null and is not used.
                    TypeName memberTypeName = memberLine.getType();
                    switch (kind)
                    {
                        case CONSTRUCTOR:
                            member =
                                new oracle.javatools.exports.classpath.Constructor(pendingType,
                                    (ConstructorName)memberName, memberLine.getFlags());
                            break;
                        case METHOD:
                            member =
                                new oracle.javatools.exports.classpath.Method(pendingType, (MethodName)memberName,
                                    memberLine.getFlags(), memberTypeName);
                            break;
                        case FIELD:
                            member =
                                new oracle.javatools.exports.classpath.Field(pendingType, (FieldName)memberName,
                                    memberTypeName, ((FieldLine)memberLine).getConstantValue(), memberLine.getFlags());
                            break;
                        default:
                            throw new IllegalStateException("kind " + kind);
                    }
                    // The member's reference access is recorded for the type, except when the
                    // member is suppressed and the access is concealed. Escalation is combined
                    // with OR across all members that have an access.
                    CompatibilityAccess memberAccess = member.getReferenceAccess();
                    if (memberAccess != null)
                    {
                        // do not record a CompatibilityAccess if it has been concealed
                        if (!member.isSuppressed() || !memberAccess.isConcealed())
                        {
                            memberAccessTypes.add(memberAccess);
                        }
                        membersEscalated |= member.isEscalated();
                    }
                    // Members are keyed by name in sorted order, so a repeated name replaces the
                    // earlier member.
                    members.put(member.getName(), member);
                    break;
                default:
                    // Reached for kinds with no case above, such as PROPERTY, which is never added
                    // to lines; the line is only logged.
                    log
                        .warning("baseline-unrecognized-kind", "unrecognized kind \"%s\" at %s:%d", kind,
                            new PathKey(baselinePath), line.getLine())
                        .scope(baselinePath);
                    break;
            }
        }
        // The model is built from the parsed source, domain and libraries, the roots in path order
        // and the sorted packages, plus the pools and log passed in.
        return new ClassPathModel(source, domain, libraries, rootsByPath, packages, nameSpace, nestedFileSystemPool,
            commentPool, log);
    }

    /**
     * Collects interfaces names.
     *
     * @param iterator
     *      the string iterator
     * @param count
     *      the number of names collected so far
     * @param nameSpace
     *      the name space creating the type names
     * @return
     *      the array of interface names
     */
    private static TypeName[] collectInterfaceNames(StringSegmentIterator iterator, int count, NameSpace nameSpace)
    {
        // Consumes one name per call and allocates the array only after the last one, with the
        // exact size, filling slots as the calls return. For example, A,B reaches count 2,
        // allocates length 2, stores B at 1 and then A at 0. An empty iterator at count 0 returns
        // the shared empty array.
        if (!iterator.hasNext())
        {
            return count != 0 ? new TypeName[count] : TypeName.EMPTY_ARRAY;
        }
        StringSegment segment = iterator.next();
        TypeName name =
            nameSpace
                .typeNameHybrid(segment.getBackingString(), segment.getSegmentOffset(), segment.getSegmentEndOffset());
        // Recursion depth equals the number of interfaces, and an IllegalNameException from any
        // name propagates to the caller.
        TypeName[] array = collectInterfaceNames(iterator, count + 1, nameSpace);
        array[count] = name;
        return array;
    }

    /**
     * The line kinds.
     */
    public enum Kind
    {
        /**
         * The weight drives the sort in read. Properties, libraries, domains and roots sort ahead
         * of all element lines, which share weight 4 and are then ordered by name.
         */
        PROPERTY(0),
        LIBRARY(1),
        DOMAIN(2),
        /**
         * ROOT lines carry weight 3, so every root is built before any type line that looks up its
         * root by index.
         */
        ROOT(3),
        PACKAGE(4, ElementKind.PACKAGE),
        CLASS(4, ElementKind.TYPE, TypeKind.CLASS),
        INTERFACE(4, ElementKind.TYPE, TypeKind.INTERFACE),
        RESOURCE(4),
        CONSTRUCTOR(4, ElementKind.CONSTRUCTOR),
        METHOD(4, ElementKind.METHOD),
        FIELD(4, ElementKind.FIELD),
        /**
         * EOT carries the highest weight, so the single EndLine sorts last and commits the final
         * pending type.
         */
        EOT(5),
        ;

        /**
         * The weight for ordering.
         */
        private final int weight;

        /**
         * The element kind, possibly {@code null}.
         */
        private final ElementKind kind;

        /**
         * The type kind, if the kind is a type, possibly {@code null}.
         */
        private final TypeKind typeKind;

        /**
         * Creates a baseline element kind.
         *
         * @param weight
         *      the weight for ordering
         */
        Kind(int weight)
        {
            // Kinds without an element kind, such as PROPERTY or ROOT, have null kind and type
            // kind.
            this(weight, null, null);
        }

        /**
         * Creates a baseline element kind.
         *
         * @param weight
         *      the weight for ordering
         * @param kind
         *      the element kind corresponding to the baseline element kind
         */
        Kind(int weight, ElementKind kind)
        {
            this(weight, kind, null);
            // TYPE kinds must use the three-argument constructor, so that they carry a type kind.
            assert kind != ElementKind.TYPE;
        }

        /**
         * Creates a baseline element kind for types.
         *
         * @param weight
         *      the weight for ordering
         * @param kind
         *      the element kind corresponding to the baseline element kind
         * @param typeKind
         *      the type kind
         */
        Kind(int weight, ElementKind kind, TypeKind typeKind)
        {
            // Enforces that a type kind is given exactly when the element kind is TYPE.
            assert (kind == ElementKind.TYPE) == (typeKind != null);
            this.weight = weight;
            this.kind = kind;
            this.typeKind = typeKind;
        }
    }

    /**
     * Describes a line read from a baseline.
     */
    private static abstract class Line
        implements Comparable<Line>
    {
        /** The line number. */
        private final int line;

        /**
         * The line number.
         *
         * @param line
         *      the source line number
         */
        public Line(int line)
        {
            this.line = line;
        }

        /**
         * Returns the kind.
         *
         * @return
         *      the kind
         */
        public abstract Kind getKind();

        /**
         * Returns the line number.
         *
         * @return
         *      the line number
         */
        public int getLine()
        {
            return line;
        }

        @Override
        public int compareTo(Line that)
        {
            // Lines are ordered first by kind weight, and only lines of equal weight reach
            // compareToSame. Collections.sort is stable, so lines that compare equal keep their
            // file order.
            int comparison = Integer.compare(this.getKind().weight, that.getKind().weight);
            if (comparison != 0)
            {
                return comparison;
            }
            // The cast in compareToSame is valid because all kinds sharing a weight use the same
            // Line subclass family: RootLine for weight 3, ElementLine for weight 4 and EndLine
            // for weight 5.
            return compareToSame(that);
        }

        /**
         * Compares to another line of same kind.
         *
         * @param that
         *      the other line
         * @return
         *      the result
         */
        protected abstract int compareToSame(Line that);

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append(getKind()).append(" ");
            // Yields the kind name, a space, then the subclass content; for example, a root line
            // gives "ROOT 2 path".
            return toString(builder).toString();
        }

        /**
         * Appends content for {@code toString()}.
         *
         * @param builder
         *      the string builder
         * @return
         *      the string builder
         */
        protected abstract StringBuilder toString(StringBuilder builder);
    }

    /**
     * Describes a root line.
     */
    private static class RootLine
        extends Line
    {
        /** The root status, possibly {@code null}. */
        private final ClassPathRoot.Status status;

        /** The path, relative to the middleware home, or {@code null} for JDK roots. */
        private final String path;

        /** The root index. */
        private final int index;

        /** The type count expected or recorded from the {@code ROOT} line. */
        private final int expectedCount;

        /** The buffer for the type names. */
        private TypeName[] typeBuffer;

        /** The type name count actually collected. */
        private int typeCount;

        /**
         * Creates a root line.
         *
         * @param index
         *      the root index
         * @param status
         *      the root status, possibly {@code null}
         * @param path
         *      the path, relative to the middleware home, or {@code null} for JDK roots
         * @param expectedCount
         *      the expected type name count
         * @param line
         *      the source line number
         */
        public RootLine(int index, ClassPathRoot.Status status, String path, int expectedCount, int line)
        {
            super(line);
            this.index = index;
            this.path = path;
            this.status = status;
            // expectedCount only sizes the buffer; the number of names actually collected is kept
            // separately in typeCount.
            this.expectedCount = expectedCount;
            // DO NOT allocate a new array here, as it might be empty and we do not want to waste an array instance!
            typeBuffer = TypeName.EMPTY_ARRAY;
        }

        /**
         * Adds a type to this root.
         *
         * @param type
         *      the type name
         */
        public void addType(TypeName type)
        {
            // The buffer is allocated on the first name, sized to the expected count but at least
            // 1, and doubled whenever it is full. For example, an expected count of 2 gives sizes
            // 2, 4, 8 as names 1, 3 and 5 arrive.
            if (typeBuffer.length == 0)
            {
                typeBuffer = new TypeName[Math.max(expectedCount, 1)];
            }
            else if (typeCount == typeBuffer.length)
            {
                System.arraycopy(typeBuffer, 0, typeBuffer = new TypeName[typeCount << 1], 0, typeCount);
            }
            typeBuffer[typeCount++] = type;
        }

        /**
         * Adds all types from that line to this root. This can happen if types of a root were read before its
         * {@code ROOT} line.
         *
         * @param that
         *      the root from which to add all types
         */
        public void addTypes(RootLine that)
        {
            // make sure this line has no type names yet
            assert typeBuffer.length == 0 && typeCount == 0;
            // make sure the other line has type names and no status specified
            assert that.typeCount > 0 && that.status == null;
            // The buffer is sized to the larger of this line's expected count and the
            // placeholder's collected count. For example, a ROOT line declaring 10 types after 3
            // placeholder names gets length 10 with 3 slots filled.
            typeBuffer = new TypeName[Math.max(expectedCount, that.typeCount)];
            System.arraycopy(that.typeBuffer, 0, typeBuffer, 0, that.typeCount);
            typeCount = that.typeCount;
        }

        @Override
        public Kind getKind()
        {
            return Kind.ROOT;
        }

        /**
         * Returns the root index.
         *
         * @return
         *      the root index
         */
        public int getIndex()
        {
            return index;
        }

        /**
         * Returns the status of the root.
         *
         * @return
         *      the status
         */
        public ClassPathRoot.Status getStatus()
        {
            return status;
        }

        /**
         * Returns the path of the root, relative to the middleware home.
         *
         * @return
         *      the path of the root
         */
        public String getPath()
        {
            return path;
        }

        /**
         * Returns the type count.
         *
         * @return
         *      the type count
         */
        public int getTypeCount()
        {
            // Returns the number of names collected, which can differ from the count written on
            // the ROOT line.
            return typeCount;
        }

        /**
         * Returns the type name buffer.
         *
         * @return
         *      the type name buffer
         */
        public TypeName[] getTypeBuffer()
        {
            // The returned buffer may have unused trailing slots, so callers must pair it with
            // getTypeCount.
            return typeBuffer;
        }

        @Override
        public int compareToSame(Line that)
        {
            // Root lines sort by index, so roots are created in numeric order.
            return Integer.compare(this.index, ((RootLine)that).index);
        }

        @Override
        protected StringBuilder toString(StringBuilder builder)
        {
            return builder.append(index).append(' ').append(path);
        }
    }

    /**
     * Describes a line with an element name as first element.
     */
    private static abstract class ElementLine
        extends Line
    {
        /**
         * Creates an element line.
         *
         * @param line
         *      the source line number
         */
        public ElementLine(int line)
        {
            super(line);
        }

        /**
         * Returns the element name.
         *
         * @return
         *      the element name
         */
        public abstract ElementName getName();

        @Override
        public int compareToSame(Line that)
        {
            // Element lines of any kind sort together by element name, and read relies on that
            // order to place a package before its types and a type before its members.
            return this.getName().compareTo(((ElementLine)that).getName());
        }

        @Override
        protected StringBuilder toString(StringBuilder builder)
        {
            return builder.append(getName());
        }
    }

    /**
     * Describes a package line.
     */
    private static class PackageLine
        extends ElementLine
    {
        /** The flags. */
        private final char flags;

        /** The package name. */
        private final PackageName name;

        /**
         * Creates a package line.
         *
         * @param name
         *      the name of the package
         * @param flags
         *      the encoded flags
         * @param line
         *      the source line number
         */
        public PackageLine(PackageName name, char flags, int line)
        {
            super(line);
            this.name = name;
            this.flags = flags;
        }

        @Override
        public Kind getKind()
        {
            return Kind.PACKAGE;
        }

        @Override
        public PackageName getName()
        {
            return name;
        }

        /**
         * Returns the flags.
         *
         * @return
         *      the flags
         */
        public char getFlags()
        {
            return flags;
        }
    }

    /**
     * Describes a type line.
     */
    private static class TypeLine
        extends ElementLine
    {
        /** The kind of type, class or interface. */
        private final Kind kind;

        /** The flags. */
        private final char flags;

        /** The type name. */
        private final TypeName name;

        /** The root index. */
        private final int rootIndex;

        /** The super-class. */
        private final TypeName superClass;

        /** The interface names. */
        private final TypeName[] interfaces;

        /**
         * Creates a type line.
         *
         * @param kind
         *      the type kind
         * @param name
         *      the type name
         * @param rootIndex
         *      the root index
         * @param flags
         *      the flags
         * @param superClass
         *      the super-class
         * @param interfaces
         *      the interface names
         * @param line
         *      the source line number
         */
        public TypeLine(Kind kind, TypeName name, int rootIndex, char flags, TypeName superClass, TypeName[] interfaces,
            int line)
        {
            super(line);
            this.kind = kind;
            this.name = name;
            this.rootIndex = rootIndex;
            this.flags = flags;
            this.superClass = superClass;
            this.interfaces = interfaces;
        }

        @Override
        public Kind getKind()
        {
            return kind;
        }

        @Override
        public TypeName getName()
        {
            return name;
        }

        /**
         * Returns the root index.
         *
         * @return
         *      the root index
         */
        public int getRootIndex()
        {
            return rootIndex;
        }

        /**
         * Returns the flags.
         *
         * @return
         *      the flags
         */
        public char getFlags()
        {
            return flags;
        }

        /**
         * Returns the super-class.
         *
         * @return
         *      the super-class
         */
        public TypeName getSuperClass()
        {
            return superClass;
        }

        /**
         * Returns the interface names.
         *
         * @return
         *      the interface names
         */
        public TypeName[] getInterfaces()
        {
            return interfaces;
        }
    }

    /**
     * Describes a member line.
     */
    private static class MemberLine
        extends ElementLine
    {
        /** The kind of member line. */
        private final Kind kind;

        /** The flags. */
        private final char flags;

        /** The member name. */
        private final MemberName name;

        /** The return or field type, possibly {@code null}. */
        private final TypeName type;

        /**
         * Creates a member line.
         *
         * @param kind
         *      the member kind
         * @param name
         *      the member name
         * @param flags
         *      the flags
         * @param type
         *      the return type or field type, possibly {@code null}
         * @param line
         *      the source line number
         */
        public MemberLine(Kind kind, MemberName name, char flags, TypeName type, int line)
        {
            super(line);
            this.kind = kind;
            this.name = name;
            this.flags = flags;
            this.type = type;
        }

        @Override
        public Kind getKind()
        {
            return kind;
        }

        @Override
        public MemberName getName()
        {
            return name;
        }

        /**
         * Returns the flags.
         *
         * @return
         *      the flags
         */
        public char getFlags()
        {
            return flags;
        }

        /**
         * Returns the type.
         *
         * @return
         *      the type
         */
        public TypeName getType()
        {
            return type;
        }
    }

    /**
     * Describes a field line.
     */
    private static class FieldLine
        extends MemberLine
    {
        /** The constant value, possibly {@code null}. */
        private final Object constantValue;

        /**
         * Creates a field line.
         *
         * @param kind
         *      the member kind
         * @param name
         *      the member name
         * @param flags
         *      the flags
         * @param type
         *      the field type
         * @param constantValue
         *      the constant value, possibly {@code null}
         * @param line
         *      the source line number
         */
        public FieldLine(Kind kind, MemberName name, char flags, TypeName type, Object constantValue, int line)
        {
            super(kind, name, flags, type, line);
            this.constantValue = constantValue;
        }

        /**
         * Returns the constant value, if any.
         *
         * @return
         *      the constant value, possibly {@code null}
         */
        public Object getConstantValue()
        {
            return constantValue;
        }
    }

    /**
     * Describes a line that indicates the end of the text to be parsed.
     */
    private static class EndLine
        extends Line
    {
        /**
         * Creates an end line.
         *
         * @param line
         *      the source line number
         */
        public EndLine(int line)
        {
            super(line);
        }

        @Override
        public Kind getKind()
        {
            return Kind.EOT;
        }

        @Override
        public int compareToSame(Line that)
        {
            // Only one EndLine is ever added, so equal comparison is sufficient.
            return 0;
        }

        @Override
        protected StringBuilder toString(StringBuilder builder)
        {
            // Drops the trailing space that Line.toString appended, so this line renders as "EOT".
            builder.setLength(builder.length()-1);
            return builder;
        }
    }

    /**
     * Returns the string enclosed in quotes, where control characters, non-ASCII characters and the escape character
     * are escaped with {@code \}.
     *
     * @param string
     *      the string to be encoded
     * @param quote
     *      the quote character, {@code '} or {@code "}
     * @return
     *      the encoded string
     */
    static String encode(String string, char quote)
    {
        // Wraps the text in the given quote and passes printable ASCII through unchanged, except
        // the backslash. For example, a tab between a and b with quote " becomes "a\tb".
        final char ESCAPE = '\\';
        StringBuilder builder = new StringBuilder();
        builder.append(quote);
        for (int i = 0; i < string.length(); i++)
        {
            char c = string.charAt(i);
            // Characters from 0x20 to 0x7E other than the backslash are copied as they are, and
            // everything else is escaped below.
            if (c != ESCAPE && c > 0x1F && c != 0x7F && c < 0x80)
            {
                builder.append(c);
                continue;
            }
            switch (c)
            {
                case '\b':
                    builder.append(ESCAPE).append('b');
                    break;
                case '\t':
                    builder.append(ESCAPE).append('t');
                    break;
                case '\n':
                    builder.append(ESCAPE).append('n');
                    break;
                case '\f':
                    builder.append(ESCAPE).append('f');
                    break;
                case '\r':
                    builder.append(ESCAPE).append('r');
                    break;
                case '\\':
                    builder.append(ESCAPE).append(ESCAPE);
                    break;
                default:
                    builder.append(ESCAPE).append('u').append(String.format("%04X", (int)c));
                    break;
            }
        }
        builder.append(quote);
        return builder.toString();
    }

    /**
     * Returns the string with escape sequences restored, without enclosing quotes.
     * <ul>
     * <li>
     * {@code \b}, {@code \t}, {@code \n}, {@code \f}, {@code \r}, and {@code \\ }
     * are replaced by their corresponding character.
     * </li>
     * <li>
     * Unicode escape sequences {@code \\uXXXX} are decoded as characters.
     * </li>
     * </ul>
     *
     * @param string
     *      the encoded input string
     * @param start
     *      the start offset into the string
     * @param end
     *      the end offset into the string
     * @param quote
     *      the quote character used, either {@code '} or {@code "}
     * @return
     *      the decoded string
     * @throws IllegalArgumentException
     *      if the string uses invalid escape sequences
     */
    private static String decode(String string, int start, int end, int quote) throws IllegalArgumentException
    {
        final char ESCAPE = '\\';
        StringBuilder builder = new StringBuilder();
        // The enclosing quotes are stripped only when there are at least two characters and both
        // ends are the quote. A single quote character is kept as content.
        if (end - start > 1 && string.charAt(start) == quote && string.charAt(end - 1) == quote)
        {
            start++;
            end--;
        }
        // 0 - outside
        // -1 - starting escape sequence
        // 1 - 4 - scanning hex for unicode escape; accumulated quad is put into `code`
        int state = 0;
        int code = 0;
        for (int i = start; i < end; i++)
        {
            char c = string.charAt(i);
            switch (state)
            {
                case 0:
                    if (c == ESCAPE)
                    {
                        state = -1;
                    }
                    else
                    {
                        builder.append(c);
                    }
                    break;
                case -1:
                    switch (c)
                    {
                        case 'b':
                            builder.append('\b');
                            state = 0;
                            break;
                        case 'f':
                            builder.append('\f');
                            state = 0;
                            break;
                        case 'n':
                            builder.append('\n');
                            state = 0;
                            break;
                        case 'r':
                            builder.append('\r');
                            state = 0;
                            break;
                        case 't':
                            builder.append('\t');
                            state = 0;
                            break;
                        case '\\':
                            builder.append(ESCAPE);
                            state = 0;
                            break;
                        case 'u':
                            code = 0;
                            state = 1;
                            break;
                        default:
                            // Any escape letter other than b, f, n, r, t, a backslash or u is
                            // rejected.
                            throw new IllegalArgumentException();
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    int digit = Character.digit(c, 16);
                    if (digit < 0)
                    {
                        throw new IllegalArgumentException();
                    }
                    code = code * 16 + digit;
                    state++;
                    break;
                case 4:
                    digit = Character.digit(c, 16);
                    if (digit < 0)
                    {
                        throw new IllegalArgumentException();
                    }
                    code = code * 16 + digit;
                    builder.append((char)code);
                    state = 0;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
        if (state != 0)
        {
            throw new IllegalArgumentException();
        }
        return builder.toString();
    }

    /**
     * The empty string array.
     */
    private static final String[] NO_STRINGS = new String[0];

    /**
     * Appends encoded flags.
     */
    private static class FlagsWriter
        implements ObjIntConsumer<String>
    {
        /** The writer. */
        private final Writer writer;

        /**
         * Creates an encoded flags writer.
         *
         * @param writer
         *      the writer
         */
        public FlagsWriter(Writer writer)
        {
            // All flags are written straight into the writer that write is filling, with no
            // buffering of their own.
            this.writer = writer;
        };

        @Override
        public void accept(String flag, int index)
        {
            try
            {
                // Every flag after the first (index above 0) is preceded by a comma, so the flags
                // form one space-free field that decodeFlags reads back.
                if (index > 0)
                {
                    writer.write(',');
                }
                writer.write(flag);
            }
            catch (IOException exception)
            {
                // accept cannot throw a checked exception, so an IOException is rethrown as an
                // unchecked error, which the IOException catch in write does not handle.
                throw new UnexpectedExceptionError(exception);
            }
        }
    }
}
