package oracle.javatools.exports.classpath;

import java.util.Iterator;
import java.util.function.ObjIntConsumer;

import oracle.javatools.exports.CompatibilityAccess;
import oracle.javatools.exports.common.StringSegment;
import oracle.javatools.exports.common.StringSegmentIterator;
import oracle.javatools.exports.message.Log;
import oracle.javatools.exports.name.ElementKind;
import oracle.javatools.exports.name.ElementName;

/**
 * An element of a class path. An element's kind is the kind of its name, and elements
 * are equal, hashed and ordered by their names.
 */
public abstract class Element implements  Comparable<Element> {

    // ---------------------------------------------------------------------------------------------
    // 1. Fields
    // ---------------------------------------------------------------------------------------------

    /** The flags for an element. */
    private char flags;

    /** The access comment, if any. */
    private final String accessComment;


    // ---------------------------------------------------------------------------------------------
    // 2. Flags
    // ---------------------------------------------------------------------------------------------

    static final Type[] EMPTY_TYPES = new Type[0];
    static final Member<?>[] EMPTY_MEMBERS = new Member[0];

    /**
     * Bit layout of flags: bits 0-4 are single flags, bits 5-6 hold the access and bits 7-8 a
     * second two-bit field. Above those are single flags up to 0x0800, and the four HAS_*_MEMBERS
     * bits fill the top nibble.
     */
    static final char EXPORTABLE = (char) 0x0001;
    static final char FINAL           = (char)   0x0002;
    static final char ABSTRACT        = (char)   0x0004;
    static final char STATIC          = (char)   0x0008;
    static final char DEPRECATED      = (char)   0x0010;

    /**
     * ACCESS is a shift, not a flag: the access occupies bits 5-6, selected by ACCESS_MASK <<
     * ACCESS (0x0060).
     */
    static final char ACCESS          = (char)      5;
    static final char ACCESS_MASK     = (char)   0x0003;

    /**
     * Shift for the type's extension access in bits 7-8 (0x0180).
     */
    static final char EXTENSION       = (char)      7;
    static final char EXTENSION_MASK  = (char)   0x0003;

    static final char JDK             = (char)   0x0200;
    static final char REFERENCE       = (char)   0x0400;
    static final char UNRESOLVED      = (char)   0x0800;
    /**
     * INTERFACE has the same value as UNRESOLVED. decodeFlags sets this bit together with
     * REFERENCE for a resolved interface, and without REFERENCE for an unresolved type.
     */
    static final char INTERFACE       = (char)   0x0800;

    /**
     * Members reuse the type-only bits: ESCALATION shares bits 7-8 with EXTENSION, ESCALATED
     * shares 0x0200 with JDK, and SUPPRESSED shares 0x0400 with REFERENCE. A bit's meaning
     * therefore depends on getKind().
     */
    static final char ESCALATION      = (char)      7;
    static final char ESCALATION_MASK = (char)   0x0003;
    static final char ESCALATED       = (char)   0x0200;
    static final char SUPPRESSED      = (char)   0x0400;

    /**
     * These summary bits are never written by encodeFlags, and the char constructor drops them.
     */
    static final char HAS_EXPORTED_MEMBERS   = (char) 0x1000;
    static final char HAS_RESTRICTED_MEMBERS = (char) 0x2000;
    static final char HAS_CONCEALED_MEMBERS  = (char) 0x4000;
    static final char HAS_ESCALATED_MEMBERS  = (char) 0x8000;

    /**
     * Keeps bits 0-11 and clears the four HAS_*_MEMBERS bits (0xF000).
     */
    static final char TRANSIENT_MASK  = (char)   0x0FFF;

    static final int FLAG_FORMAT = 2;

    /** The placeholder encoded when an element has no flags. */
    static final String NO_FLAGS = "none";


