/*
 * Writes the messages of a log, plus any extra messages, to a text file, filtered by severity and
 * by id patterns and showing only the chosen columns. write first collects the matching messages
 * into an array and optionally sorts them by scope or element text. It then prints each one with
 * an optional scope heading, time, padded id, severity label, formatted text and stack trace. The
 * setters must be called before write to take effect. The trim methods shorten paths and URLs
 * relative to the base directory and are applied to scope values and to message arguments.
 */
package oracle.javatools.exports.message;

import java.io.IOError;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import oracle.ide.net.JarUtil;
import oracle.ide.net.URLKey;
import oracle.javatools.exports.file.PathKey;
import oracle.javatools.exports.file.Paths;
import oracle.javatools.exports.library.ExportLibrary;

public class LogWriter {
    public enum AttributeType {
        SCOPE, TIME, SEVERITY, ID, MESSAGE, EXCEPTION
    }

    /**
     * These static fields alias the enum constants, and write tests the attributes set against
     * them.
     */
    public static AttributeType SCOPE = AttributeType.SCOPE;

    public static AttributeType TIME = AttributeType.TIME;

    public static AttributeType SEVERITY = AttributeType.SEVERITY;

    public static AttributeType ID = AttributeType.ID;

    public static AttributeType MESSAGE = AttributeType.MESSAGE;

    public static AttributeType EXCEPTION = AttributeType.EXCEPTION;

    /**
     * Parses one id pattern of the form +id, -id, +prefix*suffix or -prefix*suffix; the sign
     * decides whether a matching id is included or excluded.
     */
    private static class Matcher {
        private enum Polarity {POSITIVE, NEGATIVE}

        private final Polarity polarity;
        private final String id;
        private final String prefix;
        private final String suffix;
        private final int minimum;

        /**
         * Only the first star splits the pattern, so in +a*b*c the prefix is a and the suffix is
         * b*c, which is compared literally. An empty pattern throws from charAt.
         */
        public Matcher(String pattern) {
            switch (pattern.charAt(0)) {
                case '+':
                    this.polarity = Polarity.POSITIVE;
                    break;
                case '-':
                    this.polarity = Polarity.NEGATIVE;
                    break;
                default:
                    throw new IllegalArgumentException("pattern must begin with \"+\" or \"-\"");
            }
            final int star = pattern.indexOf('*');
            if (star < 0) {
                this.id = pattern.substring(1);
                this.prefix = null;
                this.suffix = null;
                this.minimum = id.length();
            } else {
                this.id = null;
                this.prefix = pattern.substring(1, star);
                this.suffix = pattern.substring(star + 1);
                // The minimum length also stops prefix and suffix from overlapping. For example,
                // +ab*ba has minimum 4, so it rejects aba (length 3) even though aba starts with
                // ab and ends with ba.
                this.minimum = prefix.length() + suffix.length();
            }
        }

        /**
         * Returns this pattern's polarity when id matches, and null when it does not, meaning the
         * pattern has no say.
         */
        public Polarity polarity(String id) {
            if (id.length() < this.minimum) {
                return null;
            }
            if (this.id != null) {
                if (this.id.equals(id)) {
                    return this.polarity;
                }
            } else {
                if (id.startsWith(prefix) && id.endsWith(suffix)) {
                    return this.polarity;
                }
            }
            return null;
        }

        /**
         * The last matching pattern wins, and an id is kept unless that winner is negative; with
         * no patterns, or none matching, the id is kept. For [-*, +error.*], the id error.x is
         * kept and warn.y is dropped.
         */
        public static boolean matches(String id, List<Matcher> matchers) {
            Polarity result = null;
            for (Matcher matcher : matchers) {
                Polarity polarity = matcher.polarity(id);
                if (polarity != null) {
                    result = polarity;
                }
            }
            return result != Polarity.NEGATIVE;
        }

    }

    private Path baseDirectory;
    /**
     * The empty pattern list keeps every id, and severities and attributes default to all values,
     * so a fresh writer prints everything.
     */
    private List<Matcher> ids = Collections.emptyList();
    private EnumSet<Severity> severities = EnumSet.allOf(Severity.class);
    private EnumSet<AttributeType> attributes = EnumSet.allOf(AttributeType.class);


