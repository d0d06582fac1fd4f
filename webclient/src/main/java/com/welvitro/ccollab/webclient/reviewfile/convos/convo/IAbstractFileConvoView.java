/*
 * Contract shared by existing and new file conversation views: a widget that reports focus and
 * mouse events, keeps a presenter that supplies its locator, tracks selection and exposes its
 * comment form.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos.convo;

import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.dom.client.HasMouseDownHandlers;
import com.google.gwt.event.dom.client.HasMouseUpHandlers;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.webclient.common.convo.convoform.IConvoFormView;

/**
 * UI for a conversation related to a file version. Allows the creation of a new conversation.
 */
public interface IAbstractFileConvoView extends IsWidget, HasFocusHandlers,
		HasMouseDownHandlers, HasMouseUpHandlers 
{
	public interface IPresenter
	{
		/**
		 * NewConvoActivity implements this by returning the locator it currently holds, which
		 * changes on selection events and label edits.
		 */
		QualifiedLocator getLocator();
	}

	void setPresenter(IPresenter presenter);

	IPresenter getPresenter();

	public int getCenterPosition();

	public void setSelected(boolean selected);
	public boolean isSelected();
	
	void focus();

	IConvoFormView getForm();
}
