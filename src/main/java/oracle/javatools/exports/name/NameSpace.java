/*
 * Parses Java package, type, array, method, constructor and field names and returns name objects
 * kept in per-instance tables. Three syntaxes are read: source syntax, VM binary syntax such as
 * "java/util/Map$Entry", and a hybrid syntax where '/' separates package, type and member. Each
 * parser is a character-by-character state machine that reads a SENTINEL at the end offset and
 * passes the pieces to packageNameGetOrCreate, typeNameGetOrCreate and arrayNameGetOrCreate.
 * Member parsers first read the owner type with a Parse status that marks where it stopped, then
 * fill the shared parameters buffer, which typeNames turns into a pooled or copied array. The
 * shared tables and buffer are used under the instance lock.
 */
package oracle.javatools.exports.name;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class that creates and stores Java names in a given namespace.
 *
 * Most names are canonicalized, but in the default Java name
 * factory (namespace) these data structures never get garbage collected.
 *
 * Source-code parsing methods:
 * <ul>
 * <li>{@link #packageNameSource(String)},
 * <li>{@link #typeNameSource(PackageName, String)},
 * <li>{@link #typeNameSource(String)},
 * <li>{@link #typeNameSource(String, int, int)},
 * <li>{@link #methodNameSource(TypeName, String)}
 * <li>{@link #constructorNameSource(TypeName, String)},
 * <li>{@link #fieldName(TypeName, String)},
 * </ul>
 * These methods parse names as written in source code. White-space around punctuation is allowed,
 * type arguments are skipped and array brackets produce array type names.
 * <p>
 * Binary parsing methods:
 * <ul>
 * <li>{@link #typeNameBinary(String)} and {@link #typeNameBinary(String, int, int)} take type names in VM format, e.g. "java/lang/String".
 * </ul>
 *
 * Creator methods:
 * <ul>
 * <li>{@link #typeNameGetOrCreate(PackageName,TypeName,NameFormat,String)}</li>
 * <li>{@link #arrayNameGetOrCreate(TypeName)}</li>
 * <li>{@link #methodName(TypeName,String,TypeName[],boolean)}, {@link #constructorName(TypeName,TypeName[],boolean)}, {@link #fieldName(TypeName,String)}</li>
 * </ul>
 * <p>
 * The creator methods create names from pre-parsed components.
 * <p>
 * Hybrid methods:
 * <ul>
 * <li>{@link #typeNameHybrid(String)}</li>
 * <li>{@link #typeNameHybrid(String,int,int)}</li>
 * <li>{@link #typeNameHybrid(PackageName,String)}</li>
 * <li>{@link #memberNameHybrid(String)}, {@link #methodNameHybrid(String)}, {@link #constructorNameHybrid(String)}, {@link #fieldNameHybrid(String)}</li>
 * </ul>
 *
 * Hybrid names separate the package from the type with a '/', and the type from a member with another '/',
 * e.g. "java.util/Map.Entry" or "java.util/List/add(java.lang/Object)".
 */
public class NameSpace
{
    // instance data structures

    private final Map<String, String> identifiers;
    /**
     * Maps dotted package names, such as "java.lang", to their PackageName. It is seeded from
     * PackageName.INITIAL_PACKAGES in the constructor and extended only by
     * packageNameGetOrCreate(String), so each distinct key text maps to one object.
     */
    private final Map<String, PackageName> packages;
    /**
     * Type names keyed by their name text without the package, e.g. "String", "Map.Entry" or
     * "String[]". The list holds one entry per package that uses that text. Lists start as
     * immutable singletonList values and are copied into an ArrayList when a second package needs
     * the same key, because a singleton list cannot be added to.
     */
    private final Map<String, List<TypeName>> types;

    /**
     * Scratch array that parameterTypeNamesHybrid and methodOrConstructorNameSource fill from
     * index 0 for one parameter list at a time. typeNames then returns a pooled array or a copy of
     * the filled prefix. Because the same array is reused for every list, it is filled and read
     * while the instance lock is held.
     */
    private final TypeName[] parameters; // buffer for parsed parameter types

    // marks the end of the input while scanning
    private static final char SENTINEL = '\uffff';

    /**
     * The default name factory. Names in this factory are never garbage collected.
     */
    @SuppressWarnings("LeakingThisInConstructor")
    private static final NameSpace DEFAULT_NAME_FACTORY = new NameSpace();

    /**
     * Returns the single static instance. Its maps only ever gain entries, so every name created
     * through it stays reachable for as long as the class is loaded.
     */
    public static NameSpace defaultNameSpace()
    {
        return DEFAULT_NAME_FACTORY;
    }

    /**
     * Builds empty tables and then preloads well-known packages and types. Lookups of those names
     * then return the objects from PackageName.INITIAL_PACKAGES and TypeName.INITIAL_TYPES rather
     * than new ones.
     */
    public NameSpace()
    {
        this.identifiers = new HashMap<String, String>();
        this.packages = new HashMap<String, PackageName>();
        this.types = new HashMap<String, List<TypeName>>();

        // Fixed capacity for one parsed parameter list; the parsers index it directly by the
        // running parameter count.
        this.parameters = new TypeName[256];

        for (PackageName name : PackageName.INITIAL_PACKAGES)
        {
            packages.put(name.getSourceName(), name);
        }
        for (TypeName name : TypeName.INITIAL_TYPES)
        {
            // Each preloaded type gets an immutable singleton list. The GetOrCreate methods copy
            // it to an ArrayList on the first clash with another package instead of adding to it.
            types.put(name.getSourceName(), Collections.singletonList(name));
        }

    }

    /**
     * States shared by typeNameSource, typeNameBinary and methodOrConstructorNameSource; each
     * method uses only a subset, and some give them local aliases. A state's meaning is local to
     * the method using it: typeNameBinary uses A0 for "after '['" and A2 for "after ']'", while
     * the source parsers use them the other way round.
     */
    private enum State
    {
        /**
         * MS, MG0/MG1 and MP0/MP1 read a method prefix: optional type parameters in angle
         * brackets, then the method name and any whitespace before '('.
         */
        MS,
        MG0, MG1,
        MP0, MP1,
        /**
         * CS0, CS1 and CP read an optional, possibly dotted, constructor name before '('.
         */
        CS0, CS1, CP,
        /**
         * S0 and S1 start a type or a segment, P is inside an identifier, and X follows
         * whitespace. X0 and X1 read a parameter name and the whitespace after it.
         */
        S0, S1, P, X, X0, X1,
        /**
         * SV is reached after one '.' in a parameter type; the next character decides between
         * another segment and the start of "...".
         */
        SV,
        G0,
        /**
         * A0 to A2 track array brackets and the whitespace after them.
         */
        A0, A1, A2,
        /**
         * V0 to V3 read the three dots of a varargs parameter and whatever may follow them.
         */
        V0, V1, V2, V3,
        /**
         * DONE means the closing ')' was read and only whitespace may follow.
         */
        DONE
    }

    // create or validate simple identifiers ensuring that simple names are canonical
    private synchronized String simpleIdentifier(String name)
    {
        // Trimming first means " foo " and "foo" share one canonical string. An all-whitespace
        // name becomes empty here and is rejected below.
        name = name.trim();

        if (name.isEmpty())
        {
            throw new IllegalNameException("identifier", "END-OF-NAME", name);
        }

        // A hit returns the stored instance without checking characters again. intern stores into
        // the same map without validation, so strings first added there are also accepted here as
        // they are.
        String existing = identifiers.get(name);
        if (existing != null)
        {
            // entry here => already validated
            return existing;
        }

        // validate source name
        if (!Character.isJavaIdentifierStart(name.charAt(0)))
        {
            // Error position 0 is the first character of the trimmed name.
            throw new IllegalNameException("identifier", 0, name);
        }
        // The remaining characters must be identifier parts, e.g. "foo-bar" fails at index 3.
        for (int i = 1, len = name.length(); i < len; i++)
        {
            if (!Character.isJavaIdentifierPart(name.charAt(i)))
            {
                throw new IllegalNameException("identifier character or END-OF-NAME", i, name);
            }
        }

        // name is valid: insert
        identifiers.put(name, name);
        // The map entry makes this string the canonical instance for later calls.
        return name;
    }

    // EXPLICIT NAME CREATION

    public synchronized PackageName packageNameSource(String fqp)
    {
        // Fast path for exact text only. "java.lang" hits here, while " java.lang" or "java/lang"
        // are parsed and rewritten below.
        PackageName existing = packages.get(fqp);
        if (existing != null) return existing;

        // START skips leading whitespace, IN_NAME reads identifier characters, and AFTER_DOT
        // expects the next identifier. TRAILING follows whitespace after an identifier, where only
        // '.', '/', more whitespace or the end may come.
        final int START = 0, AFTER_DOT = 1, IN_NAME = 2, TRAILING = 3;
        int state = START;
        int offset = 0;
        int endOffset = fqp.length();
        // Text without inner whitespace or '/' is returned as a substring of the input. The
        // builder holds rewritten text once whitespace inside the name or a '/' separator is seen,
        // e.g. "java/lang" becomes "java.lang".
        StringBuilder sb = null;  // only allocate if / or whitespace found
        int packageEnd = 0;

        for (int i = 0; ; i++)
        {
            // The loop has no bound because every state returns or throws when it reads SENTINEL.
            // A literal U+FFFF character in the input is treated the same way as the end.
            char c = (i == endOffset ? SENTINEL : fqp.charAt(i));
            switch (state)
            {
                case START:
                    if (Character.isJavaIdentifierStart(c))
                    {
                        // offset skips the leading whitespace, e.g. "  java" starts at index 2.
                        offset = i;
                        state = IN_NAME;
                    }
                    else if (Character.isWhitespace(c))
                    {
                        // stay state
                    }
                    else if (c == SENTINEL)
                    {
                        // An empty or all-whitespace string gives the default package.
                        return PackageName.DEFAULT_PACKAGE;
                    }
                    else
                    {
                        throw new IllegalNameException("identifier or END-OF-NAME", 0, fqp);
                    }
                    break;
                case AFTER_DOT:
                    if (Character.isJavaIdentifierStart(c))
                    {
                        // Characters are copied only once a builder exists; before that, the
                        // substring from offset covers them.
                        if (sb != null)
                        {
                            sb.append(c);
                        }
                        state = IN_NAME;
                    }
                    else if (Character.isWhitespace(c))
                    {
                        // Whitespace after a dot, as in "java. lang", copies "java." into the
                        // builder so that the space can be dropped.
                        if (sb == null)
                        {
                            sb = new StringBuilder(endOffset).append(fqp, offset, i);
                        }
                    }
                    else
                    {
                        throw new IllegalNameException("identifier", 0, fqp);
                    }
                    break;
                case IN_NAME:
                    if (Character.isJavaIdentifierPart(c))
                    {
                        if (sb != null)
                        {
                            sb.append(c);
                        }
                    }
                    else if (c == '.')
                    {
                        if (sb != null)
                        {
                            sb.append(c);
                        }
                        state = AFTER_DOT;
                    }
                    else if (c == '/')
                    {
                        // The builder receives the text so far and the '/' is written as '.', so
                        // "java/lang" yields "java.lang".
                        if (sb == null)
                        {
                            sb = new StringBuilder(endOffset).append(fqp, offset, i);
                        }
                        sb.append('.');
                        state = AFTER_DOT;
                    }
                    else if (Character.isWhitespace(c))
                    {
                        // packageEnd marks the end of the last identifier so trailing spaces are
                        // excluded, e.g. "java.lang  " gives the substring "java.lang".
                        packageEnd = i;
                        state = TRAILING;
                    }
                    else if (c == SENTINEL)
                    {
                        packageEnd = i;
                        // No builder means the input needed no rewriting, and the plain substring
                        // from the first identifier is the package name.
                        return packageNameGetOrCreate(sb == null ? fqp.substring(offset, packageEnd) : sb.toString());
                    }
                    else
                    {
                        throw new IllegalNameException("identifier character, '.', or END-OF-NAME", i, fqp);
                    }
                    break;
                case TRAILING:
                    if (c == '.' || c == '/') // slash ok: think file name
                    {
                        if (sb == null)
                        {
                            // Whitespace before a separator, as in "java .lang", copies "java" up
                            // to packageEnd and then appends '.', dropping the space.
                            sb = new StringBuilder(endOffset).append(fqp, offset, packageEnd);
                        }
                        sb.append('.');
                        state = AFTER_DOT;
                    }
                    else if (Character.isWhitespace(c))
                    {
                        // stay state
                    }
                    else if (c == SENTINEL)
                    {
                        // Reached when only whitespace followed the last identifier.
                        return packageNameGetOrCreate(sb == null ? fqp.substring(offset, packageEnd) : sb.toString());
                    }
                    else
                    {
                        throw new IllegalNameException("'.' or END-OF-NAME", i, fqp);
                    }
                    break;
            }
        }
    }

    /**
     * Parses a package name in dotted form, e.g. "java.lang". An empty name gives the default package.
     *
     * @param fqp The name
     * @return The package name
     */
    public PackageName packageNameHybrid(String fqp)
    {
        // A null status means the whole string must be consumed; a trailing '/' or '.' is
        // rejected.
        return packageNameHybrid(fqp, 0, fqp.length(), null);
    }

    public PackageName packageNameHybrid(String fqp, int offset, int endOffset)
    {
        // Parses only the range from offset to endOffset, under the same rules.
        return packageNameHybrid(fqp, offset, endOffset, null);
    }

    /* TYPE NAME */

    /**
     * Parses a source type name in the given package. The name may contain outer types separated by '.',
     * type arguments, which are skipped, and array brackets.
     *
     * @param parent The package name
     * @param name The name
     * @return The type name
     */
    public TypeName typeNameSource(PackageName parent, String name)
    {
        // Local aliases give readable names to shared State values. Unlike typeNameSource(String,
        // int, int), this parser creates each outer type as soon as its '.' is read and passes it
        // as the outer type of the next segment.
        final State START = State.S0, StartReference = State.S1, Parts = State.P, AfterWhitespace = State.X, ReferenceArguments = State.G0, Array = State.A0;
        // Holds the outer type built so far, then the final type, then each array wrapping of it.
        TypeName result = null;
        State state = START;
        // Stays null for input without whitespace; in that case the text from offset to the
        // current index is used directly.
        StringBuilder sb = null;  // only allocate if whitespace found
        int offset = 0;
        int endOffset = name.length();
        int nestingDepth = 0;
        // Set when the first segment contains '$', e.g. "Map$Entry", so that this segment is
        // stored in BINARY format as one name instead of being split.
        boolean containsDollar = false;

        loop:
        for (int i = 0; i <= endOffset; i++)
        {
            char c = (i == endOffset ? SENTINEL : name.charAt(i));
            switch (state)
            {
                case S0: // start state before simple type
                {
                    assert result == null;
                    assert sb == null;
                    if (Character.isJavaIdentifierStart(c))
                    {
                        // offset is fixed at the first identifier and is not moved for later
                        // segments, so the text passed for an inner type includes its outer types.
                        offset = i;
                        state = Parts;
                    }
                    else if (Character.isWhitespace(c))
                    {
                        // remain in start state
                    }
                    else
                    {
                        throw new IllegalNameException("identifier", i, name);
                    }
                    break;
                }
                case S1: // start state after member or outer type separator
                {
                    assert result != null;
                    if (Character.isJavaIdentifierStart(c))
                    {
                        if (sb != null)
                        {
                            sb.append(c);
                        }
                        state = Parts;
                    }
                    else if (Character.isWhitespace(c))
                    {
                        if (sb == null)
                        {
                            // Whitespace after a '.' copies the text so far into the builder.
                            // After that, characters are appended and spaces are dropped.
                            sb = new StringBuilder(name.length()).append(name, offset, i);
                        }
                        // stay in state
                    }
                    else
                    {
                        throw new IllegalNameException("identifier", i, name);
                    }
                    break;
                }
                case P:
                    if (Character.isJavaIdentifierPart(c))
                    {
                        if (sb != null)
                        {
                            sb.append(c);
                        }
                        if (c == '$')
                        {
                            // candidate inner type id
                            containsDollar = true;
                        }
                    }
                    else if (c == '.')
                    {
                        // Creates the type named by all segments read so far, chained to the
                        // previous one as its outer type. For parent java.util and "Map.Entry",
                        // this call makes "Map" with no outer type; the end of input later makes
                        // "Map.Entry" with Map as its outer type.
                        result = typeNameGetOrCreate(parent, result, NameFormat.HYBRID, sb == null ? name.substring(offset, i) : sb.toString());
                        if (sb != null)
                        {
                            sb.append('.');
                        }
                        state = StartReference;
                    }
                    else if (c == '<')
                    {
                        assert nestingDepth == 0;
                        // BINARY is chosen only when no outer type has been created yet and a '$'
                        // was seen; later segments always use HYBRID.
                        NameFormat format = (result == null && containsDollar ? NameFormat.BINARY : NameFormat.HYBRID);
                        result = typeNameGetOrCreate(parent, result, format, sb == null ? name.substring(offset, i) : sb.toString());
                        // The depth counts the opening '<'. G0 then skips every character,
                        // including commas and nested brackets, until the matching '>', so the
                        // type arguments are never parsed.
                        nestingDepth++;
                        state = ReferenceArguments;
                    }
                    else if (c == '[')
                    {
                        NameFormat format = (result == null && containsDollar ? NameFormat.BINARY : NameFormat.HYBRID);
                        // The type is created before the brackets; each "[]" that follows wraps it
                        // once through arrayNameGetOrCreate.
                        result = typeNameGetOrCreate(parent, result, format, sb == null ? name.substring(offset, i) : sb.toString());
                        state = State.A2;
                    }
                    else if (c == SENTINEL)
                    {
                        NameFormat format = (result == null && containsDollar ? NameFormat.BINARY : NameFormat.HYBRID);
                        result = typeNameGetOrCreate(parent, result, format, sb == null ? name.substring(offset, i) : sb.toString());
                        // break loop leaves the for loop directly, so no later state sees the
                        // SENTINEL.
                        break loop;

                    }
                    else if (Character.isWhitespace(c))
                    {
                        if (sb == null)
                        {
                            // The builder keeps the text read so far. X then accepts only
                            // separators, brackets, the end or more whitespace, so "java lang"
                            // fails at the 'l'.
                            sb = new StringBuilder(name.length()).append(name, offset, i);
                        }
                        state = AfterWhitespace;
                    }
                    else
                    {
                        throw new IllegalNameException("identifier character, '.', '<', '[', or END-OF-NAME", i, name);
                    }
                    break;
                case X: // after whitespace
                {
                    assert sb != null;
                    if (c == '.')
                    {
                        // After whitespace the builder already holds the full text, e.g. "Map ."
                        // creates "Map" before the '.' is appended.
                        result = typeNameGetOrCreate(parent, result, NameFormat.HYBRID, sb == null ? name.substring(offset, i) : sb.toString());
                        sb.append('.');
                        state = StartReference;
                    }
                    else if (c == '<')
                    {
                        NameFormat format = (result == null && containsDollar ? NameFormat.BINARY : NameFormat.HYBRID);
                        result = typeNameGetOrCreate(parent, result, format, sb == null ? name.substring(offset, i) : sb.toString());
                        nestingDepth++;
                        state = ReferenceArguments;
                    }
                    else if (c == '[')
                    {
                        NameFormat format = (result == null && containsDollar ? NameFormat.BINARY : NameFormat.HYBRID);
                        result = typeNameGetOrCreate(parent, result, format, sb == null ? name.substring(offset, i) : sb.toString());
                        state = State.A2;
                    }
                    else if (c == SENTINEL)
                    {
                        NameFormat format = (result == null && containsDollar ? NameFormat.BINARY : NameFormat.HYBRID);
                        result = typeNameGetOrCreate(parent, result, format, sb == null ? name.substring(offset, i) : sb.toString());
                        break loop;
                    }
                    else if (Character.isWhitespace(c))
                    {
                        // stay state
                    }
                    else
                    {
                        throw new IllegalNameException("identifier character, '.', '<', '[', or END-OF-NAME", i, name);
                    }
                    break;
                }
                case G0: // before first and between type arguments
                    assert sb != null;
                    assert nestingDepth > 0;
                    // A nested '<' only deepens the count; the arguments are neither parsed nor
                    // validated.
                    if (c == '<')
                    {
                        nestingDepth++;
                        // stay in state
                    }
                    else if (c == '>')
                    {
                        nestingDepth--;
                        if (nestingDepth == 0)
                        {
                            // Returning to depth zero moves to A0, so after type arguments only
                            // array brackets or the end may follow.
                            state = Array;
                        }
                        // else stay in state
                    }
                    else if (c == SENTINEL)
                    {
                        throw new IllegalNameException("matching '>'", i, name, offset, endOffset);
                    }
                    else
                    {
                        // stay in state
                    }
                    break;
                case A0: // after type or ']'
                    // A0 follows a closing '>' or ']', so a parameter name here is rejected, e.g.
                    // "String[] x" fails at 'x'.
                    if (c == '[')
                    {
                        state = State.A2;
                    }
                    else if (c == SENTINEL)
                    {
                        break loop;
                    }
                    else if (Character.isWhitespace(c))
                    {
                        // stay state
                    }
                    else
                    {
                        throw new IllegalNameException("'[' or END-OF-NAME", i, name, offset, endOffset);
                    }
                    break;
                case A2: // after '['
                    if (c == ']')
                    {
                        // Each "[]" wraps the current result, so "String[][]" wraps twice.
                        result = arrayNameGetOrCreate(result);
                        state = Array;
                    }
                    else if (Character.isWhitespace(c))
                    {
                        // stay state
                    }
                    else
                    {
                        throw new IllegalNameException("']'", i, name);
                    }
                    break;
            }
        }

        // Every state that can read SENTINEL without a result throws, so reaching this point means
        // a type was created.
        assert (result != null);
        return result;
    }

    public TypeName typeNameSource(String fqcn)
    {
        // Parses the whole string with typeNameSource(String, int, int).
        return typeNameSource(fqcn, 0, fqcn.length());
    }

    public TypeName typeNameSource(String fqcn, int offset, int endOffset)
    {
        // Unlike the package-relative overload, this one creates nothing while scanning. It
        // records where the last segment starts and ends, then builds the package and type once at
        // the end. Every segment before the last is treated as part of the package.
        final State START = State.S0, StartSegment = State.S1, Parts = State.P, AfterWhitespace = State.X, ReferenceArguments = State.G0, Array = State.A0;
        State state = START;
        int i = offset;
        // packageStart is where the last segment begins, relative to the name's first character.
        // importEnd counts characters read while no whitespace has been seen, which gives the end
        // of the type text relative to that same start.
        int packageStart = 0;
        int importEnd = 0;

        // Counts the segments after the first one; the count decides the NameFormat below.
        int packageSegmentCount = 0;     // number of package segments
        int nestingDepth = 0;
        int arrayCount = 0;

        StringBuilder sb = null;

        loop:
        for (; i <= endOffset; i++)
        {
            char c = (i == endOffset ? SENTINEL : fqcn.charAt(i));
            switch (state)
            {
                case S0: // start state before simple type
                    assert sb == null;
                    if (Character.isJavaIdentifierStart(c))
                    {
                        // offset moves past leading whitespace, so later positions are relative to
                        // the first identifier.
                        offset = i;
                        importEnd++;
                        state = Parts;
                    }
                    else if (Character.isWhitespace(c))
                    {
                        // remain in start state
                    }
                    else
                    {
                        throw new IllegalNameException("identifier", i, fqcn, offset, endOffset);
                    }
                    break;
                case S1: // start state after member or outer type separator
                    if (Character.isJavaIdentifierStart(c))
                    {
                        if (sb == null)
                        {
                            // Without a builder, positions are relative to offset; with one, they
                            // are positions in the builder, whose text has no whitespace.
                            packageStart = i - offset;
                            importEnd++;
                        }
                        else
                        {
                            packageStart = sb.length();
                            sb.append(c);
                        }
                        packageSegmentCount++;
                        state = Parts;
                    }
                    else if (Character.isWhitespace(c))
                    {
                        if (sb == null)
                        {
                            // Whitespace after '.' copies the text so far into the builder. From
                            // then on importEnd stops growing and the builder supplies the type
                            // text.
                            sb = new StringBuilder(endOffset - offset).append(fqcn, offset, i);
                        }
                        // stay in state
                    }
                    else
                    {
                        throw new IllegalNameException("identifier", i, fqcn, offset, endOffset);
                    }
                    break;
                case P:
                    if (Character.isJavaIdentifierPart(c))
                    {
                        if (sb != null)
                        {
                            sb.append(c);
                        }
                        else
                        {
                            importEnd++;
                        }
                    }
                    else if (c == '.')
                    {
                        if (sb != null)
                        {
                            sb.append(c);
                        }
                        else
                        {
                            // The '.' counts toward importEnd because it lies inside the substring
                            // that is later split into package and type.
                            importEnd++;
                        }
                        state = StartSegment;
                    }
                    else if (Character.isWhitespace(c))
                    {
                        if (sb == null)
                        {
                            // Works as after a '.', except that the next state X forbids another
                            // identifier unless a '.' comes first.
                            sb = new StringBuilder(endOffset - offset).append(fqcn, offset, i);
                        }
                        state = AfterWhitespace;
                    }
                    else if (c == '<')
                    {
                        // Type arguments are skipped and are not part of the resulting name.
                        nestingDepth++;
                        state = ReferenceArguments;
                    }
                    else if (c == '[')
                    {
                        // Array brackets only increase arrayCount; the wrapping happens after the
                        // element type exists.
                        state = State.A2;
                    }
                    else if (c == SENTINEL)
                    {
                        break loop;
                    }
                    else
                    {
                        throw new IllegalNameException("identifier character, '.', '<', '[', or END-OF-NAME", i, fqcn, offset, endOffset);
                    }
                    break;
                case X: // after whitespace
                    assert sb != null;
                    // Only the '.' needs appending, because whitespace is never copied into the
                    // builder.
                    if (c == '.')
                    {
                        sb.append('.');
                        state = StartSegment;
                    }
                    else if (Character.isWhitespace(c))
                    {
                        // stay state
                    }
                    else if (c == '<')
                    {
                        nestingDepth++;
                        state = ReferenceArguments;
                    }
                    else if (c == '[')
                    {
                        state = State.A2;
                    }
                    else if (c == SENTINEL)
                    {
                        break loop;
                    }
                    else
                    {
                        throw new IllegalNameException("'<', '[', '.', or END-OF-NAME", i, fqcn, offset, endOffset);
                    }
                    break;
                case G0: // before first and between type arguments
                    if (c == '>')
                    {
                        nestingDepth--;
                        if (nestingDepth == 0)
                        {
                            state = Array;
                        }
                        // else stay in state
                    }
                    else if (c == '<')
                    {
                        nestingDepth++;
                        // stay in state
                    }
                    else if (c == SENTINEL)
                    {
                        throw new IllegalNameException("matching '>'", i, fqcn, offset, endOffset);
                    }
                    else // "<typeGoesHere  >" stay in state
                    {
                    }
                    break;
                case A0: // after type arguments or ']'
                    if (c == SENTINEL)
                    {
                        break loop;
                    }
                    else if (Character.isWhitespace(c))
                    {
                        // stay in state
                    }
                    else if (c == '[')
                    {
                        state = State.A2;
                    }
                    else
                    {
                        throw new IllegalNameException("\"[]\" or END-OF-NAME", i, fqcn, offset, endOffset);
                    }
                    break;
                case A2: // after '['
                    if (c == ']')
                    {
                        // Counted here and applied in the loop at the end of the method.
                        arrayCount++;
                        state = Array;
                    }
                    else if (Character.isWhitespace(c))
                    {
                        // stay state
                    }
                    else
                    {
                        throw new IllegalNameException("']'", i, fqcn, offset, endOffset);
                    }
                    break;
            }

        }

        PackageName packageName;
        String typeName;
        // Worked example without whitespace, "java.util.List<String>[]": packageStart is 10 and
        // importEnd is 14. The package range is therefore 0 to 9 ("java.util") and the type is
        // "List"; packageSegmentCount is 2 and arrayCount is 1.
        if (sb == null)
        {
            // The Math.max guard keeps a single-segment name, where packageStart is 0, at an empty
            // package range instead of a negative one.
            packageName = packageNameGetOrCreate(fqcn, offset, offset + Math.max(packageStart - 1, 0));
            typeName = fqcn.substring(offset + packageStart, offset + importEnd);
        }
        else
        {
            // contains whitespace
            packageName = packageNameGetOrCreate(sb, 0, Math.max(packageStart - 1, 0)); // 0 for default package (no dots)
            typeName = sb.substring(packageStart);
        }

        // Zero or one extra segment, as in "List" or "util.List", gives HYBRID. Two or more, as in
        // "java.util.List", give SOURCE.
        NameFormat format = packageSegmentCount <= 1 ? NameFormat.HYBRID : NameFormat.SOURCE;
        TypeName result = typeNameGetOrCreate(packageName, null, format, typeName);

        // The pre-decrement runs the body exactly arrayCount times.
        while (--arrayCount >= 0)
        {
            result = arrayNameGetOrCreate(result);
        }

        return result;

    }

    /**
     * The binary methods parse type names in VM format, e.g. "java/util/Map$Entry".
     * They also support array notation, e.g. "java/lang/String[]".
     */
    public TypeName typeNameBinary(String fqcn)
    {
        // Delegates over the whole string.
        return typeNameBinary(fqcn, 0, fqcn.length());
    }

    public synchronized TypeName typeNameBinary(String binaryName, int offset, int endOffset)
    {
        // optimize very common special cases
        if (endOffset - offset == 16 && binaryName.regionMatches(offset, "java/lang/", 0, 10))
        {
            switch (binaryName.charAt(offset + 10))
            {
                case 'O':
                    if (binaryName.regionMatches(offset + 11, "bject", 0, 5))
                    {
                        return TypeName.JAVA_LANG_OBJECT;
                    }
                    break;
                case 'S':
                    if (binaryName.regionMatches(offset + 11, "tring", 0, 5))
                    {
                        return TypeName.JAVA_LANG_STRING;
                    }
                    break;
            }
        }

        // Shadows the field with the same value.
        char SENTINEL = '\uFFFF';
        // Created at the first '/' with the text before it. Each '/' is then written as '.', so
        // the package can be cut from the builder.
        StringBuilder sb = null;  // only allocate if '/' found
        State state = State.S0;

        // typeLength is an absolute index in binaryName, unlike packageLength and lastDollarIndex,
        // which are relative to offset.
        int arrayCount = 0;
        int typeLength = 0;
        int packageLength = 0;

        int lastDollarIndex = 0;
        loop:
        for (int i = offset; i <= endOffset; i++)
        {
            char c = (i == endOffset ? SENTINEL : binaryName.charAt(i));
            switch (state)
            {
                case S0: // start state before simple type
                {
                    assert sb == null;
                    if (Character.isJavaIdentifierStart(c))
                    {
                        // The first character of the input starts the first segment, so
                        // packageLength is 0 here. Whitespace is not accepted anywhere in binary
                        // names.
                        packageLength = i - offset;
                        state = State.P;
                    }
                    else
                    {
                        throw new IllegalNameException("identifier", i, binaryName);
                    }
                    break;
                }
                case S1: // start state after package separator
                {
                    assert sb != null;
                    if (Character.isJavaIdentifierStart(c))
                    {
                        // Each segment after a '/' moves packageLength, so only the last segment
                        // becomes the type name.
                        packageLength = i - offset;
                        sb.append(c);
                        state = State.P;
                    }
                    else
                    {
                        throw new IllegalNameException("identifier", i, binaryName);
                    }
                    break;
                }
                case P:
                    if (Character.isJavaIdentifierPart(c))
                    {
                        if (sb != null)
                        {
                            sb.append(c);
                        }
                        if (c == '$')
                        {
                            // Records that a '$' appeared; the value is only compared with zero
                            // below.
                            lastDollarIndex = i - offset;
                            // last inner type
                        }
                    }
                    else if (c == '/')
                    {
                        if (sb == null)
                        {
                            sb = new StringBuilder(binaryName.length()).append(binaryName, offset, i);
                        }
                        sb.append('.');
                        state = State.S1;
                    }
                    else if (c == '[')
                    {
                        // The type text ends at the first '['; brackets are never copied into the
                        // builder.
                        typeLength = i;
                        state = State.A0;
                    }
                    else if (c == SENTINEL)
                    {
                        typeLength = i;
                        break loop;
                    }
                    else
                    {
                        throw new IllegalNameException("identifier character, '/', '[', or END-OF-NAME", i, binaryName);
                    }
                    break;
                // In this method A0 follows '[' and A2 follows ']'. "[]" pairs must therefore be
                // complete, and nothing may follow the last ']'.
                case A0: // after '['
                    if (c == ']')
                    {
                        arrayCount++;
                        state = State.A2;
                    }
                    else
                    {
                        throw new IllegalNameException("']'", i, binaryName, offset, endOffset);
                    }
                    break;
                case A2: // after ']'
                    if (c == '[')
                    {
                        state = State.A0;
                    }
                    else if (c == SENTINEL)
                    {
                        break loop;
                    }
                    else
                    {
                        throw new IllegalNameException("'[' or END-OF-NAME", i, binaryName, offset, endOffset);
                    }
                    break;
            }
        }

        // A '$' after the first character selects BINARY, e.g. "java/util/Map$Entry" yields the
        // single BINARY type "Map$Entry" rather than an outer and inner pair.
        NameFormat format = lastDollarIndex > 0 ? NameFormat.BINARY : NameFormat.HYBRID;
        TypeName result;
        // Without a '/', the whole name is a type in the package given by an empty range, e.g.
        // "Foo[]" gives type "Foo" wrapped once as an array.
        if (sb == null)
        {
            PackageName packageName = packageNameGetOrCreate(binaryName, offset, offset + Math.max(packageLength - 1, 0)); // 0 for default package (no dots)
            String typeName = binaryName.substring(offset + packageLength, typeLength);
            result = typeNameGetOrCreate(packageName, null, format, typeName);
        }
        else
        {
            // contains '/'
            PackageName packageName = packageNameGetOrCreate(sb, 0, Math.max(packageLength - 1, 0)); // 0 for default package (no dots)
            // Worked example "java/util/Map$Entry[]": the builder holds "java.util.Map$Entry" and
            // packageLength is 10. The package is "java.util" and the type "Map$Entry", and
            // arrayCount 1 wraps it once.
            String typeName = sb.substring(packageLength);
            result = typeNameGetOrCreate(packageName, null, format, typeName);
        }

        while (--arrayCount >= 0)
        {
            result = arrayNameGetOrCreate(result);
        }

        return result;
    }

    /**
     * Parses a hybrid type name, where a '/' separates the package from the type, e.g. "java.util/Map.Entry[]".
     * Primitive types need no package. When status is non-null, parsing stops after a terminating '/'
     * (or, for parameters, after ',' or ')') and status records the terminator and the next offset.
     *
     * @param nestedPreviousType the package of the type, or null if the string starts with the package
     * @param name the string to parse
     * @param offset the start of the name
     * @param endOffset the end of the name
     * @param param the name is a parameter type, which may end with "..."
     * @param status the parse status, or null if the name ends at endOffset
     * @return the type name
     */
    private TypeName typeNameHybrid(PackageName nestedPreviousType, String name, int offset, int endOffset, boolean param, Parse status)
    {
        // Parameter parsing reports its terminator through status, so it cannot run without one.
        if (param && status == null)
        {
            throw new IllegalStateException("parameter true requires non-null status");
        }

        // optimize very common special cases
        TypeState state;
        // Despite its name, nestedPreviousType is the package already parsed. When that package is
        // java.lang, a six-character "Object" or "String" returns the shared constant at once.
        if (nestedPreviousType == PackageName.JAVA_LANG)
        {
            if (endOffset - offset == 6)
            {
                switch (name.charAt(offset))
                {
                    case 'O':
                        if (name.regionMatches(offset + 1, "bject", 0, 5))
                        {
                            return TypeName.JAVA_LANG_OBJECT;
                        }
                        break;
                    case 'S':
                        if (name.regionMatches(offset + 1, "tring", 0, 5))
                        {
                            return TypeName.JAVA_LANG_STRING;
                        }
                        break;
                }
            }
            // A known package means parsing starts at the type name.
            state = TypeState.TS;
        }
        else if (nestedPreviousType != null)
        {
            state = TypeState.TS;
        }
        else
        {
            // With no package, PS0 reads either a primitive keyword or a package name that ends in
            // '/'.
            state = TypeState.PS0;
        }

        // match holds the keyword being compared in PPMATCH. result holds that keyword's TypeName
        // until a mismatch shows the text is a package instead.
        TypeName result = null;
        char[] match = null;
        for (int i = offset; ; i++)
        {
            final char c = (i == endOffset ? SENTINEL : name.charAt(i));
            switch (state)
            {
                case PS0:
                    assert result == null;
                    if (Character.isJavaIdentifierStart(c))
                    {
                        // The first letter picks the candidate primitive, e.g. 'i' selects INT.
                        // 'b' waits for the second letter because both boolean and byte start with
                        // it.
                        switch (c)
                        {
                            case 'b':
                                state = TypeState.PPMATCHB;
                                break;
                            case 'c':
                                state = TypeState.PPMATCH;
                                match = CHAR;
                                result = TypeName.CHAR;
                                break;
                            case 'd':
                                state = TypeState.PPMATCH;
                                match = DOUBLE;
                                result = TypeName.DOUBLE;
                                break;
                            case 'f':
                                state = TypeState.PPMATCH;
                                match = FLOAT;
                                result = TypeName.FLOAT;
                                break;
                            case 'i':
                                state = TypeState.PPMATCH;
                                match = INT;
                                result = TypeName.INT;
                                break;
                            case 'l':
                                state = TypeState.PPMATCH;
                                match = LONG;
                                result = TypeName.LONG;
                                break;
                            case 's':
                                state = TypeState.PPMATCH;
                                match = SHORT;
                                result = TypeName.SHORT;
                                break;
                            case 'v':
                                state = TypeState.PPMATCH;
                                match = VOID;
                                result = TypeName.VOID;
                                break;
                            default:
                                // Any other identifier start can only begin a package name.
                                state = TypeState.PP;
                                break;
                        }
                    }
                    else if (c == '/')
                    {
                        // A leading '/' means the default package, e.g. "/Foo".
                        nestedPreviousType = PackageName.DEFAULT_PACKAGE;
                        state = TypeState.TS;
                    }
                    else
                    {
                        throw new IllegalNameException("identifier or '/'", i, name, offset, endOffset);
                    }
                    break;
                case PS1:
                    assert result == null;
                    if (Character.isJavaIdentifierStart(c))
                    {
                        // After a '.' the next segment is always read as package text; primitives
                        // are recognized only in the first segment.
                        state = TypeState.PP;
                    }
                    else
                    {
                        throw new IllegalNameException("identifier", i, name, offset, endOffset);
                    }
                    break;
                case PPMATCHB:
                    assert result == null;
                    // "bo" commits to boolean; the 'o' has matched BOOLEAN[1], so break moves on
                    // to the next character.
                    if (c == 'o')
                    {
                        state = TypeState.PPMATCH;
                        match = BOOLEAN;
                        result = TypeName.BOOLEAN;
                        break;
                    }
                    else
                    {
                        // Any other second character is checked against "byte" by falling through,
                        // so "by" continues while "bx" drops to the package path.
                        state = TypeState.PPMATCH;
                        match = BYTE;
                        result = TypeName.BYTE;
                    }
                    // fall-through
                case PPMATCH:
                    assert result != null;
                    // match is indexed by position within the name, which works because offset
                    // still marks the first character here. "int" reaches PPMATCHED at 't', while
                    // "in" reads SENTINEL at index 2, mismatches 't' and then fails in PP.
                    if (c == match[i - offset])
                    {
                        // could have a package "myPackage.int.Type"
                        if (i - offset + 1 == match.length)
                        {
                            state = TypeState.PPMATCHED;
                        }
                        break;
                    }
                    // reset and continue as a package name
                    state = TypeState.PP;
                    // A mismatch, e.g. "ix", clears the candidate and falls through, so PP handles
                    // the same character as part of a package name.
                    match = null;
                    result = null;
                    // fall-through
                case PP:
                    assert result == null;
                    if (Character.isJavaIdentifierPart(c))
                    {
                    }
                    else if (c == '.')
                    {
                        state = TypeState.PS1;
                    }
                    else if (c == '/')
                    {
                        // The text before '/' is the package, e.g. "java.util/List" gives
                        // java.util, and the type follows.
                        nestedPreviousType = packageNameGetOrCreate(name, offset, i);
                        state = TypeState.TS;
                    }
                    else
                    {
                        throw new IllegalNameException("identifier character, '.', or '/'", i, name, offset, endOffset);
                    }
                    break;
                case PPMATCHED:
                    assert result != null;
                    // Another identifier character means the keyword was only a prefix, as in
                    // "integer.pkg/Foo", so parsing continues as a package.
                    if (Character.isJavaIdentifierPart(c))
                    {
                        match = null;
                        result = null;
                        state = TypeState.PP;
                    }
                    else if (c == '[')
                    {
                        // A primitive may be an array element type, e.g. "int[]".
                        state = TypeState.TA0;
                    }
                    else if (c == '.' && param)
                    {
                        // In a parameter, a '.' after a primitive can only start "...".
                        state = TypeState.TV1;
                    }
                    else if (c == SENTINEL && status == null)
                    {
                        // A bare primitive is accepted only when the name must end at endOffset.
                        return result;
                    }
                    else if (c == '/' && status != null && !param)
                    {
                        // With a status and no parameter, '/' ends the type so that the caller can
                        // read a member from status.next.
                        status.varargs = false;
                        status.terminator = c;
                        status.next = i + 1;
                        return result;
                    }
                    else if ((c == ',' || c == ')') & param)
                    {
                        // interface Foo&lt;int,java.lang.String&gt;
                        status.varargs = false;
                        // In a parameter list, ',' or ')' ends this parameter, and the caller
                        // continues at status.next.
                        status.terminator = c;
                        status.next = i + 1;
                        return result;
                    }
                    else
                    {
                        // The message lists the terminators that are valid for this call.
                        String expected = "identifier character, '[', ";
                        expected += status == null ? "or END-OF-NAME" : param ? "'.', ',', or ')'" : "or '/'";
                        throw new IllegalNameException(expected, i, name, offset, endOffset);
                    }
                    break;

                case TS:
                    assert result == null;
                    if (Character.isJavaIdentifierStart(c))
                    {
                        // offset moves to the type's first character and stays there for inner
                        // types, so the substring for "Map.Entry" covers both segments.
                        offset = i;
                        state = TypeState.TP;
                    }
                    else
                    {
                        // "int.void" "java.int" "java.int." "java.int[][]"
                        throw new IllegalNameException("identifier", i, name, offset, endOffset);
                    }
                    break;
                case TSV:
                    assert result != null;
                    // After a '.', an identifier continues the type chain. In a parameter, a
                    // second '.' means the first one began "...".
                    if (Character.isJavaIdentifierStart(c))
                    {
                        state = TypeState.TP;
                    }
                    else if (c == '.' && param)
                    {
                        state = TypeState.TV2;
                    }
                    else
                    {
                        // "int.void" "java.int" "java.int." "java.int[][]"
                        //                          ^
                        throw new IllegalNameException("identifier", i, name, offset, endOffset);
                    }
                    break;
                case TP:
                    if (Character.isJavaIdentifierPart(c))
                    {
                        // stay state
                    }
                    else if (c == '.')
                    {
                        // The text so far, e.g. "Map", becomes the outer type of the next segment.
                        // The end of "java.util/Map.Entry" then creates "Map.Entry" with Map as
                        // its outer type.
                        result = typeNameGetOrCreate(nestedPreviousType, result, NameFormat.HYBRID, name.substring(offset, i));
                        state = TypeState.TSV;
                    }
                    else if (c == '[')
                    {
                        result = typeNameGetOrCreate(nestedPreviousType, result, NameFormat.HYBRID, name.substring(offset, i));
                        state = TypeState.TA0;
                    }
                    else if (c == SENTINEL && status == null)
                    {
                        // With no status, the type ends at the end of the range.
                        return typeNameGetOrCreate(nestedPreviousType, result, NameFormat.HYBRID, name.substring(offset, i));
                    }
                    else if (c == '/' && status != null && !param)
                    {
                        // java.lang.Object/T;
                        status.varargs = false;
                        status.terminator = c;
                        status.next = i + 1;
                        // Member syntax: the type ends at '/', e.g. in "java.util/List/add(...)"
                        // the type is List and status.next points at the 'a'.
                        return typeNameGetOrCreate(nestedPreviousType, result, NameFormat.HYBRID, name.substring(offset, i));
                    }
                    else if ((c == ',' || c == ')') & param)
                    {
                        // interface Foo&lt;java.lang.String,java.lang.String&gt;
                        status.varargs = false;
                        status.terminator = c;
                        status.next = i + 1;
                        // Parameter syntax: ',' or ')' ends the type and is recorded as the
                        // terminator.
                        return typeNameGetOrCreate(nestedPreviousType, result, NameFormat.HYBRID, name.substring(offset, i));
                    }
                    else
                    {
                        String terminator = (status == null ? "or END-OF-NAME" : param ? "',', or ')'" : "or '/'");
                        throw new IllegalNameException("identifier character, '[', " + terminator, i, name, offset, endOffset);
                    }
                    break;
                case TA0: // after '['
                    assert result != null;
                    if (c == ']')
                    {
                        state = TypeState.TA1;
                        // Each complete "[]" wraps the current result once.
                        result = arrayNameGetOrCreate(result);
                    }
                    else
                    {
                        throw new IllegalNameException("']'", i, name, offset, endOffset);
                    }
                    break;
                case TA1: // after ']'
                    assert result != null;
                    if (c == '[')
                    {
                        // retain result
                        state = TypeState.TA0;
                    }
                    else if (c == '.' && param)
                    {
                        // retain result
                        state = TypeState.TV1;
                    }
                    else if (c == SENTINEL && status == null)
                    {
                        return result;
                    }
                    else if (c == '/' && status != null && !param)
                    {
                        // java.lang.Object[]/T;
                        status.varargs = false;
                        status.terminator = c;
                        status.next = i + 1;
                        return result;
                    }
                    else if ((c == ',' || c == ')') & param)
                    {
                        // interface Foo&lt;int[],java.lang.String&gt;
                        status.varargs = false;
                        status.terminator = c;
                        status.next = i + 1;
                        return result;
                    }
                    else
                    {
                        String terminator = (status == null ? " or END-OF-NAME" : param ? ", ',', or ')'" : " or '/'");
                        throw new IllegalNameException("'['" + terminator, i, name, offset, endOffset);
                    }
                    break;
                case TV1:
                    assert result != null;
                    if (c == '.')
                    {
                        // Second dot of "...".
                        state = TypeState.TV2;
                    }
                    else
                    {
                        throw new IllegalNameException("'.'", i, name, offset, endOffset);
                    }
                    break;
                case TV2:
                    assert result != null;
                    if (c == '.')
                    {
                        // retain result
                        state = TypeState.TV3;
                        // The third dot wraps the type in one more array level for the varargs
                        // parameter.
                        result = arrayNameGetOrCreate(result);
                    }
                    else
                    {
                        throw new IllegalNameException("'.'", i, name, offset, endOffset);
                    }
                    break;
                case TV3:
                    assert result != null;
                    if (c == ')')
                    {
                        // A varargs parameter must come last, so only ')' may follow, and the
                        // terminator is never ','.
                        status.varargs = true;
                        status.terminator = c;
                        status.next = i + 1;
                        return result;
                    }
                    else
                    {
                        // Iterable&lt;java.lang..Object&gt;
                        throw new IllegalNameException("')'", i, name, offset, endOffset);
                    }
                default:
                    throw new IllegalStateException("unexpected state " + state);
            }
        }
    }

    /**
     * States of the hybrid type parser: the P-prefixed ones read a primitive keyword or a package,
     * and the T-prefixed ones read the type, its arrays and a varargs suffix.
     */
    private enum TypeState
    {
        PS0, PS1, // common prefixes
        PPMATCHB, PPMATCH, PPMATCHED, // char, double, float, int, long, short, boolean, byte, void
        PP, // parsing package
        TS, TSV, // start state
        TP, // type
        TA1, TA0, // array
        TV1, TV2, TV3// vararg
    }

    /**
     * Carries results from a hybrid sub-parser back to its caller. Callers create a fresh instance
     * for each type, member or parameter list they parse.
     */
    private static class Parse
    {

        /**
         * True when the parameter ended with "...".
         */
        private boolean varargs;
        /**
         * The character that ended the parse: '/', ',' or ')'.
         */
        private char terminator;
        /**
         * Index just after the terminator, where the caller resumes.
         */
        private int next;
    }

    /**
     * Spelled-out keywords compared character by character in PPMATCH; each array's length tells
     * when a keyword is complete.
     */
    private static final char[] BOOLEAN = "boolean".toCharArray();
    private static final char[] BYTE = "byte".toCharArray();
    private static final char[] CHAR = "char".toCharArray();
    private static final char[] DOUBLE = "double".toCharArray();
    private static final char[] FLOAT = "float".toCharArray();
    private static final char[] INT = "int".toCharArray();
    private static final char[] LONG = "long".toCharArray();
    private static final char[] SHORT = "short".toCharArray();
    private static final char[] VOID = "void".toCharArray();

    // states for parsing a dotted package name
    private enum PackageState
    {
        /**
         * PS expects an identifier start; PP is inside a segment.
         */
        PS, PP
    }

    /**
     * Parses a dotted package within the range. With a null status the package must end at
     * endOffset; otherwise it ends at a '/', and the index after that '/' goes into status.next.
     */
    private PackageName packageNameHybrid(String fqp, int offset, int endOffset, Parse status)
    {
        PackageState state = PackageState.PS;
        for (int i = offset; ; i++)
        {
            final char c = (i == endOffset ? SENTINEL : fqp.charAt(i));
            switch (state)
            {
                case PS:
                    if (Character.isJavaIdentifierStart(c))
                    {
                        state = PackageState.PP;
                    }
                    else if (c == SENTINEL && status == null && i == offset)
                    {
                        // Only an empty range yields the default package. A trailing '.' reaches
                        // PS at SENTINEL with i past offset and throws.
                        return PackageName.DEFAULT_PACKAGE;
                    }
                    else if (c == '/' && status != null && i == offset)
                    {
                        status.varargs = false;
                        status.terminator = c;
                        status.next = i + 1;
                        // A '/' at the very start means the default package, e.g. "/Foo".
                        return PackageName.DEFAULT_PACKAGE;

                    }
                    else
                    {
                        throw new IllegalNameException("identifier", i, fqp, offset, endOffset);
                    }
                    break;
                case PP:
                    if (Character.isJavaIdentifierPart(c))
                    {
                    }
                    else if (c == '.')
                    {
                        state = PackageState.PS;
                    }
                    else if (c == SENTINEL && status == null)
                    {
                        // The whole range is the package, e.g. "java.util".
                        return packageNameGetOrCreate(fqp, offset, i);
                    }
                    else if (c == '/' && status != null)
                    {
                        status.varargs = false;
                        status.terminator = c;
                        status.next = i + 1;
                        // The text before '/' is the package, and status.next is the index after
                        // the '/'.
                        return packageNameGetOrCreate(fqp, offset, i);

                    }
                    else
                    {
                        String terminator = status == null ? "END-OF-NAME" : "'/'";
                        throw new IllegalNameException("identifier or " + terminator, i, fqp, offset, endOffset);
                    }
                    break;
                default:
                    throw new IllegalStateException("unexpected state " + state);
            }
        }

    }

    public TypeName typeNameHybrid(PackageName previousType, String fqcn)
    {
        // Parses the type within the given package; the whole string must be consumed.
        return typeNameHybrid(previousType, fqcn, 0, fqcn.length(), false, null);
    }

    public TypeName typeNameHybrid(String fqcn)
    {
        return typeNameHybrid(fqcn, 0, fqcn.length());
    }

    public TypeName typeNameHybrid(String fqcn, int offset, int endOffset)
    {
        // Starts with no package, so the string must contain a package before '/', begin with '/',
        // or be a primitive keyword.
        return typeNameHybrid(null, fqcn, offset, endOffset, false, null);
    }

    public TypeName familyName(TypeName name)
    {
        // A null family name returns the name unchanged. Otherwise a name with the same package,
        // outer type and format is looked up or created under the family name text.
        String familyName = name.getFamilyName();
        if (familyName == null)
        {
            return name;
        }
        return typeNameGetOrCreate(name.getPackage(), name.getOuterType(), name.getFormat(), familyName);
    }

    /* MEMBER NAME */

    public synchronized MemberName memberNameHybrid(TypeName previousType, String exp)
    {
        // Parses from offset 0 to the end of the string.
        return memberNameHybrid(previousType, exp, 0, exp.length(), null);
    }

    public MemberName memberNameHybrid(String exp)
    {
        return memberNameHybrid(exp, 0, exp.length());
    }

    public MemberName memberNameHybrid(String exp, int offset, int endOffset)
    {
        // The status is filled when the type stops at its '/', and status.next is where the member
        // text starts. For "java.util/List/add(java.lang/Object)" the type is List and next is 15.
        Parse status = new Parse();
        TypeName previousType = typeNameHybrid(null, exp, offset, endOffset, false, status);
        return memberNameHybrid(previousType, exp, status.next, endOffset, null);
    }

    private MemberName memberNameHybrid(TypeName previousType, String memberName, int offset, int endOffset, Parse status)
    {
        // Nothing after the '/' is an error.
        if (offset >= endOffset)
        {
            throw new IllegalNameException("identifier or '(", offset, memberName, offset, endOffset);
        }

        // The lock covers intern, the table updates and the shared parameters buffer.
        synchronized (this)
        {
            // Stays empty when the text starts with '(', which selects a constructor below.
            String identifier = "";
            int i = offset;
            char c = memberName.charAt(i);
            if (Character.isJavaIdentifierStart(c))
            {
                i++;
                for (; ; i++)
                {
                    if (i == endOffset)
                    {
                        // An identifier that reaches the end is a field, e.g.
                        // "java.lang/System/out".
                        return fieldName(previousType, memberName.substring(offset, i));
                    }
                    else
                    {
                        c = memberName.charAt(i);
                        if (!Character.isJavaIdentifierPart(c))
                        {
                            // The identifier stopped at a non-identifier character, which must be
                            // '(' for a method.
                            identifier = intern(memberName.substring(offset, i));
                            break;
                        }
                    }
                }
            }

            // Also reached when the member starts with a character that is neither an identifier
            // start nor '('.
            if (c != '(')
            {
                throw new IllegalNameException("identifier or '(", i, memberName, offset, endOffset);
            }

            i++;
            TypeName[] parameterTypeNames;
            boolean varargs;
            // Fast path for exactly "()" at the end. parameterTypeNamesHybrid would reject an
            // empty list, because PS0 does not accept ')'.
            if (i + 1 == endOffset && memberName.charAt(i) == ')')
            {
                parameterTypeNames = TypeName.EMPTY_ARRAY;
                varargs = false;
            }
            else
            {
                Parse statusLocal = new Parse();
                // Parses every parameter up to the closing ')', which must be the last character.
                parameterTypeNames = parameterTypeNamesHybrid(memberName, i, endOffset, statusLocal);
                varargs = statusLocal.varargs;
            }

            // An empty identifier means "/(...)" followed the type, which gives a constructor.
            if (identifier.isEmpty())
            {
                // previous.(...)
                return new ConstructorName(previousType, parameterTypeNames, varargs);
            }
            else
            {
                return new MethodName(previousType, identifier, parameterTypeNames, varargs);
            }
        }
    }

    /* CONSTRUCTOR NAME */

    public ConstructorName constructorName(TypeName parent, TypeName[] parameterTypeNames, boolean varargs)
    {
        // typeNames substitutes a pooled array when one matches the parameter list; otherwise it
        // passes on the given array when its full length is used.
        return new ConstructorName(parent, typeNames(parameterTypeNames), varargs);
    }

    public synchronized ConstructorName constructorNameSource(TypeName parent, String member)
    {
        // The source parser returns T as chosen by the creator, so this cast matches
        // CONSTRUCTOR_CREATOR's result.
        return (ConstructorName) methodOrConstructorNameSource(parent, member, 0, member.length(), MethodOrConstructorCreator.CONSTRUCTOR_CREATOR);
    }

    public ConstructorName constructorNameHybrid(TypeName previousType, String name)
    {
        // Parses "(...)" within the given type.
        return constructorNameHybrid(previousType, name, 0, name.length(), null);
    }

    public ConstructorName constructorNameHybrid(String name)
    {
        return constructorNameHybrid(name, 0, name.length());
    }

    public ConstructorName constructorNameHybrid(String name, int offset, int endOffset)
    {
        // The type must end with '/', and the text after it must start with '('.
        Parse status = new Parse();
        TypeName previousType = typeNameHybrid(null, name, offset, endOffset, false, status);
        return constructorNameHybrid(previousType, name, status.next, endOffset, null);
    }

    private ConstructorName constructorNameHybrid(TypeName previousType, String name, int offset, int endOffset, Parse status)
    {
        int i = offset;
        // An empty remainder reads as SENTINEL and fails the '(' check.
        char c = (i >= endOffset ? SENTINEL : name.charAt(i));
        if (c != '(')
        {
            throw new IllegalNameException("'('", i, name, offset, endOffset);
        }
        i++;
        // Exactly "()" at the end needs neither the lock nor the buffer.
        if (i + 1 == endOffset && name.charAt(i) == ')')
        {
            return new ConstructorName(previousType, TypeName.EMPTY_ARRAY, false);
        }
        ConstructorName result;
        // Locks because the parameters buffer is shared.
        synchronized (this)
        {
            Parse statusLocal = new Parse();
            TypeName[] parameterTypeNames = parameterTypeNamesHybrid(name, i, endOffset, statusLocal);
            // varargs comes from the status of the last parameter parsed.
            result = new ConstructorName(previousType, parameterTypeNames, statusLocal.varargs);
        }
        return result;
    }

    /* METHOD NAME */

    public synchronized MethodName methodName(TypeName parent, String methodName, TypeName[] parameterTypeNames, boolean varargs)
    {
        // simpleIdentifier validates and canonicalizes the name; the parameter array goes through
        // typeNames for pooling.
        return new MethodName(parent, simpleIdentifier(methodName), typeNames(parameterTypeNames), varargs);
    }

    public synchronized MethodName methodName(TypeName parent, String methodName, TypeName[] parameterTypeNames, int parameterCount, boolean varargs)
    {
        // Uses only the first parameterCount entries, so a larger scratch array can be passed in.
        return new MethodName(parent, simpleIdentifier(methodName), typeNames(parameterTypeNames, parameterCount), varargs);
    }

    public synchronized MethodName methodNameSource(TypeName parent, String member)
    {
        // Parses source syntax such as "<T> foo(java.util.List<T> list, int... rest)" into a
        // method of parent.
        return (MethodName) methodOrConstructorNameSource(parent, member, 0, member.length(), MethodOrConstructorCreator.METHOD_CREATOR);
    }

    public MethodName methodNameHybrid(TypeName previousType, String name)
    {
        // Parses "name(...)" within the given type.
        return methodNameHybrid(previousType, name, 0, name.length(), null);
    }

    public MethodName methodNameHybrid(String name)
    {
        return methodNameHybrid(name, 0, name.length());
    }

    public MethodName methodNameHybrid(String name, int offset, int endOffset)
    {
        // Works as memberNameHybrid does, except that the member must be a method.
        Parse status = new Parse();
        TypeName previousType = typeNameHybrid(null, name, offset, endOffset, false, status);
        return methodNameHybrid(previousType, name, status.next, endOffset, null);
    }

    private MethodName methodNameHybrid(TypeName previousType, String name, int offset, int endOffset, Parse status)
    {
        // An empty range skips this check and fails at the final throw.
        if (offset < endOffset)
        {
            if (!Character.isJavaIdentifierStart(name.charAt(offset)))
            {
                throw new IllegalNameException("identifier", offset, name, offset, endOffset);
            }
        }

        // Scans identifier characters up to '('; if none is found, the text was not a method.
        for (int i = offset + 1; i < endOffset; i++)
        {
            final char c = name.charAt(i);

            if (c == '(')
            {
                synchronized (this)
                {
                    // Uses intern rather than simpleIdentifier because this loop has already
                    // checked the characters.
                    String methodName = intern(name.substring(offset, i));
                    i++;
                    TypeName[] parameterTypeNames;
                    boolean varargs;
                    // Same "()" fast path as in memberNameHybrid.
                    if (i + 1 == endOffset && name.charAt(i) == ')')
                    {
                        parameterTypeNames = TypeName.EMPTY_ARRAY;
                        varargs = false;
                    }
                    else
                    {
                        Parse statusLocal = new Parse();
                        parameterTypeNames = parameterTypeNamesHybrid(name, i, endOffset, statusLocal);
                        varargs = statusLocal.varargs;
                    }
                    return new MethodName(previousType, methodName, parameterTypeNames, varargs);
                }
            }
            else if (!Character.isJavaIdentifierPart(c))
            {
                throw new IllegalNameException("identifier character or '('", i, name, offset, endOffset);
            }
        }
        throw new IllegalNameException("identifier character or '('", endOffset, name, offset, endOffset);
    }

    /**
     * Each call reads one type with param true, which stops at ',' or ')' and records the
     * terminator in status. The last terminator must be ')' and must be the final character. For
     * example, "int,java.lang/String[])" gives INT and an array of String.
     */
    private TypeName[] parameterTypeNamesHybrid(String name, int offset, int endOffset, Parse status)
    {
        int parameterCount = 0;
        do
        {
            // Slots are overwritten from index 0, so older contents beyond parameterCount are
            // ignored.
            parameters[parameterCount++] = typeNameHybrid(null, name, offset, endOffset, true, status);
            // Resumes after the terminator.
            offset = status.next;
        }
        while (status.terminator == ',');
        // Anything after the closing ')' is rejected.
        if (status.next != endOffset)
        {
            throw new IllegalNameException("END-OF-NAME", status.next, name, offset, endOffset);
        }
        // Returns a pooled array or a copy of the filled prefix; e.g. "int,int)" matches the
        // pooled {INT, INT}.
        return typeNames(parameters, parameterCount);
    }

    /**
     * Parses a method or constructor in source syntax in one pass. Each outer iteration reads one
     * parameter. Its inner loop moves through the name prefix (first iteration only), then the
     * type, arrays, varargs dots and an optional parameter name. It leaves after skipping a ',' or
     * at the end once ')' was seen. An empty list leaves both loops at once. Each type is built
     * from recorded positions into the shared parameters buffer, which both synchronized callers
     * guard.
     */
    private <T extends MemberName> T methodOrConstructorNameSource(TypeName owner, String member, int offset, int endOffset, MethodOrConstructorCreator creator)
    {
        // Set only for methods; constructors keep null, which CONSTRUCTOR_CREATOR ignores.
        String name = null;
        int parameterCount = 0;
        boolean varargs = false;

        State state;
        switch (creator)
        {
            case CONSTRUCTOR_CREATOR:
                state = State.CS0;
                break;
            case METHOD_CREATOR:
                state = State.MS;
                break;
            default:
                throw new IllegalStateException();
        }
        int i = offset;
        exit:
        while (state != State.DONE)
        {
            // Each parameter starts where the previous one ended, with fresh tracking values
            // below.
            offset = i;

            // parameter type tracking
            int packageLength = 0;
            // typeLength counts the type's characters, relative to offset, while no whitespace has
            // been seen; packageLength is where the last segment starts.
            int typeLength = 0;
            int packageSegmentCount = 0;
            int nestingDepth = 0;
            int arrayCount = 0;
            StringBuilder sb = null;  // only allocated if whitespace found

            parameter:
            while (i <= endOffset)
            {
                // Reads SENTINEL once past the end; the inner loop stops after that index.
                char c = (i == endOffset ? SENTINEL : member.charAt(i));
                switch (state)
                {
                    case CS0: // before constructor name or '('
                        if (Character.isJavaIdentifierStart(c))
                        {
                            offset = i;
                            state = State.CP;
                        }
                        else if (c == '(')
                        {
                            // A constructor may omit its name only when an owner is given, e.g.
                            // "(int)".
                            if (owner == null)
                            {
                                throw new IllegalNameException("identifier", i, member, offset, endOffset);
                            }
                            state = State.S0;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            // stay state
                        }
                        else
                        {
                            throw new IllegalNameException("identifier or '('", i, member, offset, endOffset);
                        }
                        break;
                    case CS1: // after '.' in constructor name
                        if (Character.isJavaIdentifierStart(c))
                        {
                            offset = i;
                            state = State.CP;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            // stay state
                        }
                        else
                        {
                            throw new IllegalNameException("identifier", i, member, offset, endOffset);
                        }
                        break;
                    case CP: // in constructor name
                        // The constructor name is checked but not stored. Whitespace and dots are
                        // allowed, as in "java.util.ArrayList (int)".
                        if (Character.isJavaIdentifierPart(c))
                        {
                            // stay state
                        }
                        else if (Character.isWhitespace(c))
                        {
                            // stay state
                        }
                        else if (c == '.')
                        {
                            state = State.CS1;
                        }
                        else if (c == '(')
                        {
                            state = State.S0;
                        }
                        else
                        {
                            throw new IllegalNameException("identifier character, '.', or '('", i, member, offset, endOffset);
                        }
                        break;
                    case MS: // before method name or type parameters
                        if (Character.isJavaIdentifierStart(c))
                        {
                            offset = i;
                            state = State.MP0;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            // stay state
                        }
                        else if (c == '<')
                        {
                            // Method type parameters such as "<T extends Comparable<T>>" are
                            // skipped by depth counting.
                            nestingDepth++;
                            state = State.MG0;
                        }
                        else
                        {
                            throw new IllegalNameException("identifier or '<'", i, member, offset, endOffset);
                        }
                        break;
                    case MG0: // in method type parameters
                        if (c == '>')
                        {
                            nestingDepth--;
                            if (nestingDepth == 0)
                            {
                                state = State.MG1;
                            }
                        }
                        else if (c == '<')
                        {
                            nestingDepth++;
                        }
                        else if (c == SENTINEL)
                        {
                            throw new IllegalNameException("matching '>'", i, member, offset, endOffset);
                        }
                        break;
                    case MG1: // after method type parameters
                        if (Character.isJavaIdentifierStart(c))
                        {
                            offset = i;
                            state = State.MP0;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            // stay state
                        }
                        else
                        {
                            throw new IllegalNameException("identifier", i, member, offset, endOffset);
                        }
                        break;
                    case MP0: // in method name
                        if (Character.isJavaIdentifierPart(c))
                        {
                            // stay state
                        }
                        else if (c == '(')
                        {
                            // Canonical method name text; no further validation is needed because
                            // every character was already checked.
                            name = intern(member.substring(offset, i));
                            state = State.S0;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            // Whitespace ends the name, and MP1 then allows only more whitespace
                            // before '('.
                            name = intern(member.substring(offset, i));
                            state = State.MP1;
                        }
                        else
                        {
                            throw new IllegalNameException("identifier character or '('", i, member, offset, endOffset);
                        }
                        break;
                    case MP1: // whitespace after method name
                        if (c == '(')
                        {
                            state = State.S0;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            // stay state
                        }
                        else
                        {
                            throw new IllegalNameException("'('", i, member, offset, endOffset);
                        }
                        break;
                    case S0: // start state before simple type
                    {
                        assert sb == null;
                        if (Character.isJavaIdentifierStart(c))
                        {
                            offset = i;
                            // typeLength starts at 1 for this first character.
                            typeLength++;
                            state = State.P;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            // remain in start state
                        }
                        else if (c == ')' && parameterCount == 0)
                        {
                            // done: empty argument list
                            break exit;
                        }
                        else
                        {
                            throw new IllegalNameException(parameterCount == 0 ? "identifier or ')'" : "identifier", i, member, offset, endOffset);
                        }
                        break;
                    }
                    case S1: // start state after member or outer type separator
                    {
                        if (Character.isJavaIdentifierStart(c))
                        {
                            if (sb == null)
                            {
                                // Without a builder, this is the relative position of the new
                                // segment.
                                packageLength = i - offset;
                                typeLength++;
                            }
                            else
                            {
                                packageLength = sb.length();
                                sb.append(c);
                            }
                            packageSegmentCount++;
                            state = State.P;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            if (sb == null)
                            {
                                sb = new StringBuilder(endOffset - offset).append(member, offset, i);
                            }
                            // stay in state
                        }
                        else
                        {
                            throw new IllegalNameException("identifier", i, member, offset, endOffset);
                        }
                        break;
                    }
                    case SV: // seen 1 '.'
                    {
                        if (Character.isJavaIdentifierStart(c))
                        {
                            if (sb == null)
                            {
                                packageLength = i - offset;
                                // Counts the '.' that SV consumed without counting it, plus this
                                // character.
                                typeLength += 2;
                            }
                            else
                            {
                                // The '.' was not appended when it was read, so it is added now
                                // that another segment follows.
                                sb.append('.');
                                packageLength = sb.length();
                                sb.append(c);
                            }
                            packageSegmentCount++;
                            state = State.P;
                        }
                        else if (c == '.')
                        {
                            // Two dots in a row can only start "...", so the next character must
                            // be the third dot.
                            state = State.V1;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            if (sb == null)
                            {
                                sb = new StringBuilder(endOffset - offset).append(member, offset, i);
                            }
                            sb.append('.');
                            state = State.S1;
                        }
                        else
                        {
                            throw new IllegalNameException("identifier character or '.'", i + 1, member, offset, endOffset);
                        }
                        break;
                    }
                    case P:
                        if (Character.isJavaIdentifierPart(c))
                        {
                            if (sb != null)
                            {
                                sb.append(c);
                            }
                            else
                            {
                                typeLength++;
                            }
                        }
                        else if (c == '.')
                        {
                            // The '.' is not counted yet; SV decides whether it starts a segment
                            // or "...".
                            state = State.SV;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            if (sb == null)
                            {
                                sb = new StringBuilder(endOffset - offset).append(member, offset, i);
                            }
                            state = State.X;
                        }
                        else if (c == '<')
                        {
                            nestingDepth++;
                            state = State.G0;
                        }
                        else if (c == '[')
                        {
                            state = State.A2;
                        }
                        else if (c == ',')
                        {
                            //item
                            state = State.S0;
                            // Skips the ',' before leaving, so the next parameter starts after it.
                            i++;
                            break parameter;
                        }
                        else if (c == ')')
                        {
                            // done
                            state = State.DONE;
                        }
                        else
                        {
                            throw new IllegalNameException("identifier character, '.', '<', '[', ',', or ')'", i, member, offset, endOffset);
                        }
                        break;
                    case X: // after whitespace
                        assert sb != null;
                        if (Character.isJavaIdentifierPart(c))
                        {
                            // After whitespace, an identifier start is taken as the parameter
                            // name, e.g. "String s"; a digit can start neither a type nor a name.
                            if (Character.isJavaIdentifierStart(c))
                            {
                                //...String,V i)
                                state = State.X0;
                            }
                            else
                            {
                                // ..int j,V i)
                                throw new IllegalNameException("'<', '[', '.', ',', or ')'", i, member, offset, endOffset);
                            }
                        }
                        else if (c == '.')
                        {
                            state = State.SV;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            // stay state
                        }
                        else if (c == '<')
                        {
                            nestingDepth++;
                            state = State.G0;
                        }
                        else if (c == '[')
                        {
                            state = State.A2;
                        }
                        else if (c == ',')
                        {
                            // item
                            state = State.S0;
                            i++;
                            break parameter;
                        }
                        else if (c == ')')
                        {
                            // done
                            state = State.DONE;
                        }
                        else
                        {
                            throw new IllegalNameException("'<', '[', '.', ',', or ')'", i, member, offset, endOffset);
                        }
                        break;
                    case G0: // before first and between type arguments
                        if (c == '>')
                        {
                            nestingDepth--;
                            if (nestingDepth == 0)
                            {
                                // After type arguments, A0 allows brackets, "...", whitespace
                                // before a name, ',' or ')'.
                                state = State.A0;
                            }
                            // else stay in state
                        }
                        else if (c == '<')
                        {
                            nestingDepth++;
                            // stay in state
                        }
                        else if (c == SENTINEL)
                        {
                            throw new IllegalNameException("matching '>'", i, member, offset, endOffset);
                        }
                        else
                        {
                            // stay in state
                        }
                        break;
                    case A0: // after type arguments or ']'
                        if (c == ',')
                        {
                            // done
                            state = State.S0;
                            i++;
                            break parameter;
                        }
                        else if (c == ')')
                        {
                            // done
                            state = State.DONE;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            // Whitespace after a type moves to A1, where a parameter name may
                            // follow.
                            state = State.A1;
                        }
                        else if (c == '[')
                        {
                            state = State.A2;
                        }
                        else if (c == '.')
                        {
                            state = State.V0;
                        }
                        else
                        {
                            throw new IllegalNameException("\"[]\", \"...\", ',', or ')'", i, member, offset, endOffset);
                        }
                        break;
                    case A2: // after '['
                        if (c == ']')
                        {
                            // Each "[]" counts one array level.
                            arrayCount++;
                            state = State.A0;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            // stay state
                        }
                        else
                        {
                            throw new IllegalNameException("']'", i, member, offset, endOffset);
                        }
                        break;
                    case A1: // whitespace after ']'
                        if (c == ',')
                        {
                            // done
                            state = State.S0;
                            i++;
                            break parameter;

                        }
                        if (c == ')')
                        {
                            // done
                            state = State.DONE;
                        }
                        else if (Character.isJavaIdentifierStart(c))
                        {
                            //...[]V i)
                            state = State.X0;
                        }
                        else if (c == '[')
                        {
                            state = State.A2;
                        }
                        else if (c == '.')
                        {
                            state = State.V0;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            // stay
                        }
                        else
                        {
                            throw new IllegalNameException("\"[]\", \"...\", ',', or ')'", i, member, offset, endOffset);
                        }
                        break;

                    case V0: // on first '.'
                        if (c == '.')
                        {
                            state = State.V1;
                        }
                        else
                        {
                            throw new IllegalNameException("\"...\"", i - 1, i + 2, member, offset, endOffset);
                        }
                        break;
                    case V1: // on second '.'
                        if (c == '.')
                        {
                            // The third dot adds one array level and marks the member as varargs.
                            arrayCount++;
                            varargs = true;
                            state = State.V2;
                        }
                        else
                        {
                            throw new IllegalNameException("\"...\"", i - 2, i + 1, member, offset, endOffset);
                        }
                        break;
                    case V2: // on third '.'
                        if (c == ')')
                        {
                            // done
                            state = State.DONE;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            state = State.V3;
                        }
                        else
                        {
                            throw new IllegalNameException("')'", i, member, offset, endOffset);
                        }
                        break;

                    case V3: // space
                        if (c == ')')
                        {
                            // done
                            state = State.DONE;
                        }
                        else if (Character.isWhitespace(c))
                        {
                        }
                        else if (Character.isJavaIdentifierStart(c))
                        {
                            state = State.X0;
                        }
                        else
                        {
                            throw new IllegalNameException("')'", i, member, offset, endOffset);
                        }
                        break;
                    case X0: // in parameter name
                        // After varargs, a ',' is not accepted, so a varargs parameter must be the
                        // last one.
                        if (c == ',' && !varargs)
                        {
                            // item
                            state = State.S0;
                            i++;
                            break parameter;
                        }
                        else if (c == ')')
                        {
                            // item
                            state = State.DONE;
                        }
                        else if (Character.isJavaIdentifierPart(c))
                        {
                            // stay state
                        }
                        else if (Character.isWhitespace(c))
                        {
                            state = State.X1;
                        }
                        else
                        {
                            throw new IllegalNameException("',' or ')'", i + 1, member, offset, endOffset);
                        }
                        break;
                    case X1: // whitespace after X0
                        if (c == ',' && !varargs)
                        {
                            // item
                            state = State.S0;
                            i++;
                            break parameter;
                        }
                        else if (c == ')')
                        {
                            // item
                            state = State.DONE;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            // stay
                        }
                        else
                        {
                            throw new IllegalNameException("',' or ')'", i + 1, member, offset, endOffset);
                        }
                        break;
                    case DONE:
                        // Only whitespace and the end may follow ')'. SENTINEL ends the inner
                        // loop, and the outer loop then stops because the state is DONE.
                        if (c == SENTINEL)
                        {
                            break parameter;
                        }
                        else if (Character.isWhitespace(c))
                        {
                            break;
                        }
                        else
                        {
                            throw new IllegalNameException("END-OF-NAME", i, member, offset, endOffset);
                        }
                }
                i++;
            }

            // The inner loop leaves either after a ',' in S0 or at the end in DONE.
            assert state == State.S0 || state == State.DONE : "unexpected state " + state;
            // parsed a parameter type: java.lang.Number
            PackageName packageName;
            String typeName;
            // Worked example "foo(java.lang.String s)": offset is 4 and packageLength is 10. The
            // builder, started at the space, holds "java.lang.String", so the package is
            // "java.lang" and the type is "String", in SOURCE format.
            if (sb == null)
            {
                // The package range excludes the '.' before the last segment; for a one-segment
                // type the range is empty.
                packageName = packageNameGetOrCreate(member, offset, offset + Math.max(packageLength - 1, 0));
                typeName = member.substring(offset + packageLength, offset + typeLength);
            }
            else
            {
                // contains whitespace
                packageName = packageNameGetOrCreate(sb, 0, Math.max(packageLength - 1, 0)); // 0 for default package (no dots)
                typeName = sb.substring(packageLength);
            }
            // Same rule as in typeNameSource: two or more extra segments give SOURCE.
            NameFormat format = packageSegmentCount <= 1 ? NameFormat.HYBRID : NameFormat.SOURCE;
            TypeName result = typeNameGetOrCreate(packageName, null, format, typeName);

            while (--arrayCount >= 0)
            {
                result = arrayNameGetOrCreate(result);
            }
            // Stored in the next slot; typeNames later pools or copies the filled prefix.
            parameters[parameterCount++] = result;
        }

        // create builds a ConstructorName or a MethodName, depending on the creator.
        return creator.create(owner, name, typeNames(parameters, parameterCount), varargs);
    }

    /* FIELD NAME */

    public synchronized FieldName fieldName(TypeName previousType, String name)
    {
        // Validates and canonicalizes the field name; previousType is used as given.
        return new FieldName(previousType, simpleIdentifier(name));
    }

    public FieldName fieldNameHybrid(String name)
    {
        return fieldNameHybrid(name, 0, name.length());
    }

    public FieldName fieldNameHybrid(String name, int offset, int endOffset)
    {
        Parse status = new Parse();
        TypeName previousType = typeNameHybrid(null, name, offset, endOffset, false, status);
        // The type must end in '/', and the field name starts at status.next.
        return fieldNameHybrid(previousType, name, status.next, endOffset, null);
    }

    private FieldName fieldNameHybrid(TypeName previousType, String name, int offset, int endOffset, Parse status)
    {

        // The first character is checked only when the range is non-empty.
        if (offset < endOffset)
        {
            if (!Character.isJavaIdentifierStart(name.charAt(offset)))
            {
                throw new IllegalNameException("identifier", offset, name, offset, endOffset);
            }
        }

        int i = offset + 1;
        for (; i < endOffset; i++)
        {
            final char c = name.charAt(i);

            if (!Character.isJavaIdentifierPart(c))
            {
                throw new IllegalNameException("identifier character or END-OF-NAME", i, name, offset, endOffset);
            }
        }
        // simpleIdentifier trims and looks up the name, returning the canonical string.
        return new FieldName(previousType, simpleIdentifier(name.substring(offset, i)));
    }

    /**
     * Chooses which MemberName subclass methodOrConstructorNameSource builds and which start state
     * it uses.
     */
    private enum MethodOrConstructorCreator
    {
        CONSTRUCTOR_CREATOR, METHOD_CREATOR;

        /**
         * The unchecked cast relies on the caller expecting MethodName for METHOD_CREATOR and
         * ConstructorName for CONSTRUCTOR_CREATOR.
         */
        @SuppressWarnings("unchecked")
        public <T extends MemberName> T create(TypeName parent, String methodName, TypeName[] parameterTypeNames, boolean varargs)
        {
            switch (this)
            {
                case CONSTRUCTOR_CREATOR:
                    return (T) new ConstructorName(parent, parameterTypeNames, varargs);
                case METHOD_CREATOR:
                    return (T) new MethodName(parent, methodName, parameterTypeNames, varargs);
                default:
                    throw new IllegalStateException();

            }
        }
    }

    /* PACKAGE FACTORY METHODS */
    /**
     * Gets the package name with the given dotted name, creating it if needed.
     * The components of the name are not validated.
     *
     * @param name the dotted package name
     * @return the package name
     */
    public synchronized PackageName packageNameGetOrCreate(String name)
    {
        // Exact-text lookup; the name is neither parsed nor checked.
        PackageName existing = packages.get(name);
        if (existing != null) return existing;

        // canonicalize the name string
        name = intern(name);
        // Stored under the canonical string, so later lookups with equal text find this object.
        PackageName result = new PackageName(intern(name));
        packages.put(name, result);
        return result;
    }

    /**
     * Source form of java.lang, compared character by character in the next method.
     */
    private static final String JAVA_LANG = PackageName.JAVA_LANG.getSourceName();

    public synchronized PackageName packageNameGetOrCreate(CharSequence name, int offset, int endOffset)
    {
        // A range of length 9 is compared with "java.lang" from the last character backwards, and
        // a full match returns the constant without creating a substring. Any mismatch falls
        // through to the general lookup. Because the parameter is a CharSequence, parsers can pass
        // their builders directly.
        int length = endOffset - offset;
        switch (length)
        {
            case 9: // "java.lang".length()
                int i = length;
                do
                {
                    if (--i < 0)
                    {
                        return PackageName.JAVA_LANG;
                    }
                }
                while (name.charAt(offset + i) == JAVA_LANG.charAt(i));
        }
        // Other lengths, including an empty range, are looked up by their text.
        return packageNameGetOrCreate(name.subSequence(offset, endOffset).toString());
    }

    /**
     * Gets or creates a type name from a simple source name, in the given package or as an inner type
     * of the given outer type. A name in a lower-ordinal format replaces an existing one.
     *
     * @param name the simple name
     * @return type name
     */
    public synchronized TypeName typeNameGetOrCreate(PackageName packageName, TypeName typeName, NameFormat format, String name)
    {
        // Canonical string for both the key and the stored name.
        name = intern(name);

        // The key is the name text alone; the package tells apart entries in the same list.
        List<TypeName> foundNames = types.get(name);
        if (foundNames == null)
        {
            // With an outer type, the new name is an InnerTypeName under it; otherwise it is a
            // top-level type in packageName.
            TypeName newName = typeName == null ? new TypeName(packageName, format, name) : new InnerTypeName(typeName, format, name);
            types.put(name, Collections.singletonList(newName));
            return newName;
        }
        else if (foundNames.size() == 1)
        {
            TypeName foundName = foundNames.get(0);
            // For the same text and package, the existing entry is reused unless the requested
            // format has a lower ordinal. In that case a new object replaces it in the table, and
            // objects returned earlier are left as they were.
            if (packageName.equals(foundName.getPackage()))
            {
                if (format.ordinal() < foundName.getFormat().ordinal())
                {
                    // improved format *by values*: replace items
                    TypeName newName = typeName == null ? new TypeName(packageName, format, name) : new InnerTypeName(typeName, format, name);
                    types.put(name, Collections.singletonList(newName));
                    foundName = newName;
                }
                return foundName;
            }
            else
            {
                // different package: convert to a list
                TypeName newName = typeName == null ? new TypeName(packageName, format, name) : new InnerTypeName(typeName, format, name);
                // The singleton list is immutable, so it is copied to an ArrayList before the
                // second package's entry is added.
                types.put(name, foundNames = new ArrayList<TypeName>(foundNames));
                foundNames.add(newName);
                return newName;
            }
        }
        else
        {
            // add to a list
            int i = 0;
            // Linear search for an entry in the same package; if none is found, a new one is added
            // at the end.
            for (; i < foundNames.size(); i++)
            {
                TypeName foundName = foundNames.get(i);
                if (!packageName.equals(foundName.getPackage()))
                {
                    continue;
                }
                if (format.ordinal() < foundName.getFormat().ordinal())
                {
                    // improved format *by values*: replace items
                    TypeName newName = typeName == null ? new TypeName(packageName, format, name) : new InnerTypeName(typeName, format, name);
                    foundNames.set(i, newName);
                    foundName = newName;
                }
                return foundName;
            }
            TypeName newName = typeName == null ? new TypeName(packageName, format, name) : new InnerTypeName(typeName, format, name);
            foundNames.add(newName);
            return newName;
        }
    }

    public synchronized TypeName arrayNameGetOrCreate(TypeName rootName)
    {
        // The array's package and format come from its element type.
        PackageName packageName = rootName.getPackage();
        NameFormat format = rootName.getFormat();

        // The key is the element name in its own format plus "[]", e.g. an element named "String"
        // gives "String[]". Arrays share the types table with ordinary names and follow the same
        // replace-by-lower-ordinal rule below.
        String name = intern(rootName.getName(format) + "[]");
        List<TypeName> foundNames = types.get(name);
        if (foundNames == null)
        {
            // ArrayTypeName wraps the element type, and the key is passed as its name.
            TypeName arrayName = new ArrayTypeName(rootName, name);
            types.put(name, Collections.singletonList(arrayName));
            return arrayName;
        }
        else if (foundNames.size() == 1)
        {
            TypeName arrayName = foundNames.get(0);
            if (packageName.equals(arrayName.getPackage()))
            {
                if (format.ordinal() < arrayName.getFormat().ordinal())
                {
                    TypeName newName = new ArrayTypeName(rootName, name);
                    types.put(name, Collections.singletonList(newName));
                    arrayName = newName;
                }
                return arrayName;
            }
            else
            {
                TypeName newName = new ArrayTypeName(rootName, name);
                types.put(name, foundNames = new ArrayList<>(foundNames));
                foundNames.add(newName);
                return newName;
            }
        }
        else
        {
            // add to a list
            int i = 0;
            for (; i < foundNames.size(); i++)
            {
                TypeName arrayName = foundNames.get(i);
                if (!packageName.equals(arrayName.getPackage()))
                {
                    continue;
                }
                if (format.ordinal() < arrayName.getFormat().ordinal())
                {
                    // improved format *by values*: replace items
                    TypeName newName = new ArrayTypeName(rootName, name);
                    foundNames.set(i, newName);
                    arrayName = newName;
                }
                return arrayName;
            }
            TypeName arrayName = new ArrayTypeName(rootName, name);
            foundNames.add(arrayName);
            return arrayName;
        }
    }

    /**
     * Shared by every NameSpace, guarded by its own lock and filled on first use by typeNames.
     * Each key is the first element of the arrays pooled under it. The value lists those arrays
     * with the single-element array first and the rest in non-decreasing length, which the
     * searches in typeNames rely on.
     */
    private static final Map<TypeName, TypeName[][]> typeNameArrayPool = new HashMap<>();

    public TypeName[] typeNames(TypeName[] inputNames)
    {
        // Uses the whole array.
        return typeNames(inputNames, inputNames.length);
    }

    /**
     * Returns an array holding the first inputLength names. A pooled array with the same elements
     * is preferred, so that equal parameter lists share one array. Otherwise the input itself is
     * returned if all of it is used, or the prefix is copied.
     */
    public synchronized TypeName[] typeNames(TypeName[] inputNames, int inputLength)
    {
        synchronized (typeNameArrayPool)
        {
        // The pool is built once, by the first caller; its array types and hybrid names are
        // created in that instance's tables.
        if (typeNameArrayPool.isEmpty())
        {
            // Arrays with the same first element must be adjacent, with the single-element one
            // first, and lengths must not decrease within a group; the assertions below check
            // this. The last entry's first element differs from every entry before it. The group
            // before it is therefore stored when the loop reaches it, while the last entry itself
            // is never stored.
            final TypeName[][] POOLED_ARRAYS
                    = new TypeName[][]
                    {
                        {TypeName.BYTE},
                        {arrayNameGetOrCreate(TypeName.BYTE)},
                        {arrayNameGetOrCreate(TypeName.BYTE), TypeName.INT, TypeName.INT},
                        {TypeName.CHAR},
                        {arrayNameGetOrCreate(TypeName.CHAR)},
                        {arrayNameGetOrCreate(TypeName.CHAR), TypeName.INT, TypeName.INT},
                        {TypeName.SHORT},
                        {TypeName.INT},
                        {TypeName.INT, TypeName.INT},
                        {TypeName.INT, TypeName.JAVA_LANG_STRING},
                        {TypeName.INT, TypeName.INT, TypeName.INT},
                        {arrayNameGetOrCreate(TypeName.INT)},
                        {arrayNameGetOrCreate(TypeName.INT), TypeName.INT, TypeName.INT},
                        {TypeName.LONG},
                        {TypeName.FLOAT},
                        {TypeName.DOUBLE},
                        {TypeName.BOOLEAN},
                        {TypeName.BOOLEAN, TypeName.JAVA_LANG_STRING},
                        {typeNameHybrid("com.bea.xml/SchemaType")},
                        {typeNameHybrid("com.bea.xml/XmlID")},
                        {typeNameHybrid("com.bea.xml/XmlOptions")},
                        {typeNameHybrid("com.bea.xml/XmlString")},
                        {typeNameHybrid("java.io/File")},
                        {typeNameHybrid("java.io/File"), typeNameHybrid("com.bea.xml/XmlOptions")},
                        {typeNameHybrid("java.io/Reader")},
                        {typeNameHybrid("java.io/Reader"), typeNameHybrid("com.bea.xml/XmlOptions")},
                        {typeNameHybrid("java.io/InputStream")},
                        {typeNameHybrid("java.io/InputStream"), typeNameHybrid("com.bea.xml/XmlOptions")},
                        {typeNameHybrid("java.io/Serializable")},
                        {typeNameHybrid("java.lang.annotation/Annotation")},
                        {typeNameHybrid("java.lang/Boolean")},
                        {typeNameHybrid("java.lang/Class")},
                        {TypeName.JAVA_LANG_OBJECT},
                        {TypeName.JAVA_LANG_OBJECT, TypeName.JAVA_LANG_OBJECT},
                        {TypeName.JAVA_LANG_OBJECT, TypeName.JAVA_LANG_OBJECT_ARRAY},
                        {TypeName.JAVA_LANG_STRING_ARRAY},
                        {typeNameHybrid("java.lang/Runnable")},
                        {TypeName.JAVA_LANG_STRING},
                        {TypeName.JAVA_LANG_STRING, TypeName.BOOLEAN},
                        {TypeName.JAVA_LANG_STRING, TypeName.INT},
                        {TypeName.JAVA_LANG_STRING, typeNameHybrid("com.bea.xml/XmlOptions")},
                        {TypeName.JAVA_LANG_STRING, TypeName.JAVA_LANG_OBJECT},
                        {TypeName.JAVA_LANG_STRING, TypeName.JAVA_LANG_STRING},
                        {TypeName.JAVA_LANG_STRING, typeNameHybrid("java.lang/Throwable")},
                        {TypeName.JAVA_LANG_STRING, TypeName.INT, TypeName.INT},
                        {TypeName.JAVA_LANG_STRING, TypeName.JAVA_LANG_STRING, TypeName.JAVA_LANG_STRING},
                        {TypeName.JAVA_LANG_STRING, TypeName.JAVA_LANG_STRING, TypeName.JAVA_LANG_STRING, TypeName.JAVA_LANG_STRING},
                        {TypeName.JAVA_LANG_STRING_ARRAY},
                        {typeNameHybrid("java.lang/Throwable")},
                        {typeNameHybrid("java.net/URL")},
                        {typeNameHybrid("java.net/URL"), typeNameHybrid("com.bea.xml/XmlOptions")},
                        {typeNameHybrid("java.security/PrivilegedAction")},
                        {typeNameHybrid("java.security/PrivilegedExceptionAction")},
                        {typeNameHybrid("java.util/Iterator")},
                        {typeNameHybrid("java.util/Collection")},
                        {typeNameHybrid("java.util/List")},
                        {typeNameHybrid("java.util/Locale")},
                        {typeNameHybrid("java.util/Set")},
                        {typeNameHybrid("java.util/Map")},
                        {typeNameHybrid("javax.el/ValueExpression")},
                        {typeNameHybrid("javax.swing/JComponent")},
                        {typeNameHybrid("javax.xml.namespace/QName")},
                        {typeNameHybrid("javax.xml.stream/XMLStreamReader")},
                        {typeNameHybrid("javax.xml.stream/XMLStreamReader"), typeNameHybrid("com.bea.xml/XmlOptions")},
                        {typeNameHybrid("org.apache.myfaces.trinidad.bean/FacesBean")},
                        {typeNameHybrid("org.w3c.dom/Element")},
                        {typeNameHybrid("org.w3c.dom/Node")},
                        {typeNameHybrid("org.w3c.dom/Node"), typeNameHybrid("com.bea.xml/XmlOptions")},
                        {typeNameHybrid("org.python.core/PyObject")},
                        {typeNameHybrid("weblogic.xml.stream/XMLInputStream")},
                        {typeNameHybrid("weblogic.xml.stream/XMLInputStream"), typeNameHybrid("com.bea.xml/XmlOptions")},
                        {new TypeName(PackageName.DEFAULT_PACKAGE, NameFormat.HYBRID, "")}
                    };

            // first indexes the start of the current group, whose single-element array supplies
            // the key.
            int first = 0;
            TypeName[] firstValue = POOLED_ARRAYS[first];
            TypeName firstKey = firstValue[0];

            TypeName[] nextValue;
            TypeName[] value;
            TypeName nextKey;
            for (int next = 1; next < POOLED_ARRAYS.length; next++)
            {
                assert firstValue.length == 1;
                nextValue = POOLED_ARRAYS[next];
                nextKey = nextValue[0];

                // Keys are compared by identity, so a group ends where a different object starts.
                if (nextKey != firstKey)
                {

                    // Collects the entries from first to next-1. For example, {INT}, {INT, INT},
                    // {INT, String} and {INT, INT, INT} become one group under INT when the
                    // {int[]} entry is reached.
                    TypeName[][] values = new TypeName[next - first][];

                    values[0] = firstValue;
                    int lastLength = firstValue.length;

                    for (int i = 1; i < next - first; i++)
                    {
                        value = POOLED_ARRAYS[first + i];
                        assert value.length >= lastLength;
                        values[i] = value;
                        lastLength = value.length;
                    }

                    typeNameArrayPool.put(firstKey, values);

                    // The entry that ended the group starts the next one.
                    first = next;
                    firstValue = nextValue;
                    firstKey = nextKey;
                }
            }

        }
        }

        switch (inputLength)
        {
            case 0:
                // A zero length always returns the shared empty array.
                return TypeName.EMPTY_ARRAY;
            case 1:
            {
                // The map lookup uses TypeName's equals and hashCode, while the remaining elements
                // below are compared with ==.
                TypeName[][] values = typeNameArrayPool.get(inputNames[0]);
                if (values != null)
                {
                    // I know that the values are length 1 by construction
                    return values[0];
                }
            }
            break;
            case 2:
            {
                TypeName[][] values = typeNameArrayPool.get(inputNames[0]);
                if (values != null)
                {
                    // Two-element arrays directly follow the single one in each group, so the scan
                    // stops at the first longer array.
                    for (int i = 1; i < values.length; i++)
                    {
                        TypeName[] value = values[i];
                        if (value.length != 2)
                        {
                            break;
                        }
                        if (value[1] == inputNames[1])
                        {
                            return value;
                        }
                    }
                }

            }
            break;
            case 3:
            {
                TypeName[][] values = typeNameArrayPool.get(inputNames[0]);
                if (values != null)
                {
                    // Scans from the longest entry backwards, skipping longer arrays and stopping
                    // at the first shorter one, since lengths never decrease within a group.
                    int i = values.length;
                    while (--i > 0)
                    {
                        TypeName[] value = values[i];
                        if (value.length > inputLength)
                        {
                            continue;
                        }
                        if (value.length < inputLength)
                        {
                            break;
                        }
                        if (value[1] == inputNames[1] &&
                                value[2] == inputNames[2])
                        {
                            return value;
                        }
                    }
                }

            }
            break;
            case 4:
            {
                TypeName[][] values = typeNameArrayPool.get(inputNames[0]);
                if (values != null)
                {
                    // Backward scan that stops at the first array shorter than four.
                    int i = values.length;
                    while (--i > 0)
                    {
                        TypeName[] value = values[i];
                        if (value.length < inputLength)
                        {
                            break;
                        }
                        if (value[1] == inputNames[1] &&
                                value[2] == inputNames[2] &&
                                value[3] == inputNames[3])
                        {
                            return value;
                        }
                    }
                }
            }
            break;
        }
        // With no pooled match, the input is returned as is when its full length is used.
        if (inputLength == inputNames.length)
        {
            return inputNames;
        }
        // A shorter prefix, such as the filled part of the parameters buffer, is copied, so the
        // result does not change when the buffer is written again.
        TypeName[] result = new TypeName[inputLength];
        System.arraycopy(inputNames, 0, result, 0, inputLength);
        return result;
    }

    /**
     * Returns the stored instance of equal text, adding this one if there is none. Unlike
     * simpleIdentifier, it neither trims nor validates. It shares the identifiers map, so package,
     * type and member texts all draw on one canonical set. Every call site holds the instance
     * lock.
     */
    private String intern(String name)
    {
        String existing = identifiers.get(name);
        if (existing != null) return existing;
        identifiers.put(name, name);
        return name;
    }

}
