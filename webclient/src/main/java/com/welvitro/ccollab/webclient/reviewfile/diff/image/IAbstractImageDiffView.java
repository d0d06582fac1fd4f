/*
 * Defines the view methods shared by the side-by-side and over/under image diff views, on top of
 * the paged image diff view.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.image;

import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.side.IImageDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.side.ImageDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.IPagedImageDiffView;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.IPagedImageDiffSideView;

/**
 * Common view functionality of the Image Diff activity.
 */
public interface IAbstractImageDiffView extends IPagedImageDiffView<IAbstractImageDiffView, ImageDiffActivity, IImageDiffSideView, ImageDiffSideActivity>
{
	/**
	 * Applies the mouse tool type and lock flag to both sides.
	 */
	void setMouseToolType(IPagedImageDiffSideView.ToogleButtonType type, boolean isLock);

	/**
	 * Applies one zoom level to the displayed sides.
	 */
	void setZoomLevel(PagedImageDiffZoomLevel zoomLevel);
}
