/*
 * Event that reports search readiness with a Boolean status. Handlers register under the shared
 * TYPE key, and dispatch passes the status to each handler's update method.
 */
package com.welvitro.ccollab.webclient.reviewfile.event;

import com.google.web.bindery.event.shared.Event;

public class SearchReadyEvent extends Event<SearchReadyEvent.SearchReadyHandler>
{
	/**
	 * Boxed Boolean, so a null status is allowed and reaches handlers as null.
	 */
	private final Boolean status;
	public static final Event.Type<SearchReadyHandler> TYPE = new Event.Type<SearchReadyHandler>();

	public SearchReadyEvent(Boolean status)
	{
		this.status = status;
	}

	public interface SearchReadyHandler
	{
		void update(Boolean status);
	}

	@Override
	public Event.Type<SearchReadyHandler> getAssociatedType()
	{
		return TYPE;
	}

	@Override
	protected void dispatch(SearchReadyHandler handler)
	{
		handler.update(status);
	}
}