    /**
     * Call the specified function with each encoded flag of this element, where the
     * second argument is the flag's position in the encoding. If no flag is encoded,
     * the function is called once with {@link #NO_FLAGS} at position 0.
     */
    public void encodeFlags(ObjIntConsumer<String> builder) {
        // count is both the number of words written so far and the position of the next word, so
        // positions run 0, 1, 2 without gaps.
        int count = 0;

        // For each kind, words must be written in the exact order decodeFlags reads them. It
        // ignores a word that appears out of sequence, along with everything after it.
        switch (getKind()) {
            case PACKAGE: {
                final Package pkg = (Package) this;

                if (pkg.isDeprecated())
                    builder.accept("deprecated", count++);

                final CompatibilityAccess access = pkg.getCompatibilityAccess(ACCESS);
                if (access != null)
                    builder.accept(access.toLowerCase(), count++);
                break;
            }
            case TYPE: {
                final Type type = (Type) this;

                // decodeFlags recognizes "confined" only as the first word of a type. A confined
                // type therefore never encodes as NO_FLAGS.
                if (! type.isExportable())
                    builder.accept("confined", count++);

                // When "unresolved" is absent, decodeFlags sets REFERENCE instead.
                if (type.isUnresolved())
                    builder.accept("unresolved", count++);

                if (type.isStatic())
                    builder.accept("static", count++);

                if (type.isAbstract())
                    builder.accept("abstract", count++);

                if (type.isFinal())
                    builder.accept("final", count++);

                if (type.isDeprecated())
                    builder.accept("deprecated", count++);

                // For a type that is not exportable this returns null, so no access or extension
                // words are written.
                final CompatibilityAccess access = type.getCompatibilityAccess(ACCESS);
                if (access != null) {
                    builder.accept(access.toLowerCase(), count++);

                    // The extension is written only when it is set and differs from the access.
                    // decodeFlags takes the access itself as the extension when no further word
                    // follows.
                    final CompatibilityAccess extension = getCompatibilityAccess(EXTENSION);
                    if (extension != null && extension != access)
                        builder.accept(extension.toLowerCase(), count++);
                }
                break;
            }
            case CONSTRUCTOR: {
                final Constructor constructor = (Constructor) this;

                if (constructor.isDeprecated())
                    builder.accept("deprecated", count++);

                final CompatibilityAccess access = constructor.getCompatibilityAccess(ACCESS);
                if (access != null) {
                    builder.accept(access.toLowerCase(), count++);

                    // Escalation words only ever follow an access word, because decodeFlags looks
                    // for them only there. "escalated" and "suppressed" need a non-NONE
                    // escalation.
                    final Member.Escalation escalation = constructor.getEscalation();

                    if (escalation != Member.Escalation.NONE) {
                        builder.accept(escalation.toLowerCase(), count++);

                        if (constructor.isEscalated())
                            builder.accept("escalated", count++);

                        if (constructor.isSuppressed())
                            builder.accept("suppressed", count++);
                    }
                }
                break;
            }
            case METHOD: {
                final Method method = (Method) this;

                if (method.isStatic())
                    builder.accept("static", count++);

                if (method.isAbstract())
                    builder.accept("abstract", count++);

                if (method.isFinal())
                    builder.accept("final", count++);

                if (method.isDeprecated())
                    builder.accept("deprecated", count++);

                final CompatibilityAccess access = method.getCompatibilityAccess(ACCESS);
                if (access != null) {
                    builder.accept(access.toLowerCase(), count++);

                    final Member.Escalation escalation = method.getEscalation();

                    if (escalation != Member.Escalation.NONE) {
                        builder.accept(escalation.toLowerCase(), count++);

                        if (method.isEscalated())
                            builder.accept("escalated", count++);

                        if (method.isSuppressed())
                            builder.accept("suppressed", count++);
                    }
                }
                break;
            }
            case FIELD: {
                final Field field = (Field) this;

                if (field.isStatic())
                    builder.accept("static", count++);

                if (field.isFinal())
                    builder.accept("final", count++);

                if (field.isDeprecated())
                    builder.accept("deprecated", count++);

                final CompatibilityAccess access = field.getCompatibilityAccess(ACCESS);
                if (access != null) {
                    builder.accept(access.toLowerCase(), count++);

                    final Member.Escalation escalation = field.getEscalation();

                    if (escalation != Member.Escalation.NONE) {
                        builder.accept(escalation.toLowerCase(), count++);

                        if (field.isEscalated())
                            builder.accept("escalated", count++);

                        if (field.isSuppressed())
                            builder.accept("suppressed", count++);
                    }
                }
                break;
            }
        }

        // decodeFlags maps NO_FLAGS back to EXPORTABLE alone.
        if (count == 0)
            builder.accept(NO_FLAGS, 0);
    }

