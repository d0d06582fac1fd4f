package com.welvitro.ccollab.webclient.common.linkify;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gwt.safehtml.shared.SafeUri;
import com.welvitro.util.ToStringBuilder;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

/**
 * Linkifies text.
 * 
 * Using a client-side {@link ILinkFactory}, finds and creates links within the specified text.
 * 
 * Link factories are applied via {@link #linkify(ILinkFactory, com.welvitro.ccollab.webclient.common.linkify.LinkifiedText.Range, com.welvitro.ccollab.webclient.common.linkify.LinkifiedText.ILinkifiedTextCallback)}
 * to incrementally linkify the text and notify via callback as needed when linkification changes text.
 */
public class LinkifiedText {
    /**
     * Holds the text and a partition of it into non-overlapping ranges, each either linked or
     * plain.
     */
    private final String text;

    // Contains all ranges relative to text; created lazily.
    // - linked range -> linkSpec
    // - not-linked range -> null
    private SortedMap<Range, LinkSpec> ranges;

    public LinkifiedText(String text) {
        this.text = Strings.nullToEmpty(text);
        ranges = null;
    }

    /**
     * Created lazily, so a text that never gets a link never allocates the map.
     */
    private void ensureInitRanges() {
        if (ranges != null) {
            return;
        }
        ranges = Maps.newTreeMap();
        ranges.put(new Range(0, text.length()), null);
    }

    public String getText() {
        return text;
    }

    SortedMap<Range, LinkSpec> getRanges() {
        ensureInitRanges();
        return ranges;
    }

    public Range getFirstRange() {
        // Before init, the whole-text range equals the key that ensureInitRanges later inserts. A
        // cursor taken earlier still finds its entry.
        return ranges == null ? new Range(0, text.length()) : ranges.firstKey();
    }

    private Range getNextRange(Range range) {
        if (ranges == null) {
            return null;
        }

        // The range must be a current key. tailMap includes it because compareTo returns 0 for
        // equal ranges, so the first entry is skipped.
        Iterator<Map.Entry<Range, LinkSpec>> itr = ranges.tailMap(range).entrySet().iterator();
        itr.next(); // should be this range
        if (itr.hasNext()) {
            return itr.next().getKey();
        }
        return null;
    }

    private Range getPrevRange(Range range) {
        if (ranges == null) {
            return null;
        }
        SortedMap<Range, LinkSpec> headMap = ranges.headMap(range);
        if (headMap.isEmpty()) {
            return null;
        }
        return headMap.lastKey();
    }

    /**
     * Finds links within a range using the specified <code>linkFactory</code>.
     * 
     * @param linkFactory The link factory to apply; must not be <code>null</code>.
     * @param range The range to examine for links; must not be <code>null</code>.
     * @param callback The callback to execute if the links changed.
     * 
     * @return A range representing the next range to process for that factory.
     * If no more ranges need be processed, <code>null</code> is returned.
     */
    Range linkify(ILinkFactory linkFactory, Range range, ILinkifiedTextCallback callback) {
        if (ranges != null) {
            LinkSpec rangeSpec = ranges.get(range);
            if (rangeSpec != null) {
                // already linkified
                return getNextRange(range);
            }
        }
        // Ranges that already contain an anchor tag are skipped, so existing links are not linked
        // again.
        if (range.subString(text).contains("<a href=")) {
            // already linkified
            return getNextRange(range);
        }

        // FileLinkFactory receives the full text plus the range. Other factories see only the
        // range's substring.
        LinkRangeSpec link = linkFactory instanceof FileLinkFactory ?
                ((FileLinkFactory) linkFactory).findLink(range, text) :
                linkFactory.findLink(range.subString(text));

        if (link == null) {
            return getNextRange(range);
        }
        ensureInitRanges();

        final int startOffset = link.getStartOffset();
        final int endOffset = link.getEndOffset();

        // Example: range [10,30) with link offsets 5..12 gives before [10,15), linked [15,22), and
        // after tailRange(20-12=8) = [22,30).
        Range before = range.headRange(startOffset);
        Range linked = range.subRange(startOffset, endOffset);
        Range after = range.tailRange(range.getLength() - endOffset);

        // The old key must go before the pieces are added. They overlap it, and compareTo would
        // throw.
        ranges.remove(range);
        if (before.getLength() > 0) {
            ranges.put(before, null);
        }

        ranges.put(linked, new LinkSpec(link, linkFactory));

        Range nextRange;
        // Scanning continues in the unlinked remainder with the same factory. A link that reaches
        // the range end moves on to the following range.
        if (after.getLength() > 0) {
            ranges.put(after, null);
            nextRange = after;
        } else {
            nextRange = getNextRange(linked);
        }

        callback.linksChanged();
        return nextRange;
    }

