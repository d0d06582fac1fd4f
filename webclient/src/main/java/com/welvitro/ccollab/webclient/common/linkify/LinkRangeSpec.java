/*
 * Holds one link found by an ILinkFactory, as an immutable value. Its offsets are relative to the
 * string the factory examined, not to the whole text. LinkifiedText adds them to the start of the
 * examined range: for range [10, 30) with offsets 4 and 9, the linked range is [14, 19).
 */
package com.welvitro.ccollab.webclient.common.linkify;

import com.google.common.base.Objects;
import com.google.gwt.safehtml.shared.SafeUri;
import com.welvitro.util.ToStringBuilder;

/**
 * Specifies a link within a string of text.
 */
public class LinkRangeSpec {
    private final int startOffset;
    /**
     * End offset is exclusive, matching substring; it must be no less than startOffset and no more
     * than the examined length.
     */
    private final int endOffset;
    private final SafeUri href;
    private final String tooltip;
    private final String onClick;
    private final boolean external;

    public LinkRangeSpec(int startOffset, int endOffset, SafeUri href, String tooltip, String onClick, boolean external) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.href = href;
        this.tooltip = tooltip;
        this.onClick = onClick;
        this.external = external;
    }

    int getStartOffset() {
        return startOffset;
    }

    int getEndOffset() {
        return endOffset;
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

    /**
     * Both hashCode and equals leave out external, so two specs differing only in that flag are
     * equal.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(startOffset, endOffset, href, tooltip, onClick);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LinkRangeSpec))
            return false;
        LinkRangeSpec other = (LinkRangeSpec) obj;
        return (startOffset == other.startOffset) && (endOffset == other.endOffset) && Objects.equal(href, other.href) &&
                Objects.equal(tooltip, other.tooltip) && Objects.equal(onClick, other.onClick);
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("startOffset", startOffset);
        builder.append("endOffset", endOffset);
        builder.append("href", href);
        builder.append("tooltip", tooltip);
        builder.append("onClick", onClick);
        builder.append("external", external);
        return builder.toString();
    }
}