    /** Decode the flags. */
    static char decodeFlags(ElementKind kind, TypeKind typeKind, String flags, int start, int end, int version) {
        // Decodes the comma-separated words that encodeFlags wrote between positions start and end of
        // flags. Each kind expects its words in a fixed order and skips a word it does not find at
        // its place. The first word that matches nothing stops further recognition for that kind.
        // An empty region or NO_FLAGS yields EXPORTABLE only.
        char value;

        switch (kind) {
            case PACKAGE: {
                value = EXPORTABLE;

                if (start == end)
                    return value;

                // next() is called without hasNext(), so parsing depends on the iterator still
                // returning a segment after the last one.
                final Iterator<StringSegment> segments = new StringSegmentIterator(flags, start, end, ',',
                        StringSegmentIterator.Option.TRIM, StringSegmentIterator.Option.SENTINEL);

                StringSegment flag = segments.next();
                if (flag.matches(NO_FLAGS))
                    return value;

                if (flag.matches("deprecated")) {
                    value |= DEPRECATED;
                    flag = segments.next();
                }

                CompatibilityAccess access = null;

                if (flag.matches("exported")) {
                    access = CompatibilityAccess.EXPORTED;
                } else if (flag.matches("restricted")) {
                    access = CompatibilityAccess.RESTRICTED;
                } else if (flag.matches("concealed")) {
                    access = CompatibilityAccess.CONCEALED;
                }
                // The stored value is ordinal + 1 so that 0 can mean no access.
                // getCompatibilityAccess relies on EXPORTED, RESTRICTED and CONCEALED being
                // declared in that order. For example, CONCEALED stores 3 << 5 = 0x0060.
                if (access != null)
                    value |= ((access.ordinal() + 1) << ACCESS);
                break;
            }
            case TYPE: {
                value = EXPORTABLE;

                if (start == end)
                    return value;

                final Iterator<StringSegment> segments = new StringSegmentIterator(flags, start, end, ',',
                        StringSegmentIterator.Option.TRIM, StringSegmentIterator.Option.SENTINEL);

                StringSegment flag = segments.next();
                if (flag.matches(NO_FLAGS))
                    return value;

                // Clears EXPORTABLE. Later words are still decoded, but getCompatibilityAccess
                // hides the access of a non-exportable element.
                if (flag.matches("confined")) {
                    value = 0;
                    flag = segments.next();
                }

                if (flag.matches("unresolved")) {
                    value |= UNRESOLVED;
                    flag = segments.next();
                } else {
                    // A type is resolved unless it says "unresolved". Its interface mark uses the
                    // same bit as UNRESOLVED, which is why typeKind must be non-null here.
                    value |= REFERENCE;

                    if (typeKind.isInterface())
                        value |= UNRESOLVED;
                }

                if (flag.matches("static")) {
                    value |= STATIC;
                    flag = segments.next();
                }

                if (flag.matches("abstract")) {
                    value |= ABSTRACT;
                    flag = segments.next();
                }

                if (flag.matches("final")) {
                    value |= FINAL;
                    flag = segments.next();
                }

                if (flag.matches("deprecated")) {
                    value |= DEPRECATED;
                    flag = segments.next();
                }

                CompatibilityAccess access = null;

                if (flag.matches("exported")) {
                    access = CompatibilityAccess.EXPORTED;
                } else if (flag.matches("restricted")) {
                    access = CompatibilityAccess.RESTRICTED;
                } else if (flag.matches("concealed")) {
                    access = CompatibilityAccess.CONCEALED;
                }
                if (access != null) {
                    value |= ((access.ordinal() + 1) << ACCESS);

                    // The word after the access is optional and names the extension. Without one,
                    // the extension equals the access.
                    flag = segments.next();
                    CompatibilityAccess extension = access;

                    // The extension only ever moves toward concealed. A word naming a more
                    // exported access is not taken, and CONCEALED accepts no extension at all.
                    switch (access) {
                        case EXPORTED:
                            if (flag.matches("restricted")) {
                                extension = CompatibilityAccess.RESTRICTED;
                            } else if (flag.matches("concealed")) {
                                extension = CompatibilityAccess.CONCEALED;
                            }
                            break;
                        case RESTRICTED:
                            if (flag.matches("concealed")) {
                                extension = CompatibilityAccess.CONCEALED;
                            }
                            break;
                    }
                    // Worked example for "static,final,restricted,concealed" on a non-interface
                    // type. It gives 0x0001 | 0x0400 | 0x0008 | 0x0002 | (1 + 1) << 5 | (2 + 1) <<
                    // 7 = 0x05CB.
                    value |= ((extension.ordinal() + 1) << EXTENSION);
                }
                break;
            }

            // This case has no braces, so segments, flag and access stay in scope for the METHOD
            // and FIELD cases, which assign them without declaring them. Adding braces here would
            // require declaring them again below.
            case CONSTRUCTOR:
                value = EXPORTABLE;

                if (start == end)
                    return value;

                Iterator<StringSegment> segments = new StringSegmentIterator(flags, start, end, ',',
                        StringSegmentIterator.Option.TRIM, StringSegmentIterator.Option.SENTINEL);

                StringSegment flag = segments.next();
                if (flag.matches(NO_FLAGS))
                    return value;

                if (flag.matches("deprecated")) {
                    value |= DEPRECATED;
                    flag = segments.next();
                }

                CompatibilityAccess access = null;

                if (flag.matches("exported")) {
                    access = CompatibilityAccess.EXPORTED;
                } else if (flag.matches("restricted")) {
                    access = CompatibilityAccess.RESTRICTED;
                } else if (flag.matches("concealed")) {
                    access = CompatibilityAccess.CONCEALED;
                }
                if (access != null) {
                    // ACCESS is 5, the same shift the PACKAGE and TYPE cases write as a literal.
                    value |= ((access.ordinal() + 1) << ACCESS);

                    flag = segments.next();
                    Member.Escalation escalation = null;

                    if (flag.matches("private")) {
                        escalation = Member.Escalation.PRIVATE;
                    } else if (flag.matches("default")) {
                        escalation = Member.Escalation.DEFAULT;
                    } else if (flag.matches("public")) {
                        escalation = Member.Escalation.PUBLIC;
                    }

                    if (escalation != null) {
                        // Unlike the access, the escalation is stored as its plain ordinal without
                        // a +1 offset. The two-bit field holds ordinals 0-3 only.
                        value |= (escalation.ordinal() << ESCALATION);

                        flag = segments.next();
                        // "escalated" must precede "suppressed", matching encodeFlags.
                        if (flag.matches("escalated")) {
                            value |= ESCALATED;
                            flag = segments.next();
                        }
                        if (flag.matches("suppressed"))
                            value |= SUPPRESSED;
                    }
                }
                break;

            case METHOD: {
                value = EXPORTABLE;

                if (start == end)
                    return value;

                segments = new StringSegmentIterator(flags, start, end, ',',
                        StringSegmentIterator.Option.TRIM, StringSegmentIterator.Option.SENTINEL);

                flag = segments.next();
                if (flag.matches(NO_FLAGS))
                    return value;

                if (flag.matches("static")) {
                    value |= STATIC;
                    flag = segments.next();
                }

                if (flag.matches("abstract")) {
                    value |= ABSTRACT;
                    flag = segments.next();
                }

                if (flag.matches("final")) {
                    value |= FINAL;
                    flag = segments.next();
                }

                if (flag.matches("deprecated")) {
                    value |= DEPRECATED;
                    flag = segments.next();
                }

                access = null;

                if (flag.matches("exported")) {
                    access = CompatibilityAccess.EXPORTED;
                } else if (flag.matches("restricted")) {
                    access = CompatibilityAccess.RESTRICTED;
                } else if (flag.matches("concealed")) {
                    access = CompatibilityAccess.CONCEALED;
                }
                if (access != null) {
                    // Example: "static,exported" decodes to 0x0001 | 0x0008 | (0 + 1) << 5 =
                    // 0x0029.
                    value |= ((access.ordinal() + 1) << ACCESS);

                    flag = segments.next();
                    Member.Escalation escalation = null;

                    if (flag.matches("private")) {
                        escalation = Member.Escalation.PRIVATE;
                    } else if (flag.matches("default")) {
                        escalation = Member.Escalation.DEFAULT;
                    } else if (flag.matches("public")) {
                        escalation = Member.Escalation.PUBLIC;
                    }

                    if (escalation != null) {
                        value |= (escalation.ordinal() << ESCALATION);

                        flag = segments.next();
                        if (flag.matches("escalated")) {
                            value |= ESCALATED;
                            flag = segments.next();
                        }
                        if (flag.matches("suppressed"))
                            value |= SUPPRESSED;
                    }
                }
                break;
            }

            case FIELD: {
                value = EXPORTABLE;

                if (start == end)
                    return value;

                segments = new StringSegmentIterator(flags, start, end, ',',
                        StringSegmentIterator.Option.TRIM, StringSegmentIterator.Option.SENTINEL);

                flag = segments.next();
                if (flag.matches(NO_FLAGS))
                    return value;

                if (flag.matches("static")) {
                    value |= STATIC;
                    flag = segments.next();
                }

                if (flag.matches("final")) {
                    value |= FINAL;
                    flag = segments.next();
                }

                if (flag.matches("deprecated")) {
                    value |= DEPRECATED;
                    flag = segments.next();
                }

                access = null;

                if (flag.matches("exported")) {
                    access = CompatibilityAccess.EXPORTED;
                } else if (flag.matches("restricted")) {
                    access = CompatibilityAccess.RESTRICTED;
                } else if (flag.matches("concealed")) {
                    access = CompatibilityAccess.CONCEALED;
                }
                if (access != null) {
                    value |= ((access.ordinal() + 1) << ACCESS);

                    flag = segments.next();
                    Member.Escalation escalation = null;

                    if (flag.matches("private")) {
                        escalation = Member.Escalation.PRIVATE;
                    } else if (flag.matches("default")) {
                        escalation = Member.Escalation.DEFAULT;
                    } else if (flag.matches("public")) {
                        escalation = Member.Escalation.PUBLIC;
                    }

                    if (escalation != null) {
                        value |= (escalation.ordinal() << ESCALATION);

                        flag = segments.next();
                        if (flag.matches("escalated")) {
                            value |= ESCALATED;
                            flag = segments.next();
                        }
                        if (flag.matches("suppressed"))
                            value |= SUPPRESSED;
                    }
                }
                break;
            }

            // Only the five kinds above can be decoded. Any other kind throws.
            default:
                throw new IllegalStateException("unexpected label " + kind);
        }

        return value;
    }

