/*
 * Defines the logging contract: enabled checks, children that add tags, recording and retrieval.
 * Convenience methods build a Message and route it through the abstract message(Message). The
 * factories choose between a recording root log, optionally keeping traces, and a log that
 * discards everything.
 */
package oracle.javatools.exports.message;

import java.util.Collection;

public abstract class Log {
    public static final Severity ERROR = Severity.ERROR;
    public static final Severity WARNING = Severity.WARNING;
    public static final Severity NOTE = Severity.NOTE;
    public static final Severity TRACE = Severity.TRACE;

    public static Log newLog(Tag... baseTags) {
        return new RootLog(baseTags);
    }

    public static Log newLog(boolean isTraceEnabled, Tag... baseTags) {
        return new RootLog(isTraceEnabled, baseTags);
    }

    public static Log newNullLog() {
        return new NullLog();
    }

    public abstract boolean isEnabled(Severity severity);
    public abstract Log child(Tag... tags);
    public abstract Message message(Message message);
    public abstract Collection<Message> getMessages();

    /**
     * All four severity helpers funnel through here, so an override of message(Message) sees every
     * message; NullLog overrides these helpers as well, so it never builds a Message.
     */
    public Message message(Severity severity, String id, String format, Object... arguments) {
        return message(new Message(severity, id, format, arguments));
    }

    public Message error(String id, String format, Object... arguments) {
        return message(ERROR, id, format, arguments);
    }

    public Message warning(String id, String format, Object... arguments) {
        return message(WARNING, id, format, arguments);
    }

    public Message note(String id, String format, Object... arguments) {
        return message(NOTE, id, format, arguments);
    }

    public Message trace(String id, String format, Object... arguments) {
        return message(TRACE, id, format, arguments);
    }

}
