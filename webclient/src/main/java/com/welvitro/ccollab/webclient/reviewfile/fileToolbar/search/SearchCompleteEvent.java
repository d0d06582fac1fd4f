/*
 * A GWT event carrying the searched text, the result count and the first result index. dispatch
 * passes the three values straight to the handler's searchComplete.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar.search;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Tells that a search is done: the text searched for, the number of results and the index of the
 * result to show first.
 */
public class SearchCompleteEvent extends GwtEvent<SearchCompleteEvent.ISearchCompleteHandler>
{
	/**
	 * One shared type key: handlers register under it, and getAssociatedType returns it so the
	 * event bus routes this event to them.
	 */
	public static final Type<ISearchCompleteHandler> TYPE = new Type<ISearchCompleteHandler>();

	private final String needle;
	private final int numResults;
	private final int firstResult;

	public SearchCompleteEvent(String needle, int numResults, int firstResult)
	{
		this.needle = needle;
		this.numResults = numResults;
		this.firstResult = firstResult;
	}

	public interface ISearchCompleteHandler extends EventHandler
	{
		void searchComplete(String needle, int numResults, int firstResult);
	}

	@Override
	public Type<ISearchCompleteHandler> getAssociatedType()
	{
		return TYPE;
	}

	@Override
	protected void dispatch(ISearchCompleteHandler handler)
	{
		handler.searchComplete(needle, numResults, firstResult);
	}
}
