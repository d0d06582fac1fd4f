/*
 * Sets the contract both changelist description layouts meet: setters for the header texts, access
 * to the description HTML and the two tool buttons, and updateDescription, which implementations
 * use to fix visibility once the description content is written.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.changelists;

import com.google.gwt.user.client.ui.HasHTML;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.common.ToolButton;

public interface IChangelistDescription extends IsWidget
{
	void setName(final String name);

	void setAuthor(String author);

	void setDate(String date);

	/**
	 * @return the description
	 */
	HasHTML getDescription();
	
	void updateDescription();
	
	void setHiddenRevertedFiles(String hiddenRevertedFiles);

	/**
	 * @return the deleteButton
	 */
	ToolButton getDeleteButton();

	/**
	 * @return the externalDiffButton
	 */
	ToolButton getExternalDiffButton();
}