    /**
     * Text for toString only. It adds words decodeFlags does not read ("jdk", "unexportable",
     * "has-*") and separates them with commas, so its output cannot be decoded.
     */
    final String flags() {
        // Zero flags means not even EXPORTABLE is set.
        if (this.flags == 0)
            return "confined";

        final StringBuilder builder = new StringBuilder();
        if (! is(EXPORTABLE))
            builder.append("confined,");

        switch (getKind()) {
            case PACKAGE:
                final Package pkg = (Package) this;
                if (pkg.isDeprecated())
                    builder.append("deprecated,");

                final CompatibilityAccess access = pkg.getCompatibilityAccess(ACCESS);
                if (access != null)
                    builder.append(access).append(',');

                if (is(HAS_EXPORTED_MEMBERS))
                    builder.append("has-exported,");

                if (is(HAS_RESTRICTED_MEMBERS))
                    builder.append("has-restricted,");

                if (is(HAS_CONCEALED_MEMBERS))
                    builder.append("has-concealed,");

                if (is(HAS_ESCALATED_MEMBERS))
                    builder.append("has-escalated,");
                break;

            case TYPE:
                final Type type = (Type) this;
                // A non-exportable type gets both "confined," from above and "unexportable," here.
                if (! is(EXPORTABLE))
                    builder.append("unexportable,");

                if (type.isUnresolved())
                    builder.append("unresolved,");

                if (is(STATIC))
                    builder.append("static,");

                if (is(ABSTRACT))
                    builder.append("abstract,");

                if (is(FINAL))
                    builder.append("final,");

                if (is(DEPRECATED))
                    builder.append("deprecated,");

                if (is(JDK))
                    builder.append("jdk,");

                final CompatibilityAccess primaryAccess = getCompatibilityAccess(ACCESS);
                // Null for a non-exportable type, so the break also skips the "has-*" words.
                if (primaryAccess == null)
                    break;

                builder.append(primaryAccess).append(',');
                final CompatibilityAccess secondaryAccess = getCompatibilityAccess(EXTENSION);
                if (secondaryAccess != primaryAccess)
                    builder.append(secondaryAccess).append(',');

                if (is(HAS_EXPORTED_MEMBERS))
                    builder.append("has-exported,");

                if (is(HAS_RESTRICTED_MEMBERS))
                    builder.append("has-restricted,");

                if (is(HAS_CONCEALED_MEMBERS))
                    builder.append("has-concealed,");

                if (is(HAS_ESCALATED_MEMBERS))
                    builder.append("has-escalated,");
                break;

            case CONSTRUCTOR:
                final Constructor constructor = (Constructor) this;
                if (constructor.isDeprecated())
                    builder.append("deprecated,");

                final CompatibilityAccess modifier = constructor.getCompatibilityAccess(ACCESS);
                if (modifier == null)
                    break;

                builder.append(modifier).append(',');

                final Member.Escalation escalation = constructor.getEscalation();
                if (escalation != Member.Escalation.NONE)
                    builder.append(escalation.toLowerCase()).append(',');

                // Unlike encodeFlags, "escalated" and "suppressed" are shown even when the
                // escalation is NONE.
                if (constructor.isEscalated())
                    builder.append("escalated,");

                if (constructor.isSuppressed())
                    builder.append("suppressed,");
                break;

            case METHOD:
                final Method method = (Method) this;
                if (method.isStatic())
                    builder.append("static,");

                if (method.isAbstract())
                    builder.append("abstract,");

                if (method.isFinal())
                    builder.append("final,");

                if (method.isDeprecated())
                    builder.append("deprecated,");

                final CompatibilityAccess access1 = method.getCompatibilityAccess(ACCESS);
                if (access1 == null)
                    break;

                builder.append(access1).append(',');

                final Member.Escalation escalation1 = method.getEscalation();
                if (escalation1 != Member.Escalation.NONE)
                    builder.append(escalation1.toLowerCase()).append(',');

                if (method.isEscalated())
                    builder.append("escalated,");

                if (method.isSuppressed())
                    builder.append("suppressed,");
                break;

            case FIELD:
                final Field field = (Field) this;
                if (field.isStatic())
                    builder.append("static,");

                if (field.isFinal())
                    builder.append("final,");

                if (field.isDeprecated())
                    builder.append("deprecated,");

                final CompatibilityAccess access2 = field.getCompatibilityAccess(ACCESS);
                if (access2 == null)
                    break;

                builder.append(access2).append(',');

                final Member.Escalation escalation2 = field.getEscalation();
                if (escalation2 != Member.Escalation.NONE)
                    builder.append(escalation2.toLowerCase()).append(',');

                if (field.isEscalated())
                    builder.append("escalated,");

                if (field.isSuppressed())
                    builder.append("suppressed,");
                break;
        }

        // Empty only for an exportable element with no other words, which is distinct from the
        // "confined" returned for zero flags.
        if (builder.length() == 0)
            return "";

        // Drops the separator left after the last word.
        if (builder.charAt(builder.length() - 1) == ',')
            builder.setLength(builder.length() - 1);

        return builder.toString();
    }

