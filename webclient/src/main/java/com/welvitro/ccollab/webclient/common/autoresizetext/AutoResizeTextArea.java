/*
 * Fits its height to its content by setting the height to auto and then to the scroll height. This
 * happens on key up, on change, on setText and once after attach.
 */
package com.welvitro.ccollab.webclient.common.autoresizetext;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.TextArea;

/**
 * A text area whose height follows its text: it grows and shrinks as the text is typed or set,
 * so no scroll bar shows.
 */
public class AutoResizeTextArea extends TextArea
{
	public AutoResizeTextArea()
	{
		// Users cannot drag the size, which the next resize would undo anyway.
		getElement().getStyle().setProperty("resize", "none");
		// No vertical scroll bar shows, since the height always covers the content.
		getElement().getStyle().setProperty("overflowY", "hidden");
		addKeyUpHandler(new KeyUpHandler()
		{
			@Override
			public void onKeyUp(KeyUpEvent event)
			{
				resize();
			}
		});
		addChangeHandler(new ChangeHandler()
		{
			@Override
			public void onChange(ChangeEvent event)
			{
				resize();
			}
		});
	}

	@Override
	public void setText(String text)
	{
		// Text set by code fires no key up or change event, so the area resizes here.
		super.setText(text);
		resize();
	}

	@Override
	protected void onLoad()
	{
		super.onLoad();
		// Sizes are known only once the area is attached and laid out.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
		{
			@Override
			public void execute()
			{
				resize();
			}
		});
	}

	private void resize()
	{
		// While detached nothing is measured; onLoad resizes once the area is attached.
		if (!isAttached())
		{
			return;
		}
		// Shrinks first, so the scroll height measures the text alone.
		getElement().getStyle().setProperty("height", "auto");
		getElement().getStyle().setProperty("height", getElement().getScrollHeight() + "px");
	}
}
