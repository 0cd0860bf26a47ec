/*
 * Wraps a parent log so that every message passing through gets a fixed set of tags appended
 * before it reaches the parent. Severity checks and message storage are delegated to the parent.
 */
package oracle.javatools.exports.message;

import java.util.Collection;

class ChildLog extends Log {
    private final Log baseLog;
    private final Tag[] baseTags;

    ChildLog(Log parent, Tag... baseTags) {
        this.baseLog = parent;
        this.baseTags = baseTags;
    }

    @Override
    public boolean isEnabled(Severity severity) {
        return baseLog.isEnabled(severity);
    }

    @Override
    public Log child(Tag... tags) {
        Tag[] targetTags;
        // Nesting flattens: the new child points at the same base log with the combined tags,
        // instead of chaining through this child.
        targetTags = new Tag[baseTags.length + tags.length];
        System.arraycopy(baseTags, 0, targetTags, 0, baseTags.length);
        System.arraycopy(tags, 0, targetTags, baseTags.length, tags.length);
        return new ChildLog(baseLog, targetTags);
    }

    @Override
    public Message message(Message message) {
        return baseLog.message(message.tags(baseTags));
    }

    @Override
    public Collection<Message> getMessages() {
        return baseLog.getMessages();
    }

}
