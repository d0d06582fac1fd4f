/*
 * Event that reports a diff is ready together with a Boolean status. TYPE is the shared key for
 * registering handlers, and dispatch hands the status unchanged to each handler's update method.
 */
package com.welvitro.ccollab.webclient.reviewfile.event;

import com.google.web.bindery.event.shared.Event;

public class DiffReadyEvent extends Event<DiffReadyEvent.DiffReadyHandler>
{
	private final Boolean status;
	public static final Event.Type<DiffReadyHandler> TYPE = new Type<DiffReadyHandler>();

	public DiffReadyEvent(Boolean status)
	{
		this.status = status;
	}

	public interface DiffReadyHandler
	{
		void update(Boolean status);
	}

	@Override
	public Type<DiffReadyHandler> getAssociatedType()
	{
		return TYPE;
	}

	@Override
	protected void dispatch(DiffReadyHandler handler)
	{
		handler.update(status);
	}
}
