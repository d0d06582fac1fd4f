/*
 * Builds the two-column changelist header from a UiBinder template. It shows the name, author,
 * date, hidden reverted files text and the description, and hands its delete and external diff
 * buttons to callers. Callers write the description through getDescription, then call
 * updateDescription. That call shows the description and its heading label together only when the
 * rendered text is non-empty. There is no toggle here, so a present description is always
 * displayed.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.changelists;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.ToolButton;

public class TwoColumnChangelistDescriptionWidget extends Composite implements IChangelistDescription
{
	interface TwoColumnChangelistDescriptionWidgetUiBinder extends UiBinder<Widget, TwoColumnChangelistDescriptionWidget> {}
	private static TwoColumnChangelistDescriptionWidgetUiBinder uiBinder = GWT.create(TwoColumnChangelistDescriptionWidgetUiBinder.class);
	
	@UiField
	InlineLabel nameLabel;
	@UiField
	InlineLabel authorLabel;
	@UiField
	InlineLabel dateLabel;
	@UiField
	InlineLabel hiddenRevertedFilesLabel;
	@UiField
	ToolButton deleteButton;
	@UiField
	ToolButton externalDiffButton;
	@UiField
	Label descriptionLabel;
	@UiField
	HTML changelistCommentHtml;

	public TwoColumnChangelistDescriptionWidget()
	{
		// All @UiField members are filled by createAndBindUi, so no setter or getter may run
		// before this returns.
		initWidget(uiBinder.createAndBindUi(this));
	}
	
	@Override
	protected void onEnsureDebugId(String baseID)
	{
		// Debug ids follow the base id; for example, base "cl" gives "cl.dateLabel". The heading
		// label and the buttons get none.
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
		// getText reads the rendered text, so markup with no visible text counts as empty and
		// hides both parts.
		String descriptionText = changelistCommentHtml.getText();
		boolean hasDescription = !Strings.isNullOrEmpty(descriptionText);
		// The heading and the body are switched together, so the heading never shows without a
		// description under it.
		descriptionLabel.setVisible(hasDescription);
		changelistCommentHtml.setVisible(hasDescription);
	}
	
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
}
