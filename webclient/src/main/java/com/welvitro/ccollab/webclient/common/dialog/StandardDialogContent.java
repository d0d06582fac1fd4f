/*
 * Body of StandardDialog built by UiBinder. It holds a content panel capped at 75% of the window
 * size, and OK and Cancel buttons whose click or Enter key-up calls back into the owning dialog's
 * performOk or performCancel.
 */
package com.welvitro.ccollab.webclient.common.dialog;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

class StandardDialogContent extends Composite {
	/**
	 * GWT.create yields the generated binder, and one instance serves every content widget.
	 */
	private static StandardDialogContentUiBinder uiBinder = GWT.create(StandardDialogContentUiBinder.class);
	private final StandardDialog dialog;
	@UiField
	SimplePanel contentPanel;
	@UiField
	Button okButton;
	@UiField
	Button cancelButton;
	@UiField
	FlowPanel buttonsPanel;

	public StandardDialogContent(StandardDialog dialog) {
		this.dialog = dialog;
		// Must run before any use of the @UiField fields, which createAndBindUi fills by matching
		// their names to the template's ui:field names.
		initWidget(uiBinder.createAndBindUi(this));

		// we assume that while dialog is taking place, the user will keep the browser window
		// with the same screen size and percent of screen occupied will not change
		contentPanel.getElement().getStyle().setPropertyPx("maxHeight", (int)(Window.getClientHeight() * 0.75));
        contentPanel.getElement().getStyle().setPropertyPx("maxWidth", (int)(Window.getClientWidth() * 0.75));
	}

	@Override
	protected void onEnsureDebugId(String baseID) {
		super.onEnsureDebugId(baseID);
		// With base "dlg.widget" from StandardDialog, the IDs become dlg.widget.content,
		// dlg.widget.ok and dlg.widget.cancel.
		contentPanel.ensureDebugId(baseID + ".content");
		okButton.ensureDebugId(baseID + ".ok");
		cancelButton.ensureDebugId(baseID + ".cancel");
	}

	@UiHandler("okButton")
	void onOkButtonClick(ClickEvent event) {
		dialog.performOk();
	}

	@UiHandler("okButton")
	void onOkButtonKeyUp(KeyUpEvent event) {
		// Only Enter triggers OK; other key releases on the focused button are ignored.
		if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
			dialog.performOk();
		}
	}

	@UiHandler("cancelButton")
	void onCancelButtonClick(ClickEvent event) {
		dialog.performCancel();
	}

	@UiHandler("cancelButton")
	void onCancelButtonKeyUp(KeyUpEvent event) {
		if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
			dialog.performCancel();
		}
	}

	interface StandardDialogContentUiBinder extends UiBinder<Widget, StandardDialogContent> {
	}
}
