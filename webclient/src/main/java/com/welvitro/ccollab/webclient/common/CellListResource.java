/*
 * Supplies CellList resources whose cell list style comes from CellListStyle.css, through one
 * shared INSTANCE made by GWT deferred binding; the empty CellListStyle interface only retypes
 * CellList.Style so the override can return it.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.user.cellview.client.CellList;

/**
 * Custom resources handler for CellList
 */
public interface CellListResource extends CellList.Resources
{
    public static CellListResource INSTANCE = GWT.create(CellListResource.class);
	interface CellListStyle extends CellList.Style
	{
		// stub class for CSS goodies
	}

	@Override
	@ClientBundle.Source("CellListStyle.css")
	CellListStyle cellListStyle();
}
