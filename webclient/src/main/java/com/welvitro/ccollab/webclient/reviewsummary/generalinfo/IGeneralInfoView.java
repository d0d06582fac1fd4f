/*
 * Declares the display contract for the review general-info panel. Plain setters push text, HTML
 * and dates into read-only labels. The getters hand out field views whose inputs for title, group,
 * template, deadline, access and upload restriction are bound to the model by separate field
 * activities. It also takes on the field-target and user date-time format contracts, and exposes a
 * blocking save progress and a nested overview view.
 */
package com.welvitro.ccollab.webclient.reviewsummary.generalinfo;

import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.HasValue;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.webclient.common.custominput.IsCustomValueListBox;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.IFieldTargetView;
import com.welvitro.ccollab.webclient.reviewsummary.fieldtarget.IFieldView;
import com.welvitro.ccollab.webclient.reviewsummary.overview.IOverviewView;
import com.welvitro.ccollab.webclient.utils.date.IUserDateTimeFormat;

import java.util.Date;

public interface IGeneralInfoView extends IFieldTargetView, IUserDateTimeFormat {
    void setPresenter(GeneralInfoActivity activity);

    void setTitleHeader(String text);

    IFieldView<? extends HasValue<String>> getTitleField();

    void setRole(String role);

    /**
     * Takes both preformatted HTML and the raw creation date, so the view can show the text and
     * still use the date itself.
     */
    void setCreated(String html, Date date);

    void setGroupLabel(String text);

    IFieldView<? extends IsCustomValueListBox<IGroup>> getGroupField();

    IFieldView<? extends IsCustomValueListBox<IReviewTemplate>> getTemplateField();

    IFieldView<? extends HasValue<Date>> getDeadlineField();

    void setDeadlineText(String text);

    IFieldView<? extends IsCustomValueListBox<ReviewAccess>> getReviewAccessField();

    IFieldView<? extends HasValue<Boolean>> getRestrictUploadsField();

    void setPhase(String html);

    void setState(String html);

    void setCompletedSummaryLabel(String summary);

    void setCompleted(Date date);

    /**
     * Visibility of the reject reason is toggled separately from its HTML content, which is
     * reached through getRejectReason.
     */
    void setRejectReasonVisibility(boolean visible);

    HasHTML getRejectReason();

    void showBlockingSaveProgress();

    void hideBlockingSaveProgress();

    IOverviewView getOverview();

    void doLayout();

    /**
     * Lets the group field be locked or unlocked on its own, apart from the other fields.
     */
    void setGroupEditable(boolean editable);

}
