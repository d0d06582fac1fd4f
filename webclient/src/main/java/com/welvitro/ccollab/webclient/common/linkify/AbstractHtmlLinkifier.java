/*
 * Turns a LinkifiedText, which is a text plus a map from ranges to optional link specs, into
 * SafeHtml. Each range is emitted either as plain text or wrapped in an anchor whose href, title,
 * target and onclick come from its link spec. Subclasses keep linkified texts per widget as
 * TextRec entries tied to an async context, and prune them through debugAuditAndCleanup once that
 * context goes inactive.
 */
package com.welvitro.ccollab.webclient.common.linkify;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HasHTML;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.utils.string.UnescapeHtmlUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for IHtmlLinkifier implementations to abstract some linkification logic.
 */
public abstract class AbstractHtmlLinkifier implements IHtmlLinkifier {

    /**
     * Ties a widget to the linkified text shown in it and to the context whose activity decides,
     * in debugAuditAndCleanup, whether the entry is kept.
     */
    protected static class TextRec {
        protected final HasHTML widget;
        protected final LinkifiedText text;
        protected final IAsyncContext context;

        public TextRec(HasHTML widget, LinkifiedText text, IAsyncContext context) {
            this.widget = widget;
            this.text = text;
            this.context = context;
        }
    }

    static SafeHtml toSafeHtml(LinkifiedText linkifiedText) {
        String startOfLinkInHTML = "<a href=\"";
        String endOfLinkInHTML = "</a>";

        final String text = linkifiedText.getText();

        SafeHtmlBuilder builder = new SafeHtmlBuilder();
        for (Map.Entry<LinkifiedText.Range, LinkifiedText.LinkSpec> entry : linkifiedText.getRanges().entrySet()) {
            LinkifiedText.Range range = entry.getKey();
            LinkifiedText.LinkSpec link = entry.getValue();

            String rangeText = range.subString(text);
            StringBuilder linkBuilder = new StringBuilder();
            // When the whole text already holds an anchor, entries without a link are dropped.
            // Each linked entry then appends the whole text, cut at the end of the existing
            // opening tag and followed by the extra attributes, instead of its own range text.
            if (text.contains(startOfLinkInHTML)) {
                if (link == null) {
                    continue;
                }
                // The reassigned value carries into later entries, but the else branch, which also
                // reads it, never runs for this text, because the contains check gives the same
                // answer for every entry.
                endOfLinkInHTML = getEndPartOfExistLink(text, endOfLinkInHTML);
                linkBuilder.append(text.replace(endOfLinkInHTML, "")).append(getStringOfAdditionalTags(link));
            } else {
                if (link == null) {
                    linkBuilder.append(rangeText);
                } else {
                    String linkText = UnescapeHtmlUtil.unescape(link.getHref().asString());
                    // Look up the link in the text by its part before the first percent-encoded character
                    // (or by all but its last character when nothing is encoded)
                    int linkStartIndex = text.indexOf(linkText.substring(0, linkText.contains("%") ? linkText.indexOf('%') : linkText.length() - 1));
                    // A link whose text sits right after =" is already an attribute value, so the
                    // range is emitted without a new anchor. The index must exceed 1 so that the
                    // two-character look-back stays in bounds.
                    if (linkStartIndex > 1 && text.substring(linkStartIndex - 2, linkStartIndex).equals("=\"")) {
                        linkBuilder.append(rangeText);
                    } else {
                        SafeHtml href = SafeHtmlUtils.fromString(link.getHref().asString());
                        String linkString = UnescapeHtmlUtil.unescape(href.asString());
                        linkBuilder.append(startOfLinkInHTML).append(SafeHtmlUtils.htmlEscape(linkString))
                                .append('"').append(getStringOfAdditionalTags(link))
                                .append('>').append(rangeText).append(endOfLinkInHTML);
                    }
                }
            }

            builder.append(SafeHtmlUtils.fromTrustedString(linkBuilder.toString()));
        }
        return builder.toSafeHtml();
    }

    /**
     * Returns the tail of the text from the last '>' before the first </a>. For <a href="x">y</a>
     * that is >y</a>, which the caller strips so the text ends just inside the opening tag.
     */
    private static String getEndPartOfExistLink(String linkString, String endOfLinkInHTML) {
        String endPart = linkString.substring(linkString.indexOf(endOfLinkInHTML));
        String firstPart = linkString.replace(endPart, "");
        return linkString.substring(firstPart.lastIndexOf(">"));
    }

    /**
     * Builds the attribute string placed inside an anchor's opening tag, with each attribute
     * starting with a space; a null tooltip, a null onclick and a non-external link each add
     * nothing, so the result can be empty.
     */
    private static String getStringOfAdditionalTags(LinkifiedText.LinkSpec link) {
        String tooltip = link.getTooltip();
        String onClick = link.getOnClick();
        StringBuilder linkBuilder = new StringBuilder();

        if (tooltip != null) {
            linkBuilder.append(" title=\"").append(SafeHtmlUtils.htmlEscape(UnescapeHtmlUtil.unescape(tooltip))).append('"');
        }
        if (link.isExternal()) {
            linkBuilder.append(" target=\"_blank\"");
        }
        if (onClick != null) {
            linkBuilder.append(" onclick=\"").append(SafeHtmlUtils.htmlEscape(onClick)).append('"');
        }
        return linkBuilder.toString();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isEnabled() {
        return true;
    }

    /**
     *  Remove text entries whose context is no longer active
     */
    protected void debugAuditAndCleanup(Map<HasHTML, TextRec> texts, Logger logger) {
        // Removing through the values iterator also drops the key from the map, and it avoids the
        // ConcurrentModificationException that removing from the map inside the loop could raise.
        Iterator<TextRec> itr = texts.values().iterator();
        while (itr.hasNext()) {
            TextRec textRec = itr.next();
            if (!textRec.context.isActive()) {
                // Context is now inactive, so the linkified text is no longer needed

                itr.remove();

                // The guard skips building the message string when FINEST is off.
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Cleaned up linkified text '" + textRec.text.getText() + "' because it's context is no longer active");
                }
            }
        }
    }

    /**
     * Package-private abstract methods cannot be implemented outside this package, so every
     * concrete subclass must live here.
     */
    abstract void resetForTests();
    abstract Collection<HasHTML> getUserTexts();
    abstract Collection<ILinkFactory> getLinkFactories();
}
