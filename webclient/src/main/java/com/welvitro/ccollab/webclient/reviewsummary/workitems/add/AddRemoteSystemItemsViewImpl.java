/*
 * Provides the widget for adding remote system links. It is built from a UiBinder template and
 * hands its fields straight to the activity. It holds no state beyond the presenter reference. It
 * shows or hides the Add button's availability from a reason string, and it forwards both button
 * clicks to the presenter.
 */
package com.welvitro.ccollab.webclient.reviewsummary.workitems.add;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.IRemoteSystem;
import com.welvitro.ccollab.webclient.common.custominput.CustomValueListBox;

public class AddRemoteSystemItemsViewImpl extends Composite implements IAddRemoteSystemItemsView {

	interface AddWorkItemsViewImplUiBinder extends UiBinder<Widget, AddRemoteSystemItemsViewImpl> {
	}

	private static AddWorkItemsViewImplUiBinder uiBinder = GWT.create(AddWorkItemsViewImplUiBinder.class);

	@UiField
	IStyle style;

	@UiField
	TextBox ref;

	@UiField
	CustomValueListBox<IRemoteSystem> remoteSystemSelect;

	@UiField
	Button addButton;

	@UiField
	Button doneButton;

	private AddRemoteSystemItemsActivity presenter;

	public AddRemoteSystemItemsViewImpl() {
		initWidget(uiBinder.createAndBindUi(this));
	}

	@Override
	protected void onEnsureDebugId(String baseID) {
		super.onEnsureDebugId(baseID);
		ref.ensureDebugId(baseID + ".ref");
		remoteSystemSelect.ensureDebugId(baseID + ".remoteSystemSelect");
		addButton.ensureDebugId(baseID + ".addButton");
		doneButton.ensureDebugId(baseID + ".doneButton");
	}

	@Override
	public void setPresenter(AddRemoteSystemItemsActivity presenter) {
		this.presenter = presenter;
	}

	@Override
	public CustomValueListBox<IRemoteSystem> getRemoteSystemSelect() {
		return remoteSystemSelect;
	}

	@Override
	public TextBox getRef() {
		return ref;
	}

	@Override
	public void setAddButtonEnabled(String whyNot) {
		if (Strings.isNullOrEmpty(whyNot)){
			String buttonText = "Add Remote System Link";

			addButton.setEnabled(true);
			addButton.setTitle(buttonText);
		}
		else
		{
			addButton.setEnabled(false);
			addButton.setTitle(whyNot);
		}
	}

	@UiHandler("addButton")
	void onAddButtonClick(ClickEvent event) {
		// The presenter is set only between the activity's start and stop.
		presenter.addButtonClicked();
	}

	@UiHandler("doneButton")
	void onDoneButtonClick(ClickEvent event) {
		presenter.doneButtonClicked();
	}

	static interface IStyle extends CssResource {

	}


}
