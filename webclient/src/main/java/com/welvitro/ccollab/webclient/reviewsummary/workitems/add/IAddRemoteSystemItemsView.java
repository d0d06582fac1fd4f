/*
 * Defines the view contract the add activity drives: the presenter link, the system selector, the
 * ref text box, and Add-button enablement controlled by a reason string.
 */
package com.welvitro.ccollab.webclient.reviewsummary.workitems.add;

import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.TextBox;
import com.welvitro.ccollab.datamodel.client.IRemoteSystem;
import com.welvitro.ccollab.webclient.common.custominput.CustomValueListBox;

public interface IAddRemoteSystemItemsView extends IsWidget {

	public void setPresenter(AddRemoteSystemItemsActivity presenter);


	CustomValueListBox<IRemoteSystem> getRemoteSystemSelect();

	TextBox getRef();

	void setAddButtonEnabled(String whyNot);
}
