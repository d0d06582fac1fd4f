package com.welvitro.ccollab.webclient.reviewfile.diff.text;

import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;

/**
 * GWT generates the implementation. Each {n} argument is escaped before it is placed into the
 * attribute.
 */
public interface ITextDiffTemplate extends SafeHtmlTemplates {
    @SafeHtmlTemplates.Template("<table class=\"{0}\" cellspacing=0 cellpadding=0>")
    SafeHtml openTable(String styleClass);

    // Col with no width.
    @SafeHtmlTemplates.Template("<col class=\"{0}\"/>")
    SafeHtml col(String styleClass);

    /**
     * The width is emitted as a bare number, which HTML reads as pixels.
     */
    @SafeHtmlTemplates.Template("<col class=\"{0}\" width=\"{1}\"/>")
    SafeHtml col(String styleClass, int width);

    // Sizes the column to fill the remaining space
    @SafeHtmlTemplates.Template("<col class=\"{0}\" width=\"*\"/>")
    SafeHtml colRemainingWidth(String styleClass);

    // To set a column to take half the the total row-width
    @SafeHtmlTemplates.Template("<col class=\"{0}\" width=\"50%\"/>")
    SafeHtml colHalfWidth(String styleClass);
}
