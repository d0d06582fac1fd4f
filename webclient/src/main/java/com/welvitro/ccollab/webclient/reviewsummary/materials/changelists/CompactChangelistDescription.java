/*
 * Builds the compact changelist header from a UiBinder template, with a comment area that a toggle
 * button opens and closes. Callers write HTML into the object returned by getDescription, then
 * call updateDescription. That call hides the toggle when there is no text and shows the comment
 * only while the toggle is down. Toggle clicks later switch the comment directly. The comment
 * starts hidden, so nothing shows until one of these two paths opens it.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.changelists;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.ToolButton;
import com.welvitro.ccollab.webclient.common.ToolToggleButton;

public class CompactChangelistDescription extends Composite implements IChangelistDescription
{
	interface CompactChangelistDescriptionUiBinder extends UiBinder<Widget, CompactChangelistDescription> {}
	private static CompactChangelistDescriptionUiBinder uiBinder = GWT.create(CompactChangelistDescriptionUiBinder.class);
	
	@UiField
	Label nameLabel;
	@UiField
	InlineLabel authorLabel;
	@UiField
	InlineLabel dateLabel;
	@UiField
	HTML changelistCommentHtml;
	@UiField
	InlineLabel hiddenRevertedFilesLabel;
	@UiField
	ToolButton deleteButton;
	@UiField
	ToolButton externalDiffButton;
	@UiField
	ToolToggleButton toggleCommentsButton;
	
	public CompactChangelistDescription()
	{
		initWidget(uiBinder.createAndBindUi(this));
		
		// The comment starts hidden so it appears only after updateDescription finds text with the
		// toggle down, or after the user presses the toggle.
		changelistCommentHtml.setVisible(false);
	}
	
	@Override
	protected void onEnsureDebugId(String baseID)
	{
		super.onEnsureDebugId(baseID);
		nameLabel.ensureDebugId(baseID + ".nameLabel");
		authorLabel.ensureDebugId(baseID + ".authorLabel");
		dateLabel.ensureDebugId(baseID + ".dateLabel");
		changelistCommentHtml.ensureDebugId(baseID + ".changelistCommentHtml");
		hiddenRevertedFilesLabel.ensureDebugId(baseID + ".hiddenRevertedFilesLabel");
	}
	
	public void setName(final String name)
	{
		nameLabel.setText(name);
	}

	public void setAuthor(String author)
	{
		authorLabel.setText(author);
	}

	public void setDate(String date)
	{
		dateLabel.setText(date);
	}

	/**
	 * @return the description
	 */
	public HasHTML getDescription()
	{
		return changelistCommentHtml;
	}
	
	@Override
	public void updateDescription()
	{
		// getText returns the rendered text, not the markup, so HTML that holds only tags and no
		// text counts as no description.
		String descriptionText = changelistCommentHtml.getText();
		boolean hasDescription = !Strings.isNullOrEmpty(descriptionText);
		
		toggleCommentsButton.setVisible(hasDescription);
		// The comment stays hidden when there is no text, even if the toggle was left down, and
		// also whenever the toggle is up.
		changelistCommentHtml.setVisible(hasDescription && toggleCommentsButton.isDown());
	}
	
	@Override
	public void setHiddenRevertedFiles(String hiddenRevertedFiles)
	{
		hiddenRevertedFilesLabel.setText(hiddenRevertedFiles);
	}

	/**
	 * @return the deleteButton
	 */
	@Override
	public ToolButton getDeleteButton()
	{
		return deleteButton;
	}

	/**
	 * @return the externalDiffButton
	 */
	@Override
	public ToolButton getExternalDiffButton()
	{
		return externalDiffButton;
	}
	
	@UiHandler("toggleCommentsButton")
	public void toggleCommentsButtonClick(ClickEvent event)
	{
		// Visibility follows the toggle state after the click and does not recheck the text;
		// updateDescription keeps the toggle hidden when the text is empty.
		boolean isCommentsNeeded = toggleCommentsButton.isDown();
		changelistCommentHtml.setVisible(isCommentsNeeded);
	}
}
