/*
 * The contract DefectFormPresenter uses to drive a defect form: it holds description text, adds
 * custom field views, links back to the presenter, and tears down through reset.
 */
package com.welvitro.ccollab.webclient.common.defect.form;

import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldLayout;
import com.welvitro.ccollab.webclient.common.customfield.ICustomFieldView;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;

public interface IDefectFormView extends IsWidget, HasVisibility {
    SafeHtml getText();
    void setText(SafeHtml text);
    ICustomFieldView addCustomField(ICustomField field, CustomFieldLayout layout, IHtmlLinkifier linkifier,
            IAsyncContext linkifyContext);
    void setPresenter(DefectFormPresenter presenter);
    HandlerRegistration addFocusHandler(FocusHandler handler);
    void reset();
    /**
     * bind calls this before any addCustomField; in DefectFormViewImpl it resizes the grid, which
     * removes earlier rows.
     */
    void addSummaryFields(CustomFieldLayout layout);
}
