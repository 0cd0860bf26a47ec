package oracle.javatools.exports.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * An iterator over the {@code StringSegment}s within a String.
 * <p>
 * If this iterator is initialized with the {@code SENTINEL} option, then an empty sentinel {@code StringSegment}
 * is returned as the last value from the iterator. Callers should check the value returned from
 * {@link StringSegment#isSentinel} to determine if the sentinel or a real segment was returned.
 *
 * @see StringSegment#isSentinel
 */
public class StringSegmentIterator implements Iterator<StringSegment>, Iterable<StringSegment> {

    /**
     * Options for the {@code StringSegmentIterator}.
     */
    public enum Option {
        /**
         * The segments are to be trimmed of whitespace as they are returned by the iterator.
         */
        TRIM,
        /**
         * After the last segment, a sentinel {@link StringSegment} whose {@link StringSegment#isSentinel} returns true is
         * returned from the iterator.
         */
        SENTINEL
    }

    public static final Option TRIM = Option.TRIM;

    public static final Option SENTINEL = Option.SENTINEL;

    /**
     * The String to iterate.
     */
    private final String string;
    /**
     * The delimiter which separates segments.
     */
    private final char delimiter;
    /**
     * A flag indicating whether segments are to be trimmed of leading and trailing whitespace.
     */
    private final boolean trim;
    /**
     * A flag indicating whether returned from the iterator are a sentinel StringSegment whose
     * {@link StringSegment#isSentinel} returns true.
     */
    private final boolean sentinel;
    /**
     * The single StringSegment through which all segments are returned.
     */
    private final DefaultStringSegment segment;
    /**
     * The offset into the string of the end of the iterated range (exclusive). If trim is enabled, trailing
     * whitespace of the range has been excluded.
     */
    private final int stringEndOffset;
    /**
     * The offset of the next value to be returned from the iterator. If trimming is enabled, this is past any
     * leading whitespace of the delimited segment, otherwise it is the start of the delimited segment.
     */
    private int pendingOffset;
    /**
     * The offset into the string of the delimiter for the next segment.
     */
    private int pendingDelimiterOffset;
    /**
     * The offset of the end of the next value to be returned from the iterator. This is either at end of the delimited
     * segment or the start of the whitespace which follows within the segment. If trimming is not enabled, then this
     * value will be equal to the value of pendingDelimiterOffset.
     */
    private int pendingEndOffset;
    /**
     * The shared empty StringSegment which is returned as the sentinel if that option is enabled.
     */
    private static final StringSegment SENTINEL_SEGMENT = new SentinelStringSegment();

    /**
     * Constructs an iterator over the specified whole using a comma delimiter.
     * @param string The String to iterate.
     * @param options The optional {@code TRIM} and {@code SENTINEL} options.
     */
    public StringSegmentIterator(String string, Option... options) {
        this(string, 0, string.length(), ',', options);
    }

    /**
     * Constructs an iterator over the specified whole using a custom delimiter.
     * @param string The String to iterate.
     * @param delimiter The delimiter character.
     * @param options The optional {@code TRIM} and {@code SENTINEL} options.
     */
    public StringSegmentIterator(String string, char delimiter, Option... options) {
        this(string, 0, string.length(), delimiter, options);
    }

    /**
     * Constructs an iterator over the specified segment using a custom delimiter.
     * @param segment The segment to iterate.
     * @param delimiter The delimiter character.
     * @param options The optional {@code TRIM} and {@code SENTINEL} options.
     */
    public StringSegmentIterator(StringSegment segment, char delimiter, Option... options) {
        // The segment's bounds are read once here, so later next() calls on the iterator that
        // produced it do not move this iteration. A sentinel segment reports an empty backing
        // string at 0..0, which gives an empty range.
        this(segment.getBackingString(), segment.getSegmentOffset(), segment.getSegmentEndOffset(),
                delimiter, options);
    }

    /**
     * Constructs an iterator over a segment within the given segment using a custom delimiter.
     * @param segment The segment to iterate.
     * @param offset The start index of the segment to iterate.
     * @param endOffset The end index of the segment to iterate, exclusive.
     * @param delimiter The delimiter character.
     * @param options The optional {@code TRIM} and {@code SENTINEL} options.
     */
    public StringSegmentIterator(StringSegment segment, int offset, int endOffset, char delimiter, Option... options) {
        // Offsets are relative to the segment start, and negative ones to the segment end. For a
        // segment at 10..20, offset 2 and endOffset -1 give the absolute range 12..19.
        this(segment.getBackingString(),
                offset + (offset >= 0 ? segment.getSegmentOffset() : segment.getSegmentEndOffset()),
                endOffset + (endOffset >= 0 ? segment.getSegmentOffset() : segment.getSegmentEndOffset()),
                delimiter, options);
    }

    /**
     * Constructs an iterator over a segment within the given string using a custom delimiter.
     * @param string The String to iterate.
     * @param offset The start index of the segment to iterate.
     * @param endOffset The end index of the segment to iterate, exclusive.
     * @param delimiter The delimiter character.
     * @param options The optional {@code TRIM} and {@code SENTINEL} options.
     */
    public StringSegmentIterator(String string, int offset, int endOffset, char delimiter, Option... options) {
        // A negative offset counts back from the string length: for "a,b,c" (length 5), -3 becomes
        // 2. It is adjusted only once, so a value below -length stays negative.
        if (offset < 0) {
            offset += string.length();
        }
        if (endOffset < 0) {
            endOffset += string.length();
        }
        this.string = string;
        this.delimiter = delimiter;
        // Each option is a flag, so only its presence matters and order has no effect.
        trim = Arrays.contains(options, TRIM);
        sentinel = Arrays.contains(options, SENTINEL);
        // Adjust offsets if trimming
        if (trim) {
            // Adjust the start and end offsets to exclude trimmed whitespace
            for (; offset < endOffset; offset++) {
                // Advance the start offset until the first non-whitespace char
                if (!Character.isWhitespace(string.charAt(offset))) {
                    // Rewind the end offset until the last non-whitespace char
                    for (int i = endOffset - 1; i > offset && Character.isWhitespace(string.charAt(i)); --i) {
                        // Each step moves the end onto the whitespace at i, so it stops at the
                        // first character of the trailing run. For "  a b  " (length 7) the range
                        // becomes 2..5, which is "a b". An all-whitespace range leaves offset
                        // equal to endOffset, so this loop never runs and the range is empty.
                        endOffset = i;
                    }
                    break;
                }
            }
        }
        // Fixed from here on. Every delimiter found at or past this offset is ignored, because
        // indexOf searches the whole backing string.
        stringEndOffset = endOffset;
        // If there's a segment left to iterate, initialize the state variables
        if (endOffset > offset) {
            pendingOffset = offset;
            // Find the delimiter for the initial segment
            int segmentEnd = this.string.indexOf(this.delimiter, offset);
            // A delimiter beyond the range, or none at all, ends the segment at the range end. A
            // delimiter exactly at offset (",a") gives an empty first segment.
            if (segmentEnd < 0 || segmentEnd >= stringEndOffset) {
                segmentEnd = stringEndOffset;
            }
            pendingDelimiterOffset = segmentEnd;
            // If trimming, trim whitespace from the segment before the delimiter
            if (trim) {
                // Backs over whitespace before the delimiter but never below offset. For "ab ,c"
                // the delimiter is at 3, the loop stops on 'b' at 1, and the increment gives 2, so
                // the segment is "ab". If the delimiter sits at offset, the decrement and the
                // increment cancel and the segment is empty.
                for (--segmentEnd; segmentEnd > offset && Character.isWhitespace(this.string.charAt(segmentEnd));
                        --segmentEnd)
                {
                    // Empty Loop
                }
                ++segmentEnd;
            }
            // Without TRIM this equals pendingDelimiterOffset.
            pendingEndOffset = segmentEnd;
        }
        // The first segment is empty, similar to state of the iterator when the last segment is returned
        else {
            // An empty range, including an all-whitespace one under TRIM, yields no segments at
            // all rather than one empty segment. A pending offset one past the range end is the
            // exhausted marker tested by hasNext and next.
            pendingOffset = stringEndOffset + 1;
            // Same state as after the last segment has been returned, so next() and remainder()
            // need no separate empty case.
            pendingEndOffset = pendingDelimiterOffset = stringEndOffset;
        }
        // This one segment object is returned for every real segment. From here on its pending
        // fields carry the iteration progress, while the iterator's own pending fields keep the
        // starting state.
        segment = new DefaultStringSegment(string, pendingOffset, pendingDelimiterOffset,
                pendingEndOffset, sentinel);
    }

    /**
     * Creates a new iterator over the same segment as the specified iterator but with the iterator at
     * the beginning of the segment.
     * @param iterator The iterator to replicate.
     */
    private StringSegmentIterator(StringSegmentIterator iterator) {
        string = iterator.string;
        delimiter = iterator.delimiter;
        trim = iterator.trim;
        sentinel = iterator.sentinel;
        stringEndOffset = iterator.stringEndOffset;
        // The iterator's pending fields are never updated after construction, so the copy starts
        // at the first segment however far the original has advanced.
        pendingOffset = iterator.pendingOffset;
        pendingDelimiterOffset = iterator.pendingDelimiterOffset;
        pendingEndOffset = iterator.pendingEndOffset;
        // A separate segment with a fresh pendingSentinel lets the two iterators be used in turn
        // without sharing progress or the one-time sentinel.
        segment = new DefaultStringSegment(string, pendingOffset, pendingDelimiterOffset,
                pendingEndOffset, sentinel);
    }

    /**
     * Creates a new iterator over the same segment as this iterator but with the iterator at
     * the beginning of the segment. The new {@code StringSegmentIterator} has its own
     * {@code StringSegment} and the same options as this iterator, so their usage may be interleaved
     * without affecting the state of each iterator.
     *
     * @return An iterator that iterates over the same segment from above, but with its own iteration state.
     */
    @Override
    public Iterator<StringSegment> iterator() {
        // Each call, for example each for-each loop over this object, starts over from the first
        // segment. Direct next() calls on this object consume it instead.
        return new StringSegmentIterator(this);
    }

    /**
     * Returns {@code true} if the iteration has more elements. (In other words, returns {@code true} if {@link next}
     * would return an element rather than throwing an exception.)
     * @return {@code true} if there are more segments to return.
     */
    @Override
    public boolean hasNext() {
        // Progress is read from the segment, not from this iterator's pending fields, which still
        // hold the starting position.
        return segment.pendingOffset <= stringEndOffset || segment.pendingSentinel;
    }

    /**
     * Returns the next {@link StringSegment} from the iterator which is trimmed of leading and trailing whitespace
     * if that option was set when the iterator was constructed.
     * <p>
     * If this iterator was constructed with the {@code SENTINEL} option, then after the last {@code StringSegment}
     * in the iterator a sentinel {@code StringSegment} instance is returned. This empty instance can be identified
     * by checking {@link StringSegment#isSentinel}, which returns {@code true} only for the sentinel.
     * <p>
     * If this method is called when {@link hasNext} is false, and the iterator was not constructed with the
     * {@code SENTINEL}, then a {@code NoSuchElementException} is thrown; otherwise the sentinel is returned.
     *
     * @return The next segment, or the sentinel if no more segments and the {@code SENTINEL} option was
     * given when this iterator was constructed.
     * @throws NoSuchElementException if {@code hasNext} is false and either the iterator was not constructed
     *  with the {@code SENTINEL} option, in which case no sentinel is returned, or if the sentinel was already
     *  returned.
     */
    @Override
    public StringSegment next() {
        // Exhausted: the sentinel is handed out at most once per iterator, and any further call
        // throws.
        if (segment.pendingOffset > stringEndOffset) {
            if (segment.pendingSentinel) {
                segment.pendingSentinel = false;
                return SENTINEL_SEGMENT;
            }
            else {
                throw new NoSuchElementException();
            }
        }
        // Promote the pending offsets as the current segment offsets
        segment.currentOffset = segment.pendingOffset;
        // The current bounds must be taken before the pending fields are overwritten below,
        // because they describe the segment being returned.
        segment.currentEndOffset = segment.pendingEndOffset;
        // Advance the start of the next segment to the character following the current delimiter
        int offset = segment.pendingDelimiterOffset + 1;
        // If trimming, advance the offset until the first non-whitespace char
        if (trim) {
            // Bounded by the range end, so a run of whitespace at the end stops there. When
            // already exhausted, offset is past the end and the loop does not run.
            for ( ; offset < stringEndOffset && Character.isWhitespace(string.charAt(offset)); ++offset) {
                // Empty Loop
            }
        }
        segment.pendingOffset = offset;
        // Locate the next delimiter
        int endOffset = string.indexOf(delimiter, offset);
        // String.indexOf returns -1 when the search starts past the string's length, so the
        // exhausted case also lands here and keeps the end at stringEndOffset.
        if (endOffset < 0 || endOffset >= stringEndOffset) {
            endOffset = stringEndOffset;
        }
        segment.pendingDelimiterOffset = endOffset;
        // If trimming, rewind the end offset until the last non-whitespace char
        if (trim) {
            // Stops at offset so the end never falls below the start. For "a , b", the segment
            // from 0 with its delimiter at 2 rewinds to 0, and the increment gives 1, so the
            // segment is "a".
            for (--endOffset; endOffset > offset && Character.isWhitespace(string.charAt(endOffset));
                    --endOffset)
            {
                // Empty Loop
            }
            ++endOffset;
        }
        segment.pendingEndOffset = endOffset;
        // The same mutable object is returned every time. Its contents are overwritten by the next
        // call to next() or remainder(), so callers keep a value by copying it with toString or
        // append.
        return segment;
    }

    /**
     * Returns a <b>non-trimmed</b> segment representing the remainder of the iterator starting from
     * the current location of the iterator. After this method is called, no more segments will be
     * returned other than a pending sentinel.
     *
     * @return The remainder of the iterator starting from the current iterator position through the end
     * of the iterator. The segment will <b>not</b> be trimmed even if the TRIM option is set.
     * @throws NoSuchElementException if {@code hasNext} is false and either the iterator was not constructed
     *  with the {@code SENTINEL} option, in which case no sentinel is returned, or if the sentinel was already
     *  returned.
     */
    public StringSegment remainder() {
        // Same exhausted handling as next(), including the one-time sentinel.
        if (segment.pendingOffset > stringEndOffset) {
            if (segment.pendingSentinel) {
                segment.pendingSentinel = false;
                return SENTINEL_SEGMENT;
            }
            else {
                throw new NoSuchElementException();
            }
        }
        // Promote the pending offset as the current segment offset and set the end offset to the end of the string
        segment.currentOffset = segment.pendingOffset;
        // Runs to the range end past any remaining delimiters. Under TRIM the start is already
        // past leading whitespace and the range end already excludes whitespace trailing the whole
        // range. For "a, b , c", after "a" this gives "b , c".
        segment.currentEndOffset = stringEndOffset;
        // Leaves the same exhausted state the constructor uses for an empty range, and a pending
        // sentinel is still returned afterwards.
        segment.pendingOffset = stringEndOffset + 1;
        segment.pendingEndOffset = segment.pendingDelimiterOffset = stringEndOffset;
        return segment;
    }

    /**
     * Always throws an {@link UnsupportedOperationException}.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * A non-published StringSegment implementation backed by this iterator. An iterator instance uses a single
     * StringSegment instance to iterate over the segments in a string.
     */
    private static class DefaultStringSegment implements StringSegment {

        /**
         * The string that backs the segment.
         */
        private final String string;
        /**
         * The start offset of the next segment. A value beyond the end of the iterated range indicates no segment
         * is available (e.g., after the iteration is finished).
         */
        private int pendingOffset;
        /**
         * Offset to the delimiter for the next segment; the end of the iterated range if no delimiter is present.
         */
        private int pendingDelimiterOffset;
        /**
         * End offset of the segment. This is set to the delimiter offset if trimming is not enabled, and must always be
         * greater than or equal to the start offset of the segment. This is one beyond the final character within the
         * segment.
         */
        private int pendingEndOffset;
        /**
         * Indicates if the pending terminal segment is empty sentinel.
         */
        private boolean pendingSentinel;
        /**
         * The start offset of the current value. -1 before the first segment is returned.
         */
        private int currentOffset = -1;
        /**
         * The end offset of the current value. -1 before the first segment is returned.
         */
        private int currentEndOffset = -1;

        /**
         * Constructs a StringSegment backed by the specified String.
         * @param string The String backing the segment.
         * @param pendingOffset The start offset of the segment.
         * @param pendingDelimiterOffset offset to the delimiter for the next segment.
         * @param pendingEndOffset The end offset of the segment, exclusive.
         * @param sentinel Whether a sentinel is to be returned after the last segment.
         */
        public DefaultStringSegment(String string, int pendingOffset, int pendingDelimiterOffset,
                int pendingEndOffset, boolean sentinel) {
            this.string = string;
            this.pendingOffset = pendingOffset;
            this.pendingDelimiterOffset = pendingDelimiterOffset;
            this.pendingEndOffset = pendingEndOffset;
            pendingSentinel = sentinel;
        }

        /**
         * Returns the current length of the segment.
         * @return The current length of the segment, which is {@code currentEndOffset - currentOffset}.
         */
        @Override
        public int getLength() {
            // Before the first next() both offsets are -1, so this is 0.
            return currentEndOffset - currentOffset;
        }

        /**
         * Returns the {@code char} at the specified index within the segment. An index ranges from 0 to
         * {@code {@link #getLength length} - 1}.
         * <p>
         * Negative values are treated as starting from the end of the string, so -1 is interpreted as
         * {@code length - 1}, the last character.
         *
         * @param index The index of the {@code char} value to return.
         * @return The {@code char} value at the specified index.
         * @throws IndexOutOfBoundsException if the resulting index lies outside the backing string.
         */
        @Override
        public char charAt(int index) {
            // Adjust for negative values
            index += (index >= 0 ? currentOffset : currentEndOffset);
            // For a segment at 4..7, charAt(0) reads index 4 and charAt(-1) reads index 6. Bounds
            // are checked only against the backing string, by String.charAt.
            return string.charAt(index);
        }

        /**
         * Indicates if the character at the specified index of the segment is whitespace as defined by
         * {@link Character#isWhitespace Character.isWhitespace}.
         *
         * @param index The index of the {@code char} value to test.
         * @return  {@code true} if the character at the specified index of the segment is whitespace
         * @throws IndexOutOfBoundsException if the resulting index lies outside the backing string.
         */
        @Override
        public boolean isWhitespace(int index) {
            // Adjust for negative values
            index += (index >= 0 ? currentOffset : currentEndOffset);
            return Character.isWhitespace(string.charAt(index));
        }

        /**
         * Returns the index within the segment of the first occurrence of the specified character, starting from
         * the beginning of the segment.
         *
         * @param ch The character value to search for.
         * @return the index of the first occurrence of the character in the segment, or -1 if not found.
         */
        @Override
        public int indexOf(char ch) {
            // The search starts at the segment start and runs over the backing string. Hits at or
            // past the segment end are discarded, and the result is relative to the segment start.
            int index = string.indexOf(ch, currentOffset);
            return (index >= 0 && index < currentEndOffset ? index - currentOffset : -1);
        }

        /**
         * Returns the index within the segment of the first occurrence of the specified character, searching
         * forward from specified character index. A negative value is relative to the end of the segment.
         *
         * @param ch The character value to search for.
         * @param fromIndex The index from which to start the search.
         * @return the index of the first occurrence of the character in the segment from the specified character
         * index, or -1 if not found.
         */
        @Override
        public int indexOf(char ch, int fromIndex) {
            // Adjust for negative values
            fromIndex += (fromIndex >= 0 ? currentOffset : currentEndOffset);
            int index = string.indexOf(ch, fromIndex);
            return (index >= 0 && index < currentEndOffset ? index - currentOffset : -1);
        }

        /**
         * Returns the index within the segment of the last occurrence of the specified character, starting from
         * the last character of the segment.
         *
         * @param ch The character value to search for.
         * @return the index of the last occurrence of the character in the segment, or -1 if not found.
         */
        @Override
        public int lastIndexOf(char ch) {
            // Starts at the segment's last character. For an empty segment that index is before
            // currentOffset, so any hit is rejected and -1 is returned.
            int index = string.lastIndexOf(ch, currentEndOffset - 1);
            return (index >= currentOffset ? index - currentOffset : -1);
        }

        /**
         * Returns the index within the segment of the last occurrence of the specified character, searching
         * backward starting at the specified character index. A negative value is relative to the end of the
         * segment.
         *
         * @param ch The character value to search for.
         * @param fromIndex The index from which to start the search.
         * @return the index of the last occurrence of the character in the segment that is less than or equal to the
         * specified character index, or -1 if not found.
         */
        @Override
        public int lastIndexOf(char ch, int fromIndex) {
            // Adjust for negative values
            fromIndex += (fromIndex >= 0 ? currentOffset : currentEndOffset);
            // fromIndex -1 starts at the last character of the segment. Hits before the segment
            // start are rejected.
            int index = string.lastIndexOf(ch, fromIndex);
            return (index >= currentOffset ? index - currentOffset : -1);
        }

        /**
         * Indicates if the segment matches the specified String.
         *
         * @param expected The expected string.
         * @return {@code true} if the two strings match.
         */
        @Override
        public boolean matches(String expected) {
            int length = expected.length();
            // The length check must come first: regionMatches compares only length characters, so
            // without it "ab" would match the segment "abc".
            if (length != currentEndOffset - currentOffset) {
                return false;
            }
            return expected.regionMatches(0, string, currentOffset, length);
        }

        /**
         * Indicates if the segment matches any of the specified Strings.
         *
         * @param expected The expected strings.
         * @return {@code true} if the segment matches any of the strings.
         */
        @Override
        public boolean matches(String... expected) {
            for (String match : expected) {
                if (matches(match)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Indicates if the segment matches the specified segment of the specified String.
         *
         * @param expected The expected string.
         * @param offset The start index of the subsequence to be compared.
         * @param endOffset The end index (exclusive) of the subsequence to be compared.
         * @return {@code true} if the two strings match.
         */
        @Override
        public boolean matches(String expected, int offset, int endOffset) {
            // Adjust for negative values
            if (offset < 0) {
                // Negative bounds count back from the end of expected. For "name=value", offset -5
                // and endOffset 10 compare "value".
                offset += expected.length();
            }
            if (endOffset < 0) {
                endOffset += expected.length();
            }
            // Validate the lengths match
            int length = endOffset - offset;
            if (length != currentEndOffset - currentOffset) {
                return false;
            }
            return expected.regionMatches(offset, string, currentOffset, length);
        }

        /**
         * Compares this segment to another specified String, ignoring case considerations.
         *
         * @param expected The expected string.
         * @return {@code true} if the two strings match.
         */
        @Override
        public boolean matchesIgnoreCase(String expected) {
            int length = expected.length();
            if (length != currentEndOffset - currentOffset) {
                return false;
            }
            return expected.regionMatches(true, 0, string, currentOffset, length);
        }

        /**
         * Indicates if the segment matches any of the specified Strings, ignoring case considerations.
         *
         * @param expected The expected strings.
         * @return {@code true} if the segment matches any of the strings.
         */
        @Override
        public boolean matchesIgnoreCase(String... expected) {
            for (String match : expected) {
                if (matchesIgnoreCase(match)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Compares the segment to another specified segment of the specified String, ignoring case considerations.
         *
         * @param expected The expected string.
         * @param offset The start index of the subsequence to be compared.
         * @param endOffset The end index (exclusive) of the subsequence to be compared.
         * @return {@code true} if the segment matches the specified segment of the specified string.
         */
        @Override
        public boolean matchesIgnoreCase(String expected, int offset, int endOffset) {
            // Adjust for negative values
            if (offset < 0) {
                offset += expected.length();
            }
            if (endOffset < 0) {
                endOffset += expected.length();
            }
            // Validate the lengths match
            int length = endOffset - offset;
            if (length != currentEndOffset - currentOffset) {
                return false;
            }
            return expected.regionMatches(true, offset, string, currentOffset, length);
        }

        /**
         * Tests if this {@link StringSegment} begins with the specified prefix.
         *
         * @param prefix the prefix.
         * @return {@code true} if the segment begins with the prefix.
         */
        @Override
        public boolean startsWith(String prefix) {
            // regionMatches returns false, rather than throwing, when the compared region runs
            // outside the backing string.
            return prefix.length() <= currentEndOffset - currentOffset &&
                    prefix.regionMatches(0, string, currentOffset, prefix.length());
        }

        /**
         * Tests if this {@link StringSegment} ends with the specified suffix.
         *
         * @param suffix the suffix.
         * @return {@code true} if this segment has the character sequence as a suffix.
         */
        @Override
        public boolean endsWith(String suffix) {
            int length = suffix.length();
            // A suffix longer than currentEndOffset makes the start negative, which regionMatches
            // treats as no match.
            return length <= currentEndOffset - currentOffset &&
                    suffix.regionMatches(0, string, currentEndOffset - length, length);
        }

        /**
         * Indicates that this is a real segment. This sentinel indication is only true for the sentinel empty segment
         * instance.
         *
         * @return {@code false} indicating that this instance is a real segment.
         * @see StringSegment#isSentinel
         */
        @Override
        public boolean isSentinel() {
            return false;
        }

        /**
         * Returns the current segment as a newly allocated String.
         * @return The current segment as a String.
         */
        @Override
        public String toString() {
            // Also covers the state before the first next(), where both offsets are -1.
            return (currentOffset < currentEndOffset ? string.substring(currentOffset, currentEndOffset) : "");
        }

        /**
         * Returns the segment starting with the specified index relative to the start of the segment.
         * <p>
         * Negative values are treated as starting from the end of the string, so -1 is interpreted as
         * {@code length - 1}, the last character.
         *
         * @param offset The start offset of the segment to be returned.
         * @return The subsequence as a String.
         * @throws IndexOutOfBoundsException if the resulting offset lies outside the backing string.
         */
        @Override
        public String toString(int offset) {
            // The end is the segment length, relative to the start. For the segment "hello",
            // toString(1) is "ello" and toString(-2) is "lo".
            return toString(offset, currentEndOffset - currentOffset);
        }

        /**
         * Returns a segment of the current segment as a newly allocated String starting with the character
         * at the specified index and extending to the character at the index end - 1.
         * <p>
         * Negative values for {@code offset} and {@code endOffset} are treated as starting from the end of the
         * string, so -1 is interpreted as {@code length - 1}, the last character.
         *
         * @param offset The start offset of the segment to be returned.
         * @param endOffset The end offset of the segment to be returned, exclusive.
         * @return The subsequence as a String, or the empty String if offset is not less than endOffset.
         * @throws IndexOutOfBoundsException if the resulting offsets lie outside the backing string.
         */
        @Override
        public String toString(int offset, int endOffset) {
            // Make the offsets absolute within the backing string, negative values being relative to the end
            offset += (offset >= 0 ? currentOffset : currentEndOffset);
            endOffset += (endOffset >= 0 ? currentOffset : currentEndOffset);
            // Returns "" rather than throwing when the start is not before the end: toString(3, 1)
            // is "".
            return offset < endOffset ? string.substring(offset, endOffset) : "";
        }

        /**
         * Parses the current segment as a decimal digit string (base 10) and returns the corresponding
         * {@code int} value. An optional plus (+) or minus (-) sign may precede the digit string. This method
         * is analogous to the {@link Integer#parseInt(String)} method.
         * <p>
         * If the segment is emtpy or length is 0, a {@code NumberFormatException} is thrown.
         *
         * @return The value of the segment interpreted as {@code int}.
         * @throws NumberFormatException if the segment does not contain a parsable {@code int}.
         */
        @Override
        public int toInteger() {
            return toInteger(10);
        }

        /**
         * Parses the current segment as a digit string using the specified radix and returns the corresponding
         * {@code int} value. An optional plus (+) or minus (-) sign may precede the digit string. This method
         * is analogous to the {@link Integer#parseInt(String)} method.
         * <p>
         * If the segment is emtpy or length is 0, a {@code NumberFormatException} is thrown.
         *
         * @param radix The radix to use when interpreting the digit string.
         * @return The value of the string interpreted as {@code int}.
         * @throws NumberFormatException if the segment does not contain a parsable {@code int}.
         */
        @Override
        public int toInteger(int radix) {
            // Parses the segment in place without constructing a String.
            if (radix < 2) {
                // 2 and 36 are Character.MIN_RADIX and Character.MAX_RADIX, the range
                // Character.digit supports.
                throw new NumberFormatException("radix " + radix + " less than Character.MIN_RADIX");
            }

            if (radix > 36) {
                throw new NumberFormatException("radix " + radix + " greater than Character.MAX_RADIX");
            }

            int length = currentEndOffset - currentOffset;
            if (length <= 0) {
                // Messages follow the Integer.parseInt format. An empty segment reports "".
                throw new NumberFormatException("For input string: \"" + toString() + "\"");
            }

            boolean negative = false;
            // A positive result may reach only -Integer.MAX_VALUE before negation. The negative
            // limit is one further, because Integer.MIN_VALUE has no positive counterpart.
            int limit = -Integer.MAX_VALUE;
            int i = currentOffset;

            char firstChar = string.charAt(i);
            // '+' and '-' both sort below '0'. Any other character below '0', such as a space, is
            // rejected below. Non-digits above '9' are left to Character.digit.
            if (firstChar < '0') { // Possible leading "+" or "-"
                // A lone sign has no digits.
                if (length == 1) { // Cannot have lone "+" or "-"
                    throw new NumberFormatException("For input string: \"" + toString() + "\"");
                }
                if (firstChar == '-') {
                    negative = true;
                    limit = Integer.MIN_VALUE;
                }
                else if (firstChar != '+') {
                    throw new NumberFormatException("For input string: \"" + toString() + "\"");
                }
                // Digits start after the sign.
                ++i;
            }

            // Accumulate in the negative direction so the limit value works, otherwise the limit
            // must be changed to -Integer.MIN_VALUE for the MIN_VALUE edge case.
            int multmin = limit / radix;
            // With radix 10 and a positive value, limit is -2147483647 and multmin is -214748364.
            // "2147483647" reaches -2147483640 after the last multiply, and limit + 7 equals that,
            // so it is accepted. "2147483648" fails because -2147483640 < limit + 8. "-2147483648"
            // uses limit MIN_VALUE and ends at exactly -2147483648.
            int result = 0;
            while (i < currentEndOffset) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                int digit = Character.digit(string.charAt(i++), radix);
                if (digit < 0) {
                    throw new NumberFormatException("For input string: \"" + toString() + "\"");
                }
                // A result below multmin would overflow when multiplied by radix.
                if (result < multmin) {
                    throw new NumberFormatException("For input string: \"" + toString() + "\"");
                }
                result *= radix;
                // Subtracting the digit would pass the limit.
                if (result < limit + digit) {
                    throw new NumberFormatException("For input string: \"" + toString() + "\"");
                }
                result -= digit;
            }
            // A negative result is already correct. A positive one is at least -Integer.MAX_VALUE,
            // so negating it cannot overflow.
            return negative ? result : -result;
        }

        /**
         * Parses the current segment as a decimal digit string (base 10) and returns the corresponding
         * {@code int} value.
         * <p>
         * If the segment is emtpy or length is 0, -1 is returned.
         *
         * @return The value of the segment interpreted as {@code int}, or -1 if the segment is empty.
         */
        @Override
        public int toNatural() {
            return toNatural(10);
        }

        /**
         * Parses the current segment as a digit string using the specified radix and returns the corresponding
         * {@code int} value.
         * <p>
         * If the segment is emtpy or length is 0 or if value is not parsed as a natural number, -1 is returned.
         *
         * @param radix The radix to use when interpreting the digit string.
         * @return The value of the string interpreted as {@code int}, or -1 is the string is not a natural number.
         * @throws NumberFormatException if the radix is out of range.
         */
        @Override
        public int toNatural(int radix) {
            if (radix < 2) {
                throw new NumberFormatException("radix " + radix + " less than Character.MIN_RADIX");
            }
            if (radix > 36) {
                throw new NumberFormatException("radix " + radix + " greater than Character.MAX_RADIX");
            }
            int length = currentEndOffset - currentOffset;
            // Empty returns -1 instead of throwing. Only an out-of-range radix throws.
            if (length <= 0) {
                return -1;
            }
            // No sign is accepted: '+' or '-' fails Character.digit and returns -1. Leading zeros
            // are fine, so "007" gives 7. The largest accepted value is Integer.MAX_VALUE, and
            // anything larger returns -1 instead of throwing.
            int limit = -Integer.MAX_VALUE;
            // Accumulate in the negative direction so the limit value works, otherwise the limit
            // must be changed to -Integer.MIN_VALUE for the MIN_VALUE edge case.
            int multmin = limit / radix;
            int result = 0;
            for (int i = currentOffset; i < currentEndOffset; ++i) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                int digit = Character.digit(string.charAt(i), radix);
                if (digit < 0 || result < multmin) {
                    return -1;
                }
                result *= radix;
                if (result < limit + digit) {
                    return -1;
                }
                result -= digit;
            }
            // The result is never below -Integer.MAX_VALUE, so negation is exact.
            return -result;
        }

        /**
         * A cache of all the enum constants for fast lookup.
         */
        private static final Map<Object /* Class<Enum<?>> */, Object[] /* Enum<?>[] */> ENUM_CONSTANTS =
                new HashMap<Object, Object[]>();

        /**
         * Returns the possibly cached array of enum constants for the specified Enum type.
         *
         * @param enumType The Enum type whose constants are to be returned.
         * @param <E> the Enum type.
         * @return array of the enum constants.
         */
        @SuppressWarnings("unchecked")
        private static synchronized <E extends Enum<E>> E[] getEnumConstants(Class<E> enumType) {
            // One static map serves every segment of every iterator, and HashMap is not
            // thread-safe, hence the synchronization. The cached array is shared, so callers may
            // only read it. A null enumType makes enumType.getEnumConstants() throw
            // NullPointerException.
            E[] constants = (E[]) ENUM_CONSTANTS.get(enumType);
            if (constants == null) {
                ENUM_CONSTANTS.put(enumType, constants = enumType.getEnumConstants());
            }
            return constants;
        }

        /**
         * Returns the enum constant of the specified enum type with the same name as the segment,
         * or {@code null} if no match was found.
         *
         * @param enumType the enum type.
         * @param <E> the enum type whose constant is to be interpreted by this segment.
         * @return The corresponding enum constant or {@code null} if no match was found.
         * @throws NullPointerException if {@code enumType} is {@code null}.
         */
        @Override
        public <E extends Enum<E>> E toEnum(Class<E> enumType) {
            for (E e : getEnumConstants(enumType)) {
                // Matches the constant's toString() text, not name(), so an enum that overrides
                // toString matches its overridden text. When several constants share a text, the
                // first in declaration order wins.
                String name = e.toString();
                int length = name.length();
                // Length is checked first so that a name that is only a prefix of the segment, or
                // that extends past it, does not match.
                if (length == currentEndOffset - currentOffset &&
                        name.regionMatches(0, string, currentOffset, length))
                {
                    return e;
                }
            }
            return null;
        }

        /**
         * Returns the enum constant of the specified enum type with the same name as the segment, ignoring
         * case, or {@code null} if no match was found.
         *
         * @param enumType the enum type.
         * @param <E> the enum type whose constant is to be interpreted by this segment.
         * @return The corresponding enum constant or {@code null} if no match was found.
         * @throws NullPointerException if {@code enumType} is {@code null}.
         */
        @Override
        public <E extends Enum<E>> E toEnumIgnoreCase(Class<E> enumType) {
            // Same rule as toEnum, compared ignoring case. The first match in declaration order
            // wins, so constants differing only in case resolve to the earlier one.
            for (E e : getEnumConstants(enumType)) {
                String name = e.toString();
                int length = name.length();
                if (length == currentEndOffset - currentOffset &&
                        name.regionMatches(true, 0, string, currentOffset, length))
                {
                    return e;
                }
            }
            return null;
        }

        /**
         * Appends the segment to the specified StringBuilder.
         * @param builder This string builder onto which the segment is to be appended.
         * @return The StringBuilder to which the current segment has been appended.
         */
        @Override
        public StringBuilder append(StringBuilder builder) {
            // Copies the characters without building an intermediate String.
            return builder.append(string, currentOffset, currentEndOffset);
        }

        /**
         * Returns the String from which this segment is derived.
         *
         * @return The String from which this segment is derived.
         */
        @Override
        public String getBackingString() {
            return string;
        }

        /**
         * Returns the offset within the backing String where this segment begins.
         *
         * @return The offset within the backing String where this segment begins.
         */
        @Override
        public int getSegmentOffset() {
            return currentOffset;
        }

        /**
         * Returns the offset within the backing String where one character beyond the last character of this
         * segment exists.
         *
         * @return One character beyond the last character of this segment.
         */
        @Override
        public int getSegmentEndOffset() {
            return currentEndOffset;
        }
    }

    /**
     * A sentinel {@link StringSegment} that is returned after the last segment of an iteration.
     * This sentinel allows a different approach to iteration over a {@code StringSegmentIterator} that can
     * be more concise by eliminating the call to {@link Iterator#hasNext} with
     *
     * <pre>
     *     for (StringSegment segment : new StringSegmentIterator(..., StringSegmentIterator.SENTINEL)) {
     *         if (segment.isSentinel()) {
     *             break;
     *         }
     *         // ...
     *     }
     * </pre>
     */
    private static class SentinelStringSegment implements StringSegment {

        /**
         * Returns an empty segment length.
         * @return {@code 0}
         */
        @Override
        public int getLength() {
            return 0;
        }

        /**
         * Throws a {@code StringIndexOutOfBoundsException} because the last segment is zero length.
         * @param index The index of the {@code char} value.
         * @return Never returns any value.
         * @throws StringIndexOutOfBoundsException since this is always an empty StringSegment.
         */
        @Override
        public char charAt(int index) {
            // Throws for every index, including 0, because the sentinel has no characters.
            throw new StringIndexOutOfBoundsException();
        }

        /**
         * Returns {@code false} since an empty sentinel segment has no whitespace.
         * @param index -- ignored.
         * @return {@code false}
         */
        @Override
        public boolean isWhitespace(int index) {
            return false;
        }

        /**
         * Returns -1 since an empty sentinel segment has no characters.
         * @param ch -- ignored.
         * @return {@code -1}
         */
        @Override
        public int indexOf(char ch) {
            return -1;
        }

        /**
         * Returns -1 since an empty sentinel segment has no characters.
         * @param ch -- ignored.
         * @param fromIndex -- ignored.
         * @return {@code -1}
         */
        @Override
        public int indexOf(char ch, int fromIndex) {
            return -1;
        }

        /**
         * Returns -1 since an empty sentinel segment has no characters.
         * @param ch -- ignored.
         * @return {@code -1}
         */
        @Override
        public int lastIndexOf(char ch) {
            return -1;
        }

        /**
         * Returns -1 since an empty sentinel segment has no characters.
         * @param ch -- ignored.
         * @param fromIndex -- ignored.
         * @return {@code -1}
         */
        @Override
        public int lastIndexOf(char ch, int fromIndex) {
            return -1;
        }

        /**
         * Returns {@code false} since an empty sentinel segment cannot match any value.
         * @param expected -- ignored.
         * @return {@code false}
         */
        @Override
        public boolean matches(String expected) {
            return false;
        }

        /**
         * Returns {@code false} since an empty sentinel segment cannot match any value.
         * @param expected -- ignored.
         * @return {@code false}
         */
        @Override
        public boolean matches(String... expected) {
            return false;
        }

        /**
         * Returns {@code false} since an empty sentinel segment cannot match any value.
         * @param expected -- ignored.
         * @param offset -- ignored.
         * @param endOffset -- ignored.
         * @return {@code false}
         */
        @Override
        public boolean matches(String expected, int offset, int endOffset) {
            return false;
        }

        /**
         * Returns {@code false} since an empty sentinel segment cannot match any value.
         * @param expected -- ignored.
         * @return {@code false}
         */
        @Override
        public boolean matchesIgnoreCase(String expected) {
            return false;
        }

        /**
         * Returns {@code false} since an empty sentinel segment cannot match any value.
         * @param expected -- ignored.
         * @return {@code false}
         */
        @Override
        public boolean matchesIgnoreCase(String... expected) {
            return false;
        }

        /**
         * Returns {@code false} since an empty sentinel segment cannot match any value.
         * @param expected -- ignored.
         * @param offset -- ignored.
         * @param endOffset -- ignored.
         * @return {@code false}
         */
        @Override
        public boolean matchesIgnoreCase(String expected, int offset, int endOffset) {
            return false;
        }

        /**
         * Returns {@code false} since no prefix starts an empty sentinel segment.
         * @param prefix -- ignored.
         * @return {@code false}
         */
        @Override
        public boolean startsWith(String prefix) {
            return false;
        }

        /**
         * Returns {@code false} since no suffix ends an empty sentinel segment.
         * @param suffix -- ignored.
         * @return {@code false}
         */
        @Override
        public boolean endsWith(String suffix) {
            return false;
        }

        /**
         * Indicates that this is the empty terminal segment which is returned, when enabled, once per iteration.
         *
         * @return {@code true} since this segment is the sentinel segment.
         * @see StringSegment#isSentinel
         */
        @Override
        public boolean isSentinel() {
            return true;
        }

        /**
         * Returns the empty String.
         * @return [empty string]
         */
        @Override
        public String toString() {
            return "";
        }

        /**
         * Returns the empty String.
         * @param offset -- ignored.
         * @return [empty string]
         */
        @Override
        public String toString(int offset) {
            return "";
        }

        /**
         * Returns the empty String.
         * @param offset -- ignored.
         * @param endOffset -- ignored.
         * @return [empty string]
         */
        @Override
        public String toString(int offset, int endOffset) {
            return "";
        }

        /**
         * Throws a {@code NumberFormatException} because a sentinel segment cannot be parsed as a valid
         * {@code int}.
         *
         * @return Never returns a value.
         * @throws NumberFormatException always because this segment is the sentinel empty segment.
         */
        @Override
        public int toInteger() {
            // Unlike a real empty segment, the exception carries no message.
            throw new NumberFormatException();
        }

        /**
         * Throws a {@code NumberFormatException} because a sentinel segment cannot be parsed as a valid
         * {@code int}.
         *
         * @param radix -- ignored.
         * @return Never returns a value.
         * @throws NumberFormatException always because this segment is the sentinel empty segment.
         *
         */
        @Override
        public int toInteger(int radix) {
            throw new NumberFormatException();
        }

        /**
         * Returns -1 because a sentinel segment cannot be parsed as a non-negative natural number.
         *
         * @return -1
         */
        @Override
        public int toNatural() {
            return -1;
        }

        /**
         * Returns -1 because a sentinel segment cannot be parsed as a non-negative natural number.
         *
         * @param radix -- ignored.
         * @return -1
         */
        @Override
        public int toNatural(int radix) {
            return -1;
        }

        /**
         * Returns {@code null} because a sentinel segment cannot be parsed as any {@code Enum}.
         *
         * @param enumType The {@code Enum} class object.
         * @return {@code null}
         */
        @Override
        public <E extends Enum<E>> E toEnum(Class<E> enumType) {
            return null;
        }

        /**
         * Returns {@code null} because a sentinel segment cannot be parsed as any {@code Enum}.
         *
         * @param enumType The {@code Enum} class object.
         * @return {@code null}
         */
        @Override
        public <E extends Enum<E>> E toEnumIgnoreCase(Class<E> enumType) {
            return null;
        }

        /**
         * Appends nothing to the specified {@code StringBuilder}.
         *
         * @param builder This string builder onto which the segment is to be appended.
         * @return The StringBuilder to which the current segment has been appended.
         */
        @Override
        public StringBuilder append(StringBuilder builder) {
            return builder;
        }

        /**
         * Returns empty String.
         * @return Empty string.
         */
        @Override
        public String getBackingString() {
            // Together with the zero offsets, a nested iterator built from the sentinel sees an
            // empty range and yields no segments.
            return "";
        }

        /**
         * Returns zero since this is an empty segment.
         * @return Zero
         */
        @Override
        public int getSegmentOffset() {
            return 0;
        }

        /**
         * Returns zero since this is an empty segment.
         * @return Zero
         */
        @Override
        public int getSegmentEndOffset() {
            return 0;
        }
    }
}
