package com.welvitro.ccollab.webclient.reviewsummary.fieldtarget;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.webclient.common.StyledGrid;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.customfield.CustomFieldLayout;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;

import java.util.List;

public interface IFieldTargetTabbedView extends IsWidget{

    /**
     * Sets PresenterImpl.
     *
     * @param presenter PresenterImpl object to set
     */
    void setPresenter(FieldTargetTabbedActivity presenter);

    /**
     * Appends one custom field row to tableForEdit, starting at startColumnIndex.
     */
    ICustomFieldView addCustomField(
        final StyledGrid tableForEdit,
        ICustomField field,
        IHtmlLinkifier linkifier,
        IAsyncContext linkifyContext,
        CustomFieldLayout layout,
        boolean isAllowToModify,
        int startColumnIndex);

    /**
     * Turns edit mode on or off
     *
     * @param editEnabled     true if edit mode should be enabled, false if edit mode should be disabled
     * @param clickEditButton true if the change comes from a button click
     */
    void setEditable(boolean editEnabled, boolean clickEditButton);

    /**
     * Checks whether edit mode is enabled
     *
     * @return true if edit mode is enabled, false otherwise
     */
    boolean isEditable();

    /**
     * Enables or disables the done buttons
     *
     * @param doneEnabled true if the done buttons should be enabled, false otherwise
     */
    void setDoneEnabled(boolean doneEnabled);

    /**
     * Checks whether the done buttons are enabled
     *
     * @return true if the done buttons are enabled, false otherwise
     */
    boolean isDoneEnabled();

    /**
     * A null or empty reason enables the edit button. Any other text disables it and is shown as
     * the button's title.
     */
    void setWhyNotAllowedToModifyIgnoreCompleted(String whyNotAllowedToModifyGeneralInfo);

    /**
     * These are the tables that receive custom fields. Each one gets fixed layout and a width fix
     * when the presenter is set.
     */
    List<StyledGrid> getTablesForEdit();

    void refreshInvalidTabs(List<Integer> invalidReviewChecklists);
}