    public LogWriter(Path baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    /**
     * The set is stored as passed, so later changes the caller makes to it affect filtering.
     */
    public void setSeverities(EnumSet<Severity> severities) {
        this.severities = severities;
    }

    /**
     * Replaces any earlier patterns; each string must start with + or -, or the Matcher
     * constructor throws.
     */
    public void setIds(Collection<String> ids) {
        this.ids = new ArrayList<>(ids.size());
        for (String pattern : ids) {
            this.ids.add(new Matcher(pattern));
        }
    }

    public void setIds(String... ids) {
        setIds(Arrays.asList(ids));
    }

    public void setAttributes(EnumSet<AttributeType> attributes) {
        this.attributes = attributes;
    }

    /**
     * EnumSet.copyOf throws IllegalArgumentException for an empty list, so at least one attribute
     * must be given; use the EnumSet overload to clear all attributes.
     */
    public void setAttributes(AttributeType... attributes) {
        this.attributes = EnumSet.copyOf(Arrays.asList(attributes));
    }

    /**
     * The array is sized for the worst case, and count tracks how many messages passed both
     * filters. Extra messages come before log messages. idLength records the longest kept id,
     * which is used to align the columns.
     */
    public void write(Log log, Path outputPath, Message... extraMessages) {
        Message[] messages;
        int count;
        int idLength;

        messages = new Message[extraMessages.length + log.getMessages().size()];
        count = 0;
        idLength = 0;
        for (Message message : extraMessages) {
            if (severities.contains(message.getSeverity()) && Matcher.matches(message.getId(), ids)) {
                messages[count++] = message;
                if (message.getId().length() > idLength) {
                    idLength = message.getId().length();
                }
            }
        }
        for (Message message : log.getMessages()) {
            if (!severities.contains(message.getSeverity()) || !Matcher.matches(message.getId(), ids)) {
                continue;
            }
            messages[count++] = message;
            if (message.getId().length() > idLength) {
                idLength = message.getId().length();
            }
        }
        // Arrays.sort is stable for objects, so messages with equal scope text keep their
        // collected order. The scope tag is preferred over the element tag, and messages with
        // neither sort first under the empty string.
        if (this.attributes.contains(SCOPE)) {
            Arrays.sort(messages, 0, count, new Comparator<Message>() {
                @Override
                public int compare(Message m1, Message m2) {
                    Tag s1;
                    Tag s2;
                    String t1;
                    String t2;

                    s1 = m1.getTag(Message.SCOPE_TAG);
                    if (s1 == null) {
                        s1 = m1.getTag(Message.ELEMENT_TAG);
                    }
                    s2 = m2.getTag(Message.SCOPE_TAG);
                    if (s2 == null) {
                        s2 = m2.getTag(Message.ELEMENT_TAG);
                    }
                    t1 = s1 == null || s1.getValue() == null ? "" : trim(s1.getValue()).toString();
                    t2 = s2 == null || s2.getValue() == null ? "" : trim(s2.getValue()).toString();
                    return t1.compareTo(t2);
                }
            });
        }
        char[] idFill = new char[idLength];
        Arrays.fill(idFill, ' ');
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(outputPath))) {
            String lastScope = "";
            // The buffer is reused for every message's format arguments, so a message may carry at
            // most 32 arguments. highwater counts the leading slots that may hold values from the
            // previous message; starting it at 32 makes the first message fill every unused slot
            // with ?.
            Object[] buffer = new Object[32];
            int highwater = buffer.length;
            for (int m = 0; m < count; ++m) {
                Message message = messages[m];
                if (this.attributes.contains(SCOPE)) {
                    Tag scopeTag = message.getTag(Message.SCOPE_TAG);
                    if (scopeTag == null) {
                        scopeTag = message.getTag(Message.ELEMENT_TAG);
                    }
                    String scope = scopeTag == null || scopeTag.getValue() == null ? "" : trim(scopeTag.getValue()).toString();
                    // A heading is printed only when the scope text changes, which after sorting
                    // gives one heading per scope. Leading messages with an empty scope print no
                    // heading, because lastScope starts empty.
                    if (!lastScope.equals(scope)) {
                        lastScope = scope;
                        writer.println();
                        writer.print("-- ");
                        writer.println(scope);
                    }
                }
                if (this.attributes.contains(TIME)) {
                    writeTime(message.getTime(), writer);
                    writer.write(": ");
                }
                if (this.attributes.contains(ID)) {
                    String id = message.getId();
                    writer.write(id);
                    writer.write(':');
                    // Pads the id so the following text starts in one column. With idLength 10 and
                    // id abc, 8 spaces are written, which leaves at least one space after even the
                    // longest id.
                    writer.write(idFill, 0, idLength - id.length() + 1);
                }
                if (this.attributes.contains(SEVERITY)) {
                    // Each label, colon included, is padded to nine characters so the message text
                    // lines up.
                    switch (message.getSeverity()) {
                        case ERROR -> writer.write("error:   ");
                        case WARNING -> writer.write("warning: ");
                        case NOTE -> writer.write("note:    ");
                        case TRACE -> writer.write("trace:   ");
                    }
                }
                if (this.attributes.contains(MESSAGE)) {
                    Object[] arguments = message.getArguments();
                    int length = arguments.length;
                    for (int i = 0; i < length; ++i) {
                        buffer[i] = trim(arguments[i]);
                    }
                    // Slots from length up to the previous highwater are reset to ?, so a format
                    // asking for more arguments than given prints ? instead of a stale value. For
                    // example, after a message with 3 arguments, a message with 1 resets slots 1
                    // and 2; slots beyond highwater already hold ?.
                    for (int i = length; i < highwater; ++i) {
                        buffer[i] = "?";
                    }
                    highwater = length;
                    String text;
                    // If the format does not fit its arguments, the fallback prints the raw
                    // format, the untrimmed arguments in parentheses and the exception text, so
                    // one bad format does not stop the rest of the file.
                    try {
                        text = String.format(message.getFormat(), buffer);
                    } catch (Exception e) {
                        StringBuilder builder;
                        builder = new StringBuilder(message.getFormat());
                        builder.append(" (");
                        for (int i = 0; i < arguments.length; ++i) {
                            if (i > 0) {
                                builder.append(", ");
                            }
                            builder.append(arguments[i]);
                        }
                        builder.append(") ");
                        builder.append(e.getMessage());
                        text = builder.toString();
                    }
                    // Leading blank lines are skipped, and the first non-blank line is printed
                    // trimmed on the message line. The remaining lines are indented with a tab so
                    // they read as continuations.
                    String lines[] = text.split("\n");
                    int i;
                    for (i = 0; i < lines.length && lines[i].trim().isEmpty(); ++i) {
                    }
                    // a message consisting only of blank lines prints as an empty line
                    writer.println(i < lines.length ? lines[i++].trim() : "");
                    for (; i < lines.length; ++i) {
                        writer.print("\t");
                        writer.println(lines[i]);
                    }
                } else {
                    writer.println();
                }
                if (this.attributes.contains(EXCEPTION)) {
                    // getValue searches tags from the end, so the exception tag added last is the
                    // one printed.
                    Throwable exception = message.getValue(Message.EXCEPTION_TAG, Throwable.class);
                    if (exception != null) {
                        exception.printStackTrace(writer);
                    }
                }
            }
        } catch (IOException e) {
            // PrintWriter swallows write errors, so only a failure to open the output file reaches
            // this handler, which rethrows it unchecked as IOError.
            throw new IOError(e);
        }
    }

    /**
     * Prints the microseconds since TIME_ZERO_NANO as seconds, with a dot before the milliseconds
     * and a comma before the microseconds, right-aligned in 11 characters. Positions not reached
     * keep their template values, so 42 microseconds prints as "  0.000,042" and 1234567 as "
     * 1.234,567".
     */
    private static void writeTime(long time, PrintWriter writer) {
        char[] timeBuffer = {' ', ' ', '0', '.', '0', '0', '0', ',', '0', '0', '0'};
        time = (time - Message.TIME_ZERO_NANO) / 1000;
        timeBuffer[10] = (char) ('0' + time % 10);
        time = time / 10;
        if (time > 0) {
            timeBuffer[9] = (char) ('0' + time % 10);
            time = time / 10;
            if (time > 0) {
                timeBuffer[8] = (char) ('0' + time % 10);
                time = time / 10;
                if (time > 0) {
                    timeBuffer[7] = ',';
                    timeBuffer[6] = (char) ('0' + time % 10);
                    time = time / 10;
                    if (time > 0) {
                        timeBuffer[5] = (char) ('0' + time % 10);
                        time = time / 10;
                        if (time > 0) {
                            timeBuffer[4] = (char) ('0' + time % 10);
                            time = time / 10;
                            if (time > 0) {
                                timeBuffer[3] = '.';
                                timeBuffer[2] = (char) ('0' + time % 10);
                                time = time / 10;
                                if (time > 0) {
                                    timeBuffer[1] = (char) ('0' + time % 10);
                                    time = time / 10;
                                    // Only three second digits fit, so any higher digits of a time
                                    // of 1000 seconds or more are dropped.
                                    if (time > 0) {
                                        timeBuffer[0] = (char) ('0' + time % 10);
                                        time = time / 10;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        writer.write(timeBuffer);
    }

    /**
     * Returns the path relative to baseDirectory when it lies inside it, and otherwise the full
     * path; a null or empty base directory turns relativizing off.
     */
    public String trim(Path path) {
        if (this.baseDirectory == null || this.baseDirectory.getNameCount() == 0) {
            return Paths.toString(path);
        }
        // For a jar-scheme path, the file system's string form is taken as the archive path and
        // relativized if it lies under the base directory. Then !entry is appended when the path
        // has any names.
        if (Paths.isJarScheme(path)) {
            String baseString;
            Path basePath;

            baseString = path.getFileSystem().toString();
            basePath = Paths.get(baseString);
            if (basePath.startsWith(baseDirectory)) {
                baseString = baseDirectory.relativize(basePath).toString();
            }
            if (path.getNameCount() > 0) {
                baseString += "!" + path.toString();
            }
            return baseString;
        }
        if (path.startsWith(baseDirectory)) {
            String trim;

            trim = baseDirectory.relativize(path).toString();
            // Relativizing the base directory against itself gives an empty string, so the full
            // path is returned in that case.
            if (!trim.isEmpty()) {
                return trim;
            }
        }
        return path.toString();
    }

    /**
     * A jar URL is split into its archive, trimmed as a path, and its entry, and the two are
     * joined with !/; an empty entry yields just the archive.
     */
    public String trim(URL url) {
        if (JarUtil.isJarURL(url)) {
            String base;
            String entry;

            base = trim(Paths.getAsDefaultPath(JarUtil.getJarFileURL(url)));
            entry = JarUtil.getJarEntry(url);
            return entry.isEmpty() ? base : base + "!/" + entry;
        }
        return trim(Paths.getAsDefaultPath(url));
    }

    /**
     * Dispatches on the value's type so arguments and tag values print compactly; values of other
     * types are returned unchanged for String.format to render.
     */
    public Object trim(Object value) {
        if (value instanceof Path) {
            return trim((Path) value);
        }
        if (value instanceof PathKey) {
            PathKey pathKey = (PathKey) value;
            return pathKey.relativize(baseDirectory);
        }
        if (value instanceof URL) {
            return trim((URL) value);
        }
        if (value instanceof URLKey) {
            URLKey urlKey = (URLKey) value;
            return trim(urlKey.toURL());
        }
        if (value instanceof ExportLibrary) {
            return trim(((ExportLibrary) value).getOrigin());
        }
        if (value instanceof Object[]) {
            StringBuilder builder;
            Object[] array = (Object[]) value;

            builder = new StringBuilder();
            // A two-element array of a path or URL followed by a string prints as file[name], the
            // same form LibraryScope uses. Any other array becomes its trimmed elements joined by
            // commas, recursing into nested arrays.
            if (array.length == 2 && array[1] instanceof String && (array[0] instanceof Path || array[0] instanceof URL)) {
                builder.append(trim(array[0])).append("[").append(array[1]).append("]");
            } else {
                for (Object element : array) {
                    if (builder.length() > 0) {
                        builder.append(',');
                    }
                    builder.append(trim(element));
                }
            }
            return builder.toString();
        }
        return value;
    }
}