    /**
     * Finds links within a range that was created by a specific <code>linkFactory</code> and removes it to be plain-text.
     * 
     * @param linkFactory The link factory to apply; must not be <code>null</code>.
     * @param range The range to examine for links; must not be <code>null</code>.
     * @param callback The callback to execute if the links changed.
     * 
     * @return A range representing the next range to process for that factory.
     * If no more ranges need be processed, <code>null</code> is returned.
     */
    Range unLinkify(ILinkFactory linkFactory, Range range, ILinkifiedTextCallback callback) {
        // Nothing was ever linked, so there is nothing to remove.
        if (ranges == null) {
            return null;
        }
        LinkSpec link = ranges.get(range);
        if (link == null || !link.factory.equals(linkFactory)) {
            return getNextRange(range);
        }

        // Merges the link with any plain neighbours into one plain range. For example, [0,5)
        // plain, [5,9) link and [9,20) plain become [0,20).
        int start;
        Range prev = getPrevRange(range);
        // A neighbour that is another link is kept, and the merge starts at this range.
        if (prev == null || ranges.get(prev) != null) {
            start = range.start;
        } else {
            start = prev.start;
            ranges.remove(prev);
        }

        Range next = getNextRange(range);
        if (next != null) {
            if (ranges.get(next) == null) {
                ranges.remove(range);
                // From here on, range is the following plain range, so end and the next cursor
                // come from it.
                range = next;
            }
        }
        int end = range.end;
        // Taken before removal, because getNextRange needs range to still be a key.
        Range nextRange = getNextRange(range);

        ranges.remove(range);
        ranges.put(new Range(start, end), null);

        callback.linksChanged();
        return nextRange;
    }

    public interface ILinkifiedTextCallback {
        void linksChanged();
    }

    /**
     * Half-open interval [start, end). Overlapping but unequal ranges cannot be compared;
     * compareTo throws, so the sorted map can never hold overlapping keys.
     */
    static class Range implements Comparable<Range> {
        final int start;
        final int end;

        public Range(int start, int end) {
            this.start = start;
            this.end = end;

            assert (start <= end) : "start must be <= end (start: " + start + ", end: " + end + ")";
        }

        public String subString(final String text) {
            return text.substring(start, end);
        }

        public int getLength() { return end - start;}

        /**
         * headRange counts length from start, and tailRange counts it back from end.
         */
        public Range headRange(int length) {
            assert (length <= getLength()) : "length must be <= getLength() (length: " + length + ", getLength(): " + getLength() + ")";
            return new Range(start, start + length);
        }

        public Range subRange(int beginIndex, int endIndex) {
            assert (beginIndex >= 0) : "beginIndex must be >= zero (beginIndex: " + beginIndex + ")";
            assert (beginIndex < getLength()) : "beginIndex must be less than getLength() (beginIndex: " + beginIndex + ", getLength(): " + getLength() + ")";
            assert (endIndex >= beginIndex) : "endIndex must be >= beginIndex (endIndex: " + endIndex + ", beginIndex: " + beginIndex + ")";
            assert (endIndex <= getLength()) : "endIndex must be <= getLength() (endIndex: " + endIndex + ", getLength(): " + getLength() + ")";

            return new Range(start + beginIndex, start + endIndex);
        }

        public Range tailRange(int length) {
            assert (length <= getLength()) : "length must be <= getLength() (length: " + length + ", getLength(): " + getLength() + ")";
            return new Range(end - length, end);
        }

        @Override
        public int compareTo(Range other) {
            if (end <= other.start) {
                return -1;
            }
            if (start >= other.end) {
                return 1;
            }
            if (start == other.start && end == other.end) {
                return 0;
            }
            throw new RuntimeException("Ranges must not overlap");
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + start;
            result = prime * result + end;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Range))
                return false;
            Range other = (Range) obj;
            return (start == other.start) && (end == other.end);
        }

        @Override
        public String toString() {
            return "[" + start + ", " + end + ")";
        }
    }

    /**
     * Link attributes without offsets, tagged with the factory that made them. unLinkify matches
     * on that factory. external is not part of equality.
     */
    static class LinkSpec {
        private final SafeUri href;
        private final String tooltip;
        private final String onClick;
        private final boolean external;
        final ILinkFactory factory;

        public LinkSpec(LinkRangeSpec linkRangeSpec, ILinkFactory factory) {
            this.href = linkRangeSpec.getHref();
            this.tooltip = linkRangeSpec.getTooltip();
            this.onClick = linkRangeSpec.getOnClick();
            this.external = linkRangeSpec.isExternal();
            this.factory = factory;
        }

        SafeUri getHref() {
            return href;
        }

        String getTooltip() {
            return tooltip;
        }

        String getOnClick() {
            return onClick;
        }

        boolean isExternal() {
            return external;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(factory, href, tooltip, onClick);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LinkSpec))
                return false;
            LinkSpec other = (LinkSpec) obj;
            return Objects.equal(factory, other.factory) && Objects.equal(href, other.href) &&
                    Objects.equal(tooltip, other.tooltip) && Objects.equal(onClick, other.onClick);
        }

        @Override
        public String toString() {
            final ToStringBuilder builder = new ToStringBuilder(this);
            builder.append("href", href);
            builder.append("tooltip", tooltip);
            builder.append("factory", factory);
            builder.append("onClick", onClick);
            return builder.toString();
        }
    }
}
