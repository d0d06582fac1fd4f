/*
 * Mutable holder for one request to a paginated two-list multi-select. It carries the input name,
 * filter text, target page, the requested action, the item values, two flags and a JavaScript
 * snippet. It has no logic: every field stays null or false until its setter is called.
 */
package com.welvitro.html.form;

import java.util.List;

// class for the multi select two component pagination support
public class InputMultiSelectTwoPaginationModel
{
	private String inputName;
	private String filterStr;
	/**
	 * Boxed, so null can mean that no page number was given.
	 */
	private Integer pageNumber;
	private Action action;
	/**
	 * Stores the caller's list reference as is, without copying it.
	 */
	private List<String> items;
	private boolean moveAll;
	private boolean hideDisabled;
	private String jsCode;
	
	public String getInputName()
	{
		return inputName;
	}
	
	public void setInputName( String inputName )
	{
		this.inputName = inputName;
	}
	
	public String getFilterStr()
	{
		return filterStr;
	}
	
	public void setFilterStr( String filterStr )
	{
		this.filterStr = filterStr;
	}

	public Integer getPageNumber()
	{
		return pageNumber;
	}

	public void setPageNumber( Integer pageNumber )
	{
		this.pageNumber = pageNumber;
	}

	public Action getAction()
	{
		return action;
	}

	public void setAction( Action action )
	{
		this.action = action;
	}

	public List<String> getItems()
	{
		return items;
	}

	public void setItems( List<String> items )
	{
		this.items = items;
	}

	public boolean isMoveAll()
	{
		return moveAll;
	}

	public void setMoveAll( boolean moveAll )
	{
		this.moveAll = moveAll;
	}

	public boolean isHideDisabled()
	{
		return hideDisabled;
	}

	public void setHideDisabled( boolean hideDisabled )
	{
		this.hideDisabled = hideDisabled;
	}

	/**
	 * Seven request kinds. The AVAILABLE and CURRENT variants of FILTER and MOVETOPAGE name which
	 * of the two lists the request targets.
	 */
	public enum Action
	{
		ADD, REMOVE, FILTER_AVAILABLE, FILTER_CURRENT, MOVETOPAGE_AVAILABLE, MOVETOPAGE_CURRENT, HIDE_DISABLED
	};

	public String getJsCode()
	{
		return jsCode;
	}

	public void setJsCode( String jsCode )
	{
		this.jsCode = jsCode;
	}
}