    /**
     * True only when every bit of flag is set, so a multi-bit argument needs all its bits, and
     * is(0) is always true.
     */
    final boolean is(char flag) {
        return (this.flags & flag) == flag;
    }

    /**
     * Returns value so a call can be used inside a condition.
     */
    final boolean set(char flag, boolean value) {
        if (value)
            this.flags |= flag;
        else
            this.flags &= ~flag;

        return value;
    }

    /**
     * Reads a field of width mask at the given shift. For example, flags 0x0041 with ACCESS and
     * ACCESS_MASK give (0x0041 & 0x0060) >>> 5 = 2.
     */
    final int is(char shift, char mask) {
        return (this.flags & (mask << shift)) >>> shift;
    }

    /**
     * The old field is cleared first so the new value is not ORed into it. value must fit within
     * mask, because it is not masked and wider values spill into the next bits.
     */
    final void set(char shift, char mask, int value) {
        this.flags &= ~(mask << shift);
        this.flags |= (value << shift);
    }

    /**
     * A non-exportable element reports no access, even if access bits are stored.
     */
    CompatibilityAccess getCompatibilityAccess(char shift) {
        if (! is(EXPORTABLE))
            return null;

        final char mask = (char) (ACCESS_MASK << shift);
        switch ((flags & mask) >>> shift) {
            case 0:
                return null;
            case 1:
                return CompatibilityAccess.EXPORTED;
            case 2:
                return CompatibilityAccess.RESTRICTED;
            case 3:
                return CompatibilityAccess.CONCEALED;
            // The masked value is at most 3, so this branch cannot be reached while ACCESS_MASK is
            // 0x0003.
            default:
                throw new IllegalStateException(
                        "unexpected flag value " + (flags & (ACCESS_MASK << shift)) + " at " + (int) shift + " value");
        }
    }

