/*
 * Bundles the five drag handler interfaces of a drop target in one class with empty methods. One
 * object can then be added for all of them, and a subclass overrides only what it needs.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.event.dom.client.DragEndEvent;
import com.google.gwt.event.dom.client.DragEndHandler;
import com.google.gwt.event.dom.client.DragEnterEvent;
import com.google.gwt.event.dom.client.DragEnterHandler;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragLeaveHandler;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;

/**
 * One handler for the drag and drop events of a drop target; subclasses override the events they
 * want. Drag over is accepted by default (its default action is prevented), as a browser drops
 * only where drag over was.
 */
public class DragDropEventHandlerAdapter implements DragEnterHandler, DragLeaveHandler, DragOverHandler, DragEndHandler, DropHandler
{
	@Override
	public void onDragEnter(DragEnterEvent event)
	{
	}

	@Override
	public void onDragLeave(DragLeaveEvent event)
	{
	}

	@Override
	public void onDragOver(DragOverEvent event)
	{
		// A subclass that overrides onDragOver must prevent the default itself or call super;
		// otherwise the browser fires no drop on the target.
		event.preventDefault();
	}

	@Override
	public void onDragEnd(DragEndEvent event)
	{
	}

	@Override
	public void onDrop(DropEvent event)
	{
	}
}
