/*
 * Shows two image versions side by side in a UiBinder-built split panel, and exposes the panel and
 * both sides to the paged-image base class through getSplitter, getLeft and getRight. Tool and
 * zoom changes are pushed to both sides in the same call so they stay in step. For the drag and
 * pointer tools, the two-panel or one-panel helpers run once with each side as the first argument,
 * so both directions get wired. As a Guice singleton, one instance serves every injection.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.image;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Singleton;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.side.IImageDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.side.ImageDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.side.ImageSideBySideDiffSideViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.PagedImageSideBySideDiffViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.IPagedImageDiffSideView;

@Singleton
public class ImageSideBySideDiffViewImpl extends PagedImageSideBySideDiffViewImpl<IAbstractImageDiffView, ImageDiffActivity, IImageDiffSideView, ImageDiffSideActivity> implements IImageSideBySideDiffView
{
	interface ImageSideBySideDiffViewImplUiBinder extends UiBinder<Widget, ImageSideBySideDiffViewImpl>
	{
	}

	private static ImageSideBySideDiffViewImplUiBinder uiBinder = GWT.create(ImageSideBySideDiffViewImplUiBinder.class);

	@UiField
	SplitLayoutPanel layoutPanel;

	@UiField
	ImageSideBySideDiffSideViewImpl leftSide;

	@UiField
	ImageSideBySideDiffSideViewImpl rightSide;

	public ImageSideBySideDiffViewImpl()
	{
		// createAndBindUi fills layoutPanel, leftSide and rightSide, so it must run before any
		// method here touches them.
		initWidget(uiBinder.createAndBindUi(this));
	}

	@Override
	protected void onEnsureDebugId(String baseID)
	{
		super.onEnsureDebugId(baseID);

		// Child ids extend the base id, so a base of "diff" gives "diff.layout", "diff.left" and
		// "diff.right".
		layoutPanel.ensureDebugId(baseID + ".layout");
		leftSide.ensureDebugId(baseID + ".left");
		rightSide.ensureDebugId(baseID + ".right");
	}

	@Override
	public IReviewFileView.DiffHeaderType getHeaderType()
	{
		// A single-version header from the base class is kept; any other header type becomes
		// SIDE_BY_SIDE.
		if (super.getHeaderType() == IReviewFileView.DiffHeaderType.SINGLE_VERSION)
			return IReviewFileView.DiffHeaderType.SINGLE_VERSION;

		return IReviewFileView.DiffHeaderType.SIDE_BY_SIDE;
	}

	@Override
	public ImageSideBySideDiffSideViewImpl getLeft()
	{
		return leftSide;
	}

	@Override
	public ImageSideBySideDiffSideViewImpl getRight()
	{
		return rightSide;
	}

	@Override
	protected SplitLayoutPanel getSplitter()
	{
		return layoutPanel;
	}

	@Override
	public boolean hasDiffOrientation()
	{
		return true;
	}

	@Override
	public void setMouseToolType(IPagedImageDiffSideView.ToogleButtonType type, boolean isLock)
	{
		leftSide.setMouseToolType(type, isLock);
		rightSide.setMouseToolType(type, isLock);
		if (type == IPagedImageDiffSideView.ToogleButtonType.DRAG)
		{
			// isLock picks the helpers: false runs the two-panel drag-and-zoom calls, true gives
			// each side its own doDragAndZoom.
			if (!isLock)
			{
				doTwoPanelDragAndZoom(leftSide, rightSide, null, null);
				doTwoPanelDragAndZoom(rightSide, leftSide, null, null);
			}
			else
			{
				doDragAndZoom(leftSide);
				doDragAndZoom(rightSide);
			}
		}

		if (type == IPagedImageDiffSideView.ToogleButtonType.POINTER)
		{
			if (!isLock)
			{
				// Called in both orders, left then right and right then left, so each side is
				// wired against the other.
				doTwoPanelScrolling(leftSide, rightSide);
				doTwoPanelScrolling(rightSide, leftSide);

			}
			else
			{
				doOnePanelScrolling(leftSide, rightSide);
				doOnePanelScrolling(rightSide, leftSide);

			}
		}
	}

	@Override
	public void setZoomLevel(PagedImageDiffZoomLevel zoomLevel)
	{
		// Both sides get the same zoom level, so their images are shown at one scale.
		leftSide.setZoomLevel(zoomLevel);
		rightSide.setZoomLevel(zoomLevel);

	}

}
