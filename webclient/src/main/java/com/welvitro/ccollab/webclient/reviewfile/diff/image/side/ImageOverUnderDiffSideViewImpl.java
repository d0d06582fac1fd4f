/*
 * Renders one image layer of an over-under diff inside a scroll panel supplied by the caller, with
 * adjustable transparency.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.image.side;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.PagedImageDiffSideViewImpl;

public class ImageOverUnderDiffSideViewImpl extends PagedImageDiffSideViewImpl<IImageDiffSideView, ImageDiffSideActivity> implements IImageDiffSideView
{

	public ImageOverUnderDiffSideViewImpl(ScrollPanel container)
	{
		super(container);
	}

	@Override
	public boolean hasSideScroll()
	{
		// Returns false, so this side reports no scrolling of its own.
		return false;
	}

	public void setTransparency(int transparencyPercent)
	{
		// Transparency becomes opacity: 30 percent transparency gives 70 / 100. = 0.7, set on the
		// image's style.
		int opacityPercent = 100 - transparencyPercent;
		Style imageStyle = image.getElement().getStyle();
		imageStyle.setOpacity(opacityPercent / 100.);
	}
}
