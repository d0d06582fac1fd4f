/*
 * Wraps one of two changelist description layouts in a single widget and forwards every interface
 * call to it. It uses the compact layout when the client is in compact view and the two-column
 * layout otherwise. The choice is made once in the constructor, so a later change of view mode
 * does not swap the layout of an existing widget.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.changelists;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasHTML;
import com.welvitro.ccollab.webclient.common.ToolButton;
import com.welvitro.ccollab.webclient.common.WebClientUtils;

public class ChangelistDescriptionWidget extends Composite implements IChangelistDescription
{
	private IChangelistDescription changelistDescription;

	public ChangelistDescriptionWidget()
	{
		changelistDescription = WebClientUtils.isCompactView() ? new CompactChangelistDescription() : new TwoColumnChangelistDescriptionWidget();
		
		// The chosen layout becomes this composite's root widget, so it must be built before
		// initWidget is called.
		initWidget(changelistDescription.asWidget());
	}

	@Override
	public HasHTML getDescription()
	{
		return changelistDescription.getDescription();
	}

	@Override
	public void updateDescription()
	{
		changelistDescription.updateDescription();
	}

	@Override
	public void setAuthor(String author)
	{
		changelistDescription.setAuthor(author);
	}

	@Override
	public void setDate(String date)
	{
		changelistDescription.setDate(date);
	}

	@Override
	public void setName(String name)
	{
		changelistDescription.setName(name);
	}

	@Override
	public void setHiddenRevertedFiles(String text)
	{
		changelistDescription.setHiddenRevertedFiles(text);
	}

	@Override
	public ToolButton getDeleteButton()
	{
		return changelistDescription.getDeleteButton();
	}

	@Override
	public ToolButton getExternalDiffButton()
	{
		return changelistDescription.getExternalDiffButton();
	}

}
