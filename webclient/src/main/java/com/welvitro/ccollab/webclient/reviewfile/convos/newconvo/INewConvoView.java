/*
 * View contract for starting a new conversation, adding a prompt message, a label box or location
 * text, and button states.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos.newconvo;

import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasVisibility;
import com.welvitro.ccollab.webclient.common.convo.convoform.IConvoFormView;
import com.welvitro.ccollab.webclient.reviewfile.convos.convo.IAbstractFileConvoView;

public interface INewConvoView extends IAbstractFileConvoView, HasVisibility
{
	public IConvoFormView getForm();

	public void setMessage(String messageText);
	public HasText getLabelTextBoxValue();

	public void allowLabelLocators(boolean allow);
	public void setLocation(String location);

	/**
	 * Each argument is a reason text that blocks a button group; NewConvoActivity passes null when
	 * nothing blocks that group.
	 */
	public void setButtonsEnabled(String whyNotPublishNewComment, String whyNotPublishNewTopic, String whyNotAssignNewDefect);
}
