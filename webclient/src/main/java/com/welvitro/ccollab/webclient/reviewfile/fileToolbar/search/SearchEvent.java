/*
 * A GWT event carrying only the searched text. Handlers registered under TYPE receive it through
 * search when the event is fired.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar.search;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Asks the shown diff to search for a text; the diff answers with a {@link SearchCompleteEvent}.
 */
public class SearchEvent extends GwtEvent<SearchEvent.ISearchHandler>
{
	/**
	 * A single static key shared by every instance, used both to register handlers and to route
	 * the event.
	 */
	public static final Type<ISearchHandler> TYPE = new Type<ISearchHandler>();

	private final String needle;

	public SearchEvent(String needle)
	{
		this.needle = needle;
	}

	public interface ISearchHandler extends EventHandler
	{
		void search(String needle);
	}

	@Override
	public Type<ISearchHandler> getAssociatedType()
	{
		return TYPE;
	}

	@Override
	protected void dispatch(ISearchHandler handler)
	{
		handler.search(needle);
	}
}
