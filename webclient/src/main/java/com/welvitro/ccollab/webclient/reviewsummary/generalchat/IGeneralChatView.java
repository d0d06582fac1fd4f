/*
 * View contract the general chat activity drives: it receives the presenter, the read and
 * open-defect summary flags and per-state defect counts, and exposes the embedded conversation
 * view.
 */
package com.welvitro.ccollab.webclient.reviewsummary.generalchat;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.common.convo.IConvoView;

public interface IGeneralChatView extends IsWidget {
    void setPresenter(GeneralChatActivity generalChatActivity);

    void setSummary(boolean isRead, boolean hasOpenDefects);

    void setDefectCounts(int open, int fixed, int external);

    IConvoView getConvoView();
}
