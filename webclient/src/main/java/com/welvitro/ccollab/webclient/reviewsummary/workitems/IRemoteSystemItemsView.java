/*
 * Contract that the remote system links activity drives: it fills the table, sets the header,
 * empty and count texts, toggles edit mode styling and passes on the reason why modification is
 * blocked.
 */
package com.welvitro.ccollab.webclient.reviewsummary.workitems;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.reviewsummary.workitems.add.IAddRemoteSystemItemsView;

public interface IRemoteSystemItemsView extends IsWidget
{
    <T> IsCellTable<T> getTable();

    void setPresenter(RemoteSystemItemsActivity presenter);

    void setTitle(String title);

    void setEmptyText(String text);

    void setWorkItemCount(String text);

    IAddRemoteSystemItemsView getAddView();

    void setEditMode(boolean edit);

    void setWhyNotAllowedToModify(String whyNot);
}
