/*
 * Class names from pagedImageDiffSide.css for a side's panels, for the search, current-result, add
 * and delete highlight boxes, and for the drop-target and drag states.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side;

import com.google.gwt.resources.client.CssResource;

public interface IPagedImageDiffSideStyle extends CssResource
{
	String scaleOriginTopLeft();

	String panel();

	String focusPanel();

	String overlayPanel();

	String highlightsPanel();

	String highlightPanel();
	
	String searchHighlightBox();
	
	String currentSearchResultHighlightBox();

	String addHighlightBox();

	String deleteHighlightBox();

	String dropTarget();

	String dragOn();
}
