package com.welvitro.ccollab.webclient.common;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.user.cellview.client.DataGrid;

/**
 * Custom resources handler for DataGrid
 */
public interface DataGridResource extends DataGrid.Resources
{
    DataGridResource INSTANCE = GWT.create(DataGridResource.class);
	interface DataGridStyle extends DataGrid.Style
	{
		// stub class for CSS goodies
	}

	/**
	 * Replaces DataGrid's default styles with DataGridStyle.css, whose class names must match
	 * DataGrid.Style.
	 */
	@Override
	@ClientBundle.Source("DataGridStyle.css")
	DataGridStyle dataGridStyle();
}
