/*
 * Builds the widget for one existing file conversation: a header holding a state icon, a title
 * link and a drag handle, above a conversation widget that can be shown or hidden. Header clicks
 * toggle the conversation's visibility, except the click that ends a press which began while the
 * conversation was unselected; the mouseDown flag carries that press from the mouse-down handler
 * to the click handler, and setSelected(false) clears it. Call setDefectsLabel before
 * setConvoState, because the icon's alt text is built from the stored defects label. Drag support
 * is off until setDraggable(true), and drags can only start from the handle.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos.convo;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DataTransfer;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.convo.ConvoViewImpl;
import com.welvitro.ccollab.webclient.common.convo.IConvoView;
import com.welvitro.ccollab.webclient.common.convo.convoform.ConvoFormViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.FileConvoState;
import com.welvitro.ccollab.webclient.reviewfile.FileConvoStateIcon;

/**
 * File Convo view implementation with drag-and-drop support.
 */
public class FileConvoViewImpl extends AbstractFileConvoViewImpl implements IFileConvoView
{
	private static FileConvoViewImplUiBinder uiBinder = GWT.create(FileConvoViewImplUiBinder.class);

	interface FileConvoViewImplUiBinder extends UiBinder<Widget, FileConvoViewImpl>
	{
	}

	@UiField IWebclientResources common;

	@UiField Image image;
	@UiField Anchor label;
	@UiField InlineHTML dragHandle;
	@UiField ConvoViewImpl convoWidget;
	@UiField ICommonFileConvoResources commonFileConvo;
	@UiField HTMLPanel headerPanel;
	@UiField FocusPanel headerWrapper;

	private String defectsLabel;

	/**
	 * Keep track of whether mouse button is pressed on header panel.
	 */
	boolean mouseDown = false;

	public FileConvoViewImpl()
	{
		initWidget(uiBinder.createAndBindUi(this));
		// Must follow initWidget, because getForm delegates to convoWidget, which the UiBinder
		// only fills in during createAndBindUi; the fixed id lets the conversation's text area be
		// found in the page.
		this.getForm().getText().getElement().setId("fileCommentTextarea");

		// Starts with the drag handle hidden and its draggable attribute off, so a conversation
		// can only be dragged once a caller enables it.
		setDraggable(false);
	}


	@Override
	protected void onEnsureDebugId(String baseID)
	{
		super.onEnsureDebugId(baseID);
		image.ensureDebugId(baseID + ".image");
		label.ensureDebugId(baseID + ".label");
		convoWidget.ensureDebugId(baseID + ".convo");
		headerPanel.ensureDebugId(baseID + ".header");
		headerWrapper.ensureDebugId(baseID + ".headerWrapper");
	}

	@Override
	public IConvoView getConvoView()
	{
		return convoWidget;
	}

	@Override
	public void setConvoTitle(String title)
	{
		label.setText(title);
	}

	@Override
	public void setUri(SafeUri uri)
	{
		label.setHref(uri.asString());
	}

	@Override
	public void setDefectsLabel(String defectsLabel)
	{
		this.defectsLabel = defectsLabel;
	}

	@Override
	public void setConvoState(FileConvoState state)
	{
		image.setResource(FileConvoStateIcon.getImage(state));
		// Uses whatever defectsLabel was last stored, so a state set before setDefectsLabel is
		// called gets alt text built from null.
		image.setAltText(FileConvoStateIcon.getAltText(state, defectsLabel));
		// The unread style is added only for UNREAD and removed for every other state, so
		// switching away from UNREAD clears the highlight.
		headerPanel.setStyleName(commonFileConvo.style().unreadHeader(), state == FileConvoState.UNREAD);
	}

	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		// Selecting always reveals the conversation; deselecting leaves its visibility as is but
		// drops any pending press, so a stale flag cannot swallow the next header click.
		if (selected)
		{
			convoWidget.setVisible(true);
		}
		else
		{
			mouseDown = false;
		}
	}

	@Override
	public void setExpanded(boolean expanded)
	{
		convoWidget.setVisible(expanded);
	}

	@Override
	public void setDraggable(boolean draggable)
	{
		// On Internet Explorer the argument is overridden, so the handle stays hidden and not
		// draggable whatever the caller asks.
		if (WebClientUtils.isIE())
		{
			draggable = false;
		}
		dragHandle.setVisible(draggable);
		// The element's draggable attribute takes the text "true" or "false", not a boolean.
		String allowDragEvents = draggable? "true" : "false";
		dragHandle.getElement().setDraggable(allowDragEvents);
	}

	/**
	 * Can be used by a DnD system to start a drag operation.
	 *
	 * @param dataTransfer Object containing the data to be transferred in a valid DataTransfer format.
	 */
	@Override
	public native void startDrag(DataTransfer dataTransfer) /*-{
		// Add the data to the event.
		var drag = dataTransfer.override;

		// Call the actual object's native data transfer method.
		dataTransfer.setData(drag.format, drag.data);
	}-*/;

	@Override
	public HandlerRegistration addDragStartHandler(DragStartHandler handler)
	{
		// Handlers attach to the handle, not the whole header, so a drag starts only from the
		// handle.
		return dragHandle.addDragStartHandler(handler);
	}

	@UiHandler("headerWrapper")
	void onHeaderPanelMouseDown(MouseDownEvent event)
	{
		// Uses the inherited selected flag: a press on an unselected header is remembered, so the
		// click it produces selects rather than collapses.
		if (!selected)
		{
			mouseDown = true;
		}
	}

	@UiHandler("headerWrapper")
	void onHeaderPanelClick(ClickEvent event)
	{
		// Example: for an unselected conversation, mouse-down sets the flag and the click only
		// clears it, leaving visibility unchanged; for a selected one the flag stays false, so
		// each click flips the conversation between shown and hidden.
		if (mouseDown)
		{
			mouseDown = false;
		}
		else
		{
			convoWidget.setVisible(!convoWidget.isVisible());
		}
	}

	@UiHandler("label")
	void onLabelClick(ClickEvent event)
	{
		event.preventDefault(); // Keep the anchor from following its link
	}

	@Override
	public void addHeaderHandler(ClickHandler handler)
	{
		// The handler is added to the same header wrapper whose clicks drive the visibility toggle
		// above.
		headerWrapper.addHandler(handler, ClickEvent.getType());
	}

	@Override
	public ConvoFormViewImpl getForm()
	{
		// The form belongs to the embedded conversation widget, so the text area id set in the
		// constructor lives there.
		return convoWidget.getForm();
	}
}
