package com.welvitro.ccollab.webclient.reviewfile.convos.convo;

import com.google.gwt.dom.client.DataTransfer;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasDragStartHandlers;
import com.google.gwt.safehtml.shared.SafeUri;
import com.welvitro.ccollab.webclient.common.convo.IConvoView;
import com.welvitro.ccollab.webclient.reviewfile.FileConvoState;

/**
 * UI for a conversation related to a file version. Allows the creation of a new conversation.
 */
public interface IFileConvoView extends IAbstractFileConvoView, HasDragStartHandlers
{
	IConvoView getConvoView();

	void setConvoTitle(String title);

	void setUri(SafeUri uri);

	/**
	 * Read by setConvoState for the icon alt text, so set this first.
	 */
	void setDefectsLabel(String defectsLabel);

	void setConvoState(FileConvoState state);

	void setExpanded(boolean expanded);

	/**
	 * The implementation forces this to false on IE.
	 */
	void setDraggable(boolean draggable);

	/**
	 * Can be used by a DnD system to start a drag operation.
	 *
	 * @param dataTransfer Object containing the data to be transferred in a valid DataTransfer format.
	 */
	void startDrag(DataTransfer dataTransfer);

	/**
	 * Listens to clicks anywhere on the header; no registration is returned.
	 */
	void addHeaderHandler(ClickHandler handler);
}
