/*
 * A GWT event carrying one result index, which is passed unchanged to searchResultSelected when
 * the event is dispatched.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar.search;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * Asks the shown diff to reveal one result of the last search, by its index.
 */
public class SearchResultSelectedEvent extends GwtEvent<SearchResultSelectedEvent.ISearchResultSelectedHandler>
{
	public static final Type<ISearchResultSelectedHandler> TYPE = new Type<ISearchResultSelectedHandler>();

	/**
	 * The index is passed unchanged; any rule about its range is up to the handler.
	 */
	private final int resultIndex;

	public SearchResultSelectedEvent(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	public interface ISearchResultSelectedHandler extends EventHandler
	{
		void searchResultSelected(int resultIndex);
	}

	@Override
	public Type<ISearchResultSelectedHandler> getAssociatedType()
	{
		return TYPE;
	}

	@Override
	protected void dispatch(ISearchResultSelectedHandler handler)
	{
		handler.searchResultSelected(resultIndex);
	}
}
