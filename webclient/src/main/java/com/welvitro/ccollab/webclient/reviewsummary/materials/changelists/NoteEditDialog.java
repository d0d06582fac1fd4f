/*
 * Shows a captionless, non-modal dialog for editing the note attached to one version. setPresenter
 * and setNote must be called before the dialog is shown, because save passes the stored version id
 * and the text area contents to the presenter. A successful save hides the dialog. A failure keeps
 * it open and shows the error message. Cancel hides it without saving.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.changelists;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IWebclientResources;

class NoteEditDialog extends DialogBox
{
	private int versionId;	
	private ChangelistPresenter presenter;

	interface NoteEditDialogUiBinder extends UiBinder<Widget, NoteEditDialog> {}
	
	private static NoteEditDialogUiBinder uiBinder = GWT.create(NoteEditDialogUiBinder.class);
	
	@UiField
	IWebclientResources common;
	@UiField
	TextArea textArea;
	@UiField
	Button cancelButton;
	@UiField
	Button saveButton;
	@UiField
	Label errorLabel;
	
	public NoteEditDialog()
	{
		setWidget(uiBinder.createAndBindUi(this));
		
		// With no modality and no glass, the page behind stays usable. Auto-hide on history events
		// closes the dialog when the user navigates.
		setModal(false);
		setAutoHideOnHistoryEventsEnabled(true);
        setGlassEnabled(false);
		getCaption().asWidget().setVisible(false);
		errorLabel.setVisible(false);
		
		textArea.setTabIndex(1);
		saveButton.setTabIndex(2);
		cancelButton.setTabIndex(3);
	}
	
	void setPresenter(ChangelistPresenter presenter)
	{
		this.presenter = presenter;
	}

	void setNote(final int versionId, final String note)
	{
		this.versionId = versionId;
		textArea.setText(note);
	}
	
	@Override
	public void setVisible(boolean visible) 
	{
		// Focus is requested only after the dialog is made visible, because a browser element that
		// is not displayed cannot take focus.
		super.setVisible(visible);
		if(visible)
		{
			textArea.setFocus(true);
		}
	}
	
	private void save()
	{
		// versionId is whatever setNote last stored, or 0 if it was never called. A null presenter
		// here throws.
		presenter.saveNote(versionId, textArea.getText(), new AsyncCallback<Void>()
				{
					@Override
					public void onSuccess(Void result)
					{
						hide();
					}
					@Override
					public void onFailure(Throwable caught)
					{
						errorLabel.setText(caught.getMessage());
						errorLabel.setVisible(true);
					}
				});
	}
	
	@UiHandler("saveButton")
	void onSaveButtonClick(ClickEvent event) 
	{
		save();
	}
	@UiHandler("saveButton")
	void onSaveButtonKeyUp(KeyUpEvent event) 
	{
		// Key code 13 is Enter, so pressing Enter while the save button has focus also saves.
		if(13 == event.getNativeKeyCode())
			save();
	}
	
	private void cancel()
	{
		hide();
	}

	@UiHandler("cancelButton")
	void onCancelButtonClick(ClickEvent event) 
	{
		cancel();
	}
	@UiHandler("cancelButton")
	void onCancelButtonKeyUp(KeyUpEvent event) 
	{
		// Enter on the focused cancel button closes the dialog, just as a click does.
		if(13 == event.getNativeKeyCode())
			cancel();
	}
}