    void setAccess(char shift, CompatibilityAccess access) {
        final char mask = (char) (ACCESS_MASK << shift);
        // Clearing first keeps a previous access from merging with the new one. A null access
        // leaves the field at 0.
        this.flags &= ~mask;
        if (access != null)
            this.flags |= (((access.ordinal() + 1) << shift));
    }



    /**
     * flags starts at zero, so only the bits named here end up set.
     */
    Element(boolean exportable, boolean deprecated, CompatibilityAccess access, String accessComment) {
        set(EXPORTABLE, exportable);
        set(DEPRECATED, deprecated);
        setAccess(ACCESS, access);
        this.accessComment = accessComment;
    }

    Element(char flags) {
        // Only bits 0-11 are kept. The HAS_*_MEMBERS summaries must be set again for the new
        // element.
        flags &= TRANSIENT_MASK;
        this.flags = flags;
        this.accessComment = null;
    }


    // ---------------------------------------------------------------------------------------------
    // 3. Names: Element and Elements
    // ---------------------------------------------------------------------------------------------

    /** Get this element's kind. */
    public ElementKind getKind() {
        return getName().getKind();
    }

    /** Get this element's class path model. */
    public ClassPathModel getModel() {
        // This walks up through getParent(), so an element whose parent is null must override it.
        return getParent().getModel();
    }

    /** Get this element's parent. */
    public abstract Element getParent();

    /** Get this element's package. */
    public abstract Element getPackage();

    /** Get this element's qualified name. */
    public abstract ElementName getName();

    /** Get this element's simple name. */
    public final String getSimpleName() {
        return getName().getSimpleName();
    }

    /** Get this element's source name. */
    public final String getSourceName() {
        return getName().getSourceName();
    }

    /** Get this element's fully qualified source name. */
    public final String getQualifiedSourceName() {
        return getName().getQualifiedSourceName();
    }


    // ---------------------------------------------------------------------------------------------
    // 4. Flags and Properties
    // ---------------------------------------------------------------------------------------------

    /** Determine whether this element is exportable. */
    public boolean isExportable() {
        return is(EXPORTABLE);
    }

    /** Determine whether this element is deprecated. */
    public boolean isDeprecated() {
        return is(DEPRECATED);
    }

    /**
     * Get this element's access as it impacts references to it, which is the most exported
     * of this element's own access and its {@link #getMemberAccess() member access}.
     */
    public CompatibilityAccess getReferenceAccess() {
        // The more exported of the two wins. For example, a concealed element with an exported
        // member is referenced as exported.
        return CompatibilityAccess.mostExported(
                getCompatibilityAccess(ACCESS), getMemberAccess());
    }

