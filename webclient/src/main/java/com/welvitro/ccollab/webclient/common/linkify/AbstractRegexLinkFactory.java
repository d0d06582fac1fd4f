/*
 * Finds the first regex match in a text and turns it into a LinkRangeSpec. Subclasses supply the
 * href and may add a tooltip, an onclick script and whether the link is external.
 */
package com.welvitro.ccollab.webclient.common.linkify;

import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.safehtml.shared.SafeUri;

import java.util.Objects;

/**
 * Base class for all {@link ILinkFactory} implementations that auto-link based on regular
 * expressions.
 */
public abstract class AbstractRegexLinkFactory implements ILinkFactory {

    protected final RegExp regex;

    public AbstractRegexLinkFactory(String pattern, boolean caseSensitive) {
        // Multiline mode is always on, so ^ and $ match at line breaks; the i flag is added only
        // for case-insensitive patterns.
        regex = RegExp.compile(pattern, "m" + (caseSensitive ? "" : "i"));
    }

    @Override
    public LinkRangeSpec findLink(String text) {

        // Without the g flag, exec returns the first match in the text, or null when there is
        // none.
        MatchResult matcher = regex.exec(text);
        return matcher == null ? null : getLink(matcher);
    }

    /**
     * Load linked data from a matched regex.
     * 
     * @return the link
     */
    protected LinkRangeSpec getLink(MatchResult matcher) {
        final int startOffset = matcher.getIndex();
        final int endOffset = startOffset + matcher.getGroup(0).length();
        String input = matcher.getInput();
        int endOffsetWithElipsis = endOffset + "...".length();
        // A match directly followed by ... yields null: in abc..., a match at 0..3 is followed by
        // ... at 3..6, so no link is made and no later match is tried.
        if (input.length() >= endOffsetWithElipsis
			&& Objects.equals(input.substring(endOffset, endOffsetWithElipsis), "...")) {
            return null;
        }
        final SafeUri href = getHref(matcher);
        final String tooltip = getTooltip(matcher);
        final String onClick = getOnClick(matcher);
        return new LinkRangeSpec(startOffset, endOffset, href, tooltip, onClick, isExternal());
    }

    protected abstract SafeUri getHref(MatchResult matcher);

    protected boolean isExternal() {
        return true;
    }

    protected String getTooltip(MatchResult matcher) {
        return null;
    }

    protected String getOnClick(MatchResult matcher) {
        return null;
    }
}
