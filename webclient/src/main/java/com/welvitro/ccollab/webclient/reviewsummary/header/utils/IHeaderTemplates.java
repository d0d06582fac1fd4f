/*
 * Declares SafeHtml templates for the rework tooltips in the review header. GWT generates the
 * implementation and puts each method argument into its numbered placeholder: {0} takes the first
 * argument and {1} the second.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.utils;

import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;

public interface IHeaderTemplates extends SafeHtmlTemplates {
    String REWORK_VIEW_TOOLTIP_TEMPLATE = "Request verification that {0} have been fixed";

    @Template(REWORK_VIEW_TOOLTIP_TEMPLATE)
    SafeHtml reworkViewTooltip(String fixedItems);

    String REWORK_NON_AUTHOR_VIEW_TOOLTIP_TEMPLATE = "The {0} is responsible for uploading fixes for the {1} above.\n"
            + "When this happens, you will get a notification and the review will become active again for you.";

    @Template(REWORK_NON_AUTHOR_VIEW_TOOLTIP_TEMPLATE)
    SafeHtml reworkNonAuthorViewTooltip(String responsibleParty, String fixedItems);
}
