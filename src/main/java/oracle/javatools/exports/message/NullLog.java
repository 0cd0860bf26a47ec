/*
 * Discards everything: it reports no severity as enabled, keeps no messages, and returns the
 * shared null message, on which tag calls do nothing. Callers can therefore chain calls without
 * null checks.
 */
package oracle.javatools.exports.message;

import java.util.Collection;
import java.util.Collections;

class NullLog extends Log {
    @Override
    public Log child(Tag... extraTags) {
        return this;
    };

    @Override
    public boolean isEnabled(Severity severity) {
        return false;
    }

    /**
     * Unlike the helpers, a message that is already built passes through unchanged and unrecorded,
     * so tagging it afterwards still changes it.
     */
    @Override
    public Message message(Message message) {
        return message;
    }

    @Override
    public Collection<Message> getMessages() {
        return Collections.emptyList();
    }

    @Override
    public Message message(Severity severity, String id, String format, Object[] arguments) {
        return Message.nullMessage();
    }

    @Override
    public Message error(String id, String format, Object... arguments) {
        return Message.nullMessage();
    }

    @Override
    public Message warning(String id, String format, Object... arguments) {
        return Message.nullMessage();
    }

    @Override
    public Message note(String id, String format, Object... arguments) {
        return Message.nullMessage();
    }

    @Override
    public Message trace(String id, String format, Object... arguments) {
        return Message.nullMessage();
    }

}