    /**
     * Get this element's access to its members. This method returns<ul>
     * <li>{@link CompatibilityAccess#EXPORTED exported} if the element contains something that is exported</li>
     * <li>{@link CompatibilityAccess#RESTRICTED restricted} if the element contains something that is restricted</li>
     * <li>{@link CompatibilityAccess#CONCEALED concealed} if the element contains only concealed stuff</li>
     * <li>{@code null} if the element contains none of these</li>
     * </ul>
     */
    public CompatibilityAccess getMemberAccess() {
        // Checked from most to least exported, so the first match wins. Escalated members do not
        // count here.
        if (containsExported())
        	return CompatibilityAccess.EXPORTED;
        else if (containsRestricted())
        	return CompatibilityAccess.RESTRICTED;
        else if (containsConcealed())
        	return CompatibilityAccess.CONCEALED;
        else
        	return null;
    }

    /**
     * Determine this element contains anything exported. Note that this is not about the
     * visibility of the element itself but about specifically the visibility of things contained
     * by it.
     */
    public abstract boolean containsExported();

    /** Determine this element contains anything restricted. */
    public abstract boolean containsRestricted();

    /** Determine this element contains anything concealed. */
    public abstract boolean containsConcealed();

    /** Determine that this element contains anything not concealed. */
    public boolean containsExportedOrRestricted() {
        return containsExported() || containsRestricted();
    }

    /** Determine that this or any contained element is exported. */
    public boolean hasOrContainsExported() {
        return getReferenceAccess() == CompatibilityAccess.EXPORTED || containsExported();
    }

    /** Determine that this or any contained element is restricted. */
    public boolean hasOrContainsRestricted() {
        return getReferenceAccess() == CompatibilityAccess.RESTRICTED || containsRestricted();
    }

    /** Determine that this or any contained element is concealed. */
    public boolean hasOrContainsConcealed() {
        return getReferenceAccess() == CompatibilityAccess.CONCEALED || containsConcealed();
    }

    /** Determine that this element is exported or at least contains some exported element. */
    public boolean isExported() {
        return CompatibilityAccess.isExported(getReferenceAccess()) || containsExported();
    }

    /** Determine that this element is exported, restricted, or at least contains some accessible element. */
    public boolean isExportedOrRestricted() {
        return CompatibilityAccess.isExportedOrRestricted(getReferenceAccess()) || containsExportedOrRestricted();
    }

    /**
     * Determine that this element is concealed/{@code null} and contains only concealed elements. Use
     * {@link #containsConsistentAccess()} to ensure that this element does not contain both exported and
     * restricted elements.
     */
    public boolean isConcealedOrNull() {
        return CompatibilityAccess.isConcealedOrNull(getReferenceAccess()) && ! containsExportedOrRestricted();
    }

    /**
     * Determine that the contained elements use at most a single kind of access: exported, restricted,
     * concealed, or escalated.
     */
    public boolean containsConsistentAccess() {
        // Each kind present adds one, escalated included. No kind at all also counts as
        // consistent.
        int count = 0;
        if (containsExported()) count++;
        if (containsRestricted()) count++;
        if (containsConcealed()) count++;
        if (containsEscalated()) count++;
        return count <= 1;
    }

    /**
     * Determine that this and the contained elements use at most a single kind of access: exported,
     * restricted, concealed, or escalated.
     */
    public boolean hasOrContainsConsistentAccess() {
        int count = 0;
        if (hasOrContainsExported()) count++;
        if (hasOrContainsRestricted()) count++;
        if (hasOrContainsConcealed()) count++;
        if (hasOrContainsEscalated()) count++;
        return count <= 1;
    }

    /**
     * Get this element's access as it impacts references to it. This method
     * is like {@link #getReferenceAccess()} but returns the passed in access
     * in place of a restricted access.
     */
    public CompatibilityAccess getReferenceAccess(CompatibilityAccess restrictedAs) {
        // restrictedAs replaces only RESTRICTED. A null restrictedAs makes a restricted element
        // report null.
        final CompatibilityAccess r = getReferenceAccess();
        return CompatibilityAccess.isRestricted(r)? restrictedAs : r;
    }

    /**
     * Get this element's access to its members. This method is like
     * {@link #getMemberAccess()} but returns the passed in access
     * in place of a restricted access.
     */
    public CompatibilityAccess getMemberAccess(CompatibilityAccess restrictedAs) {
        final CompatibilityAccess m = getMemberAccess();
        return CompatibilityAccess.isRestricted(m)? restrictedAs : m;
    }

    /**
     * Determine this element contains anything exported, where restricted contents count
     * as exported if the passed in access is exported.
     */
    public boolean containsExported(CompatibilityAccess restrictedAs) {
        // && binds tighter than ||, so restricted contents count only when restrictedAs is
        // exported. restrictedAs must be non-null whenever containsExported() is false.
        return containsExported() || restrictedAs.isExported() && containsRestricted();
    }

    /**
     * Determine this element contains anything restricted, where restricted contents only
     * count if the passed in access is restricted.
     */
    public boolean containsRestricted(CompatibilityAccess restrictedAs) {
        // restrictedAs is dereferenced first, so it must never be null here.
        return restrictedAs.isRestricted() && containsRestricted();
    }

