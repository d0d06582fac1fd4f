/*
 * Turns custom field text into HTML through the linkifier and builds the title-and-description
 * block shown with a custom field control.
 */
package com.welvitro.ccollab.webclient.common.customfield;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.HTML;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.TextContainerCleaner;
import com.welvitro.ccollab.webclient.common.ICustomFieldStyle;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;

public class CustomFieldHelper {

    public static String convertToSafeHtml(String text, IHtmlLinkifier linkifier, IAsyncContext linkifyContext) {
        // Null or empty text skips the linkifier and comes back as an empty string.
        if (Strings.isNullOrEmpty(text)) {
            return Strings.nullToEmpty(text);
        }

        String result = text;
        // The linkifier writes into a throwaway HTML widget, whose markup is then read back as the
        // result.
        HTML htmlItem = new HTML();
        linkifier.setUserText(htmlItem, linkifyContext, text, new TextContainerCleaner(text));
        result = htmlItem.getHTML();
        return result;
    }

    /**
     * fieldTitle is inserted as given, so callers pass text that is already converted; the
     * description is converted here. The title gets a trailing colon and the description is
     * wrapped in em.
     */
    public static HTML generateCustomFieldNameField(String fieldTitle, ICustomField field, IHtmlLinkifier linkifier,
            IAsyncContext linkifyContext, ICustomFieldStyle style) {
        String fieldDescriptionHtml = CustomFieldHelper.convertToSafeHtml(field.getDescription(), linkifier, linkifyContext);

        HTML customFieldTitle = new HTML();
        customFieldTitle.setHTML("<div class=" + style.customFieldTitle() + ">" + fieldTitle + ":</div>" + "<div class="
                + style.customFieldDescription() + "><em>" + fieldDescriptionHtml + "</em></div>");
        return customFieldTitle;
    }

    public static HTML generateCustomFieldNameField(ICustomField field, IHtmlLinkifier linkifier, IAsyncContext linkifyContext,
            ICustomFieldStyle style) {
        // The title goes through the same linkifier conversion as the description before both are
        // combined.
        final String fieldTitleHtml = CustomFieldHelper.convertToSafeHtml(field.getTitle(), linkifier, linkifyContext);
        return generateCustomFieldNameField(fieldTitleHtml, field, linkifier, linkifyContext, style);
    }
}
