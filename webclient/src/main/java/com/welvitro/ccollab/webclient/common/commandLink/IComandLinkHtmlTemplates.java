/*
 * Declares SafeHtml templates that CommandLink concatenates into its table markup. GWT generates
 * the implementation, which escapes plain String arguments and inserts SafeUri arguments as URIs.
 */
package com.welvitro.ccollab.webclient.common.commandLink;

import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeUri;

@SuppressWarnings("UnusedDeclaration")
public interface IComandLinkHtmlTemplates extends SafeHtmlTemplates {
    @Template("<td><img class='commandLinkImage' style='margin-right:5px;' src='{0}'/></td>")
    SafeHtml getImageCell(SafeUri imgSafeUri);

    @Template("<td></td>")
    SafeHtml getEmptyCell();

    /**
     * Deliberately leaves the cell open, so the caller must close it.
     */
    @Template("<td><div class='commandLinkHeader'>{0}</div>")
    SafeHtml getTextCell(String text);

    @Template("<table class=\"commandLinkTable\" style='text-align:left;'><tr>")
    SafeHtml getBeginTable();

    @Template("</table>")
    SafeHtml getEndTable();

    @Template("<tr>")
    SafeHtml getBeginRow();

    @Template("</tr>")
    SafeHtml getEndRow();

    /**
     * Concatenates four already-safe fragments in argument order.
     */
    @Template("{0}{1}{2}{3}")
    SafeHtml getWidgetHtml(SafeHtml imageHTML, SafeHtml textCellHTML, SafeHtml notesHTML, SafeHtml className);
}
