/*
 * Typed access to the CSS class names in pagedImage.css, reached through
 * IPagedImageResources.style().
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage;

import com.google.gwt.resources.client.CssResource;

public interface IPagedImageStyle extends CssResource
{
	String marker();

	String markerOffset();

	String hideMarkers();

	String selectedMarker();
	
	String labelInfo();
}
