/*
 * Stores each logged message in an in-memory list in arrival order, and creates child logs that
 * carry this log's tags plus extra ones, passing itself as their parent. getMessages returns the
 * live list, not a copy.
 */
package oracle.javatools.exports.message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base class that can be fed log messages and layers additional Tag augmentations.
 */
public class BaseLog implements Log {
    private final Tag<?>[] baseTags;
    private final List<Message> messages = new ArrayList<>();

    public BaseLog(Tag<?>... tags) {
        this.baseTags = tags;
    }

    @Override
    public Log child(Tag<?>... childTags) {
        // Base tags come first, then child tags: two base tags plus one child tag give length 3.
        Tag<?>[] tags = new Tag<?>[baseTags.length + childTags.length];
        System.arraycopy(baseTags, 0, tags, 0, baseTags.length);
        System.arraycopy(childTags, 0, tags, baseTags.length, childTags.length);
        return new ChildLog(this, tags);
    }

    @Override
    public Message log(Message message) {
        messages.add(message);
        return message;
    }

    @Override
    public Collection<Message> getMessages() {
        return messages;
    }
}
