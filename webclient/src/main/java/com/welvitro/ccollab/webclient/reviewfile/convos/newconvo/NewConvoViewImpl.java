/*
 * Builds the view for starting a new conversation: a prompt message, a location header showing
 * either an editable label box or a read-only location label, and the comment form. Selecting the
 * view swaps the prompt for the form, and allowLabelLocators decides which location control is
 * visible. Edits to the label box are passed to the presenter's labelChanged, which recomputes the
 * locator and the button states.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos.newconvo;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.convo.convoform.ConvoFormViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.convos.convo.AbstractFileConvoViewImpl;

/**
 * Implementation of INewConvoView
 **/
public class NewConvoViewImpl extends AbstractFileConvoViewImpl implements INewConvoView
{
	private static NewConvoViewImplUiBinder uiBinder = GWT.create(NewConvoViewImplUiBinder.class);

	interface NewConvoViewImplUiBinder extends UiBinder<Widget, NewConvoViewImpl>
	{
	}

	@UiField Label messageLabel;
	@UiField Widget locationHeader;
	@UiField ConvoFormViewImpl form;
	@UiField TextBox labelTextBox;
	@UiField Label locationLabel;

	/**
	 * Holds the last text pushed into the label box by setLocation or the HasText setter; typing
	 * in the box does not update it.
	 */
	private String label = "";

	public NewConvoViewImpl()
	{
		initWidget(uiBinder.createAndBindUi(this));

		this.getForm().getText().getElement().setId("commentTextarea");
		this.labelTextBox.getElement().setId("labelTextBox");
	}

	@Override
	protected void onEnsureDebugId(String baseID)
	{
		super.onEnsureDebugId(baseID);

		messageLabel.ensureDebugId(baseID + ".message");
		locationHeader.ensureDebugId(baseID + ".locationHeader");
		form.ensureDebugId(baseID + ".form");
		labelTextBox.ensureDebugId(baseID + ".label");
		locationLabel.ensureDebugId(baseID + ".location");
	}

	@Override
	public void setMessage(String message)
	{
		messageLabel.setText(message);
	}

	@Override
	public HasText getLabelTextBoxValue()
	{
		// Each call returns a new wrapper; getText reads the box live, so it reflects what the
		// user typed, while setText also records the value in label.
		return new HasText()
		{
			@Override
			public void setText(String text)
			{
				label = text;
				labelTextBox.setText(text);
			}

			@Override
			public String getText()
			{
				return labelTextBox.getText();
			}
		};
	}

	@Override
	public void allowLabelLocators(boolean allow)
	{
		// Exactly one of the two location controls is shown: the editable box when labels are
		// allowed, otherwise the read-only label.
		labelTextBox.setVisible(allow);
		locationLabel.setVisible(!allow);
	}

	@Override
	public void setLocation(String text)
	{
		// Both controls get the same text, so whichever one allowLabelLocators made visible shows
		// the current location.
		labelTextBox.setText(text);
		label = text;
		locationLabel.setText(text);
	}

	@Override
	public ConvoFormViewImpl getForm()
	{
		return form;
	}

	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		form.setVisible(selected);
		messageLabel.setVisible(!selected);
		// Example: when unselected, a document view still shows the header because its label box
		// is visible, while a text-file view hides it until selected.
		locationHeader.setVisible(selected || labelTextBox.isVisible());
	}

	@Override
	public void setButtonsEnabled(String whyNotEnableCommentAndDefect, String whyNotEnableComment, String whyNotEnableDefect)
	{
		form.setEnableButtons(whyNotEnableCommentAndDefect, whyNotEnableComment, whyNotEnableDefect);
	}

	/**
	 * Assumes the presenter set through setPresenter is a NewConvoActivity; the DOM change event
	 * fires when the box loses focus after an edit, not on each keystroke.
	 */
	@UiHandler("labelTextBox") void onLabelTextBoxChange(ChangeEvent event)
	{
		((NewConvoActivity)presenter).labelChanged();
	}
}
