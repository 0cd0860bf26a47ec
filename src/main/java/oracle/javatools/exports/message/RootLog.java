/*
 * Records messages in an in-memory list in arrival order, dropping trace messages unless traces
 * were enabled at construction. Every child log built from it feeds this one list.
 */
package oracle.javatools.exports.message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class RootLog extends Log {

    private final boolean traces;
    private final Tag[] baseTags;
    private final List<Message> messages = new ArrayList<Message>();

    RootLog(Tag... baseTags) {
        this.traces = false;
        this.baseTags = baseTags;
    }

    RootLog(boolean traces, Tag... baseTags) {
        this.traces = traces;
        this.baseTags = baseTags;
    }

    @Override
    public boolean isEnabled(Severity severity) {
        return severity != TRACE || traces;
    }

    @Override
    public Log child(Tag... tags) {
        Tag[] targetTags;

        targetTags = new Tag[baseTags.length + tags.length];
        System.arraycopy(baseTags, 0, targetTags, 0, baseTags.length);
        System.arraycopy(tags, 0, targetTags, baseTags.length, tags.length);
        // The base tags are only handed on to children; messages logged directly on the root are
        // not tagged with them.
        return new ChildLog(this, targetTags);
    }

    @Override
    public Message message(Message message) {
        if (!traces && message.getSeverity() == Severity.TRACE) {
            // A dropped trace returns the null message, so the caller's tag chain becomes a no-op.
            return Message.nullMessage();
        }
        messages.add(message);
        return message;
    }

    @Override
    public Collection<Message> getMessages() {
        return this.messages;
    }

}