    /**
     * Determine this element contains anything concealed, where restricted contents count
     * as concealed if the passed in access is concealed.
     */
    public boolean containsConcealed(CompatibilityAccess restrictedAs) {
        return containsConcealed() || restrictedAs.isConcealed() && containsRestricted();
    }

    /**
     * Determine whether this element at least contains an exported or restricted member,
     * given context.
     */
    public boolean containsExportedOrRestricted(CompatibilityAccess restrictedAs) {
        return containsExported(restrictedAs) || containsRestricted(restrictedAs);
    }

    /** Determine that this or any contained element is exported, given context. */
    public boolean hasOrContainsExported(CompatibilityAccess restrictedAs) {
        return getReferenceAccess(restrictedAs) == CompatibilityAccess.EXPORTED || containsExported(restrictedAs);
    }

    /** Determine that this or any contained element is restricted, given context. */
    public boolean hasOrContainsRestricted(CompatibilityAccess restrictedAs) {
        return getReferenceAccess(restrictedAs) == CompatibilityAccess.RESTRICTED || containsRestricted(restrictedAs);
    }

    /** Determine that this or any contained element is concealed, given context. */
    public boolean hasOrContainsConcealed(CompatibilityAccess restrictedAs) {
        return getReferenceAccess(restrictedAs) == CompatibilityAccess.CONCEALED || containsConcealed(restrictedAs);
    }

    /** Determine that this element is exported or at least contains some exported element, given context. */
    public boolean isExported(CompatibilityAccess restrictedAs) {
        return CompatibilityAccess.isExported(getReferenceAccess(restrictedAs)) || containsExported(restrictedAs);
    }

    /**
     * Determine that this element is exported, restricted, or at least contains some accessible
     * element, given context.
     */
    public boolean isExportedOrRestricted(CompatibilityAccess restrictedAs) {
        return CompatibilityAccess.isExportedOrRestricted(getReferenceAccess(restrictedAs))
                || containsExportedOrRestricted(restrictedAs);
    }

    /**
     * Determine that this element is concealed and contains only concealed elements,
     * given a context. Use {@link #containsConsistentAccess()} to ensure that this
     * element does not contain both exported and restricted members.
     * */
    public boolean isConcealedOrNull(CompatibilityAccess restrictedAs) {
        return CompatibilityAccess.isConcealedOrNull(getReferenceAccess(restrictedAs))
                && ! containsExportedOrRestricted(restrictedAs);
    }

    /**
     * Determine that the contained elements use at most a single kind of access: exported, restricted,
     * concealed, or escalated, given context.
     */
    public boolean containsConsistentAccess(CompatibilityAccess restrictedAs) {
        int count = 0;
        if (containsExported(restrictedAs)) count++;
        // Same test as containsRestricted(restrictedAs).
        if (restrictedAs.isRestricted() && containsRestricted()) count++;
        if (containsConcealed(restrictedAs)) count++;
        if (containsEscalated()) count++;
        return count <= 1;
    }

    /**
     * Determine that this and the contained elements use at most a single kind of access: exported,
     * restricted, concealed, or escalated, given context.
     */
    public boolean hasOrContainsConsistentAccess(CompatibilityAccess restrictedAs) {
        int count = 0;
        if (hasOrContainsExported(restrictedAs)) count++;
        if (hasOrContainsRestricted(restrictedAs)) count++;
        if (hasOrContainsConcealed(restrictedAs)) count++;
        if (hasOrContainsEscalated()) count++;
        return count <= 1;
    }

    /**
     * Determine whether this element has escalated members.
     *
     * @see #containsConsistentAccess()
     */
    public boolean containsEscalated() {
        // This reads only the stored summary bit, which the char constructor drops.
        return is(HAS_ESCALATED_MEMBERS);
    }

    /** Determine whether this element contains escalated members; same as {@link #containsEscalated()}. */
    public boolean hasOrContainsEscalated() {
        return containsEscalated();
    }

    /** Get the access comment for this element, if any. */
    public String getAccessComment() {
        return accessComment;
    }


    // ---------------------------------------------------------------------------------------------
    // 5. Operations
    // ---------------------------------------------------------------------------------------------

    /**
     * Get the log associated with this element.
     */
    public Log getLog() {
        return getModel().getLog();
    }

    /** Resolve this element. */
    abstract void resolve();


    // ---------------------------------------------------------------------------------------------
    // 6. Equality
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        // Equality, hashing and ordering use the name alone. Flags and the access comment play no
        // part, so elements differing only in those are equal.
        return o instanceof Element && getName().equals(((Element) o).getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    @Override
    public int compareTo(Element o) {
        return getName().compareTo(o.getName());
    }

    @Override
    public String toString() {
        // For example, an element with zero flags prints its lowercase kind and name followed by
        // "<confined>".
        return getKind().toLowerCase() + ' ' + getName() + '<' + flags() + '>';
    }
}
