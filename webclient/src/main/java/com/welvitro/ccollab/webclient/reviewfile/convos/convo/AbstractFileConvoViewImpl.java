/*
 * The base view for one conversation of the file screen. It keeps the presenter and the selected
 * flag, styles the selection, and forwards focus to the form that each subclass supplies through
 * getForm. Mouse handlers go on the whole view's element, while focus handlers go on the form's
 * text box.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos.convo;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.welvitro.ccollab.webclient.common.convo.convoform.ConvoFormViewImpl;

/**
 * What the views of the file conversations area share: the presenter giving the location, the
 * selection (shown with the selected style) and the form whose text box takes the focus.
 */
public abstract class AbstractFileConvoViewImpl extends Composite implements IAbstractFileConvoView
{
	private static final ICommonFileConvoResources RESOURCES = GWT.create(ICommonFileConvoResources.class);

	/**
	 * Injects the shared stylesheet once, when the class loads, before any view can set the
	 * selected style.
	 */
	static
	{
		RESOURCES.style().ensureInjected();
	}

	/**
	 * Null while no presenter drives the view.
	 */
	protected IPresenter presenter;

	protected boolean selected;

	@Override
	public abstract ConvoFormViewImpl getForm();

	@Override
	public void setPresenter(IPresenter presenter)
	{
		this.presenter = presenter;
	}

	@Override
	public IPresenter getPresenter()
	{
		return presenter;
	}

	/**
	 * @return the middle of the view, in pixels from the top of the scrolled area
	 */
	@Override
	public int getCenterPosition()
	{
		// Offset top plus half the height in integer division: a view at 300 px that is 101 px
		// tall gives 300 + 50 = 350.
		return getElement().getOffsetTop() + getOffsetHeight() / 2;
	}

	@Override
	public void setSelected(boolean selected)
	{
		// The flag and the style are set together, so isSelected matches the style shown.
		this.selected = selected;
		setStyleName(RESOURCES.style().selected(), selected);
	}

	@Override
	public boolean isSelected()
	{
		return selected;
	}

	@Override
	public void focus()
	{
		getForm().focusTextBox();
	}

	/**
	 * Focus handlers hear the focus of the form's text box.
	 */
	@Override
	public HandlerRegistration addFocusHandler(FocusHandler handler)
	{
		return getForm().addFocusHandler(handler);
	}

	@Override
	public HandlerRegistration addMouseDownHandler(MouseDownHandler handler)
	{
		return addDomHandler(handler, MouseDownEvent.getType());
	}

	@Override
	public HandlerRegistration addMouseUpHandler(MouseUpHandler handler)
	{
		return addDomHandler(handler, MouseUpEvent.getType());
	}
}
