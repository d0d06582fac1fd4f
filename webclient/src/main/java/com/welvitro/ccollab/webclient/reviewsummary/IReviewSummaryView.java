/*
 * Declares the review summary page as one getter per section view. It adds a page-wide error
 * display, reading and restoring the scroll position, scroll-preserving updates, and a measurement
 * of the changelist table's character width.
 */
package com.welvitro.ccollab.webclient.reviewsummary;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.reviewsummary.checklists.IChecklistView;
import com.welvitro.ccollab.webclient.reviewsummary.defectlog.IDefectLogView;
import com.welvitro.ccollab.webclient.reviewsummary.generalchat.IGeneralChatView;
import com.welvitro.ccollab.webclient.reviewsummary.generalinfo.IGeneralInfoView;
import com.welvitro.ccollab.webclient.reviewsummary.header.IHeaderView;
import com.welvitro.ccollab.webclient.reviewsummary.materials.IMaterialsView;
import com.welvitro.ccollab.webclient.reviewsummary.overview.IOverviewView;
import com.welvitro.ccollab.webclient.reviewsummary.participants.IParticipantsView;
import com.welvitro.ccollab.webclient.reviewsummary.pcf.IPCFView;
import com.welvitro.ccollab.webclient.reviewsummary.workitems.IRemoteSystemItemsView;

/**
 * The review summary page: its sections, and the page-wide error and scrolling.
 */
public interface IReviewSummaryView extends IsWidget {

    IHeaderView getHeader();

    IOverviewView getOverview();

    IGeneralInfoView getGeneralInfo();

    IChecklistView getChecklist();

    IParticipantsView getParticipants();

    IRemoteSystemItemsView getRemoteSystemItem();

    IPCFView getPCF();

    IDefectLogView getDefectLog();

    IGeneralChatView getChat();

    IMaterialsView getMaterials();

    /**
     * Shows the error in place of the page; null or empty shows the page.
     */
    void setError(String error);

    /**
     * A value read here can be passed back to scrollTo to return to the same place.
     */
    int getScrollPosition();

    void scrollTo(int scrollPosition);

    /**
     * Runs the given changes without moving what the user sees.
     */
    void preserveScroll(Runnable runnable);

    /**
     * @return the width of one character of the changelist table's font, in pixels
     */
    float getChangelistTableCharWidth();
}
