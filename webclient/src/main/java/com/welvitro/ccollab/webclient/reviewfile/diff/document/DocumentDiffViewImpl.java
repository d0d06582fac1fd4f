/*
 * Lays out two document side views in a split layout panel and sends the toolbar's mouse-tool and
 * zoom choices to both of them. The inherited paged-image side-by-side base reaches the sides and
 * the splitter through getLeft, getRight and getSplitter. setMouseToolType first gives the tool to
 * both sides. For the drag tool it then wires dragging and zooming, linked or separate. For the
 * pointer tool it wires page scrolling and turning, using the display order to pair views with the
 * before and after versions. The pointer wiring reads the presenter, so it only runs once a
 * presenter is set.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.document;

import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.google.inject.Singleton;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewfile.diff.DiffSide;
import com.welvitro.ccollab.webclient.reviewfile.diff.document.side.DocumentDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.document.side.DocumentDiffSideViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.document.side.IDocumentDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.PagedImageSideBySideDiffViewImpl;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.IPagedImageDiffSideView;

/**
 * One shared instance serves every document diff: the two pages side by side in a split panel.
 */
@Singleton
public class DocumentDiffViewImpl extends PagedImageSideBySideDiffViewImpl<IDocumentDiffView, DocumentDiffActivity, IDocumentDiffSideView, DocumentDiffSideActivity> implements IDocumentDiffView
{
	private final SplitLayoutPanel layoutPanel = new SplitLayoutPanel();
	/**
	 * Both sides are made once with the view, and getLeft and getRight always return these same
	 * instances, which the singleton reuses for every diff.
	 */
	private final DocumentDiffSideViewImpl leftSide = new DocumentDiffSideViewImpl();
	private final DocumentDiffSideViewImpl rightSide = new DocumentDiffSideViewImpl();

	public DocumentDiffViewImpl()
	{
		// The left side is docked west with a starting size of 0. The right side is added last
		// because a split layout panel's center widget must come after its docked ones.
		layoutPanel.addWest(leftSide, 0);
		layoutPanel.add(rightSide);
		initWidget(layoutPanel);
	}

	/**
	 * Child ids extend the base id, so base "diff" gives "diff.layout", "diff.left" and
	 * "diff.right".
	 */
	@Override
	protected void onEnsureDebugId(String baseID)
	{
		super.onEnsureDebugId(baseID);

		layoutPanel.ensureDebugId(baseID + ".layout");
		leftSide.ensureDebugId(baseID + ".left");
		rightSide.ensureDebugId(baseID + ".right");
	}

	@Override
	public IReviewFileView.DiffHeaderType getHeaderType()
	{
		// Any header type from the base other than single version is reported as side by side.
		if (super.getHeaderType() == IReviewFileView.DiffHeaderType.SINGLE_VERSION)
			return IReviewFileView.DiffHeaderType.SINGLE_VERSION;

		return IReviewFileView.DiffHeaderType.SIDE_BY_SIDE;
	}

	@Override
	public DocumentDiffSideViewImpl getLeft()
	{
		return leftSide;
	}

	@Override
	public DocumentDiffSideViewImpl getRight()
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
		// The left and right layout is fixed in the constructor, so this view reports no
		// orientation.
		return false;
	}

	@Override
	public void setMouseToolType(IPagedImageDiffSideView.ToogleButtonType type, boolean isLock, DisplayOrder displayOrder)
	{
		// Both sides get the tool before any wiring below. For a tool other than drag or pointer,
		// this is the only step taken.
		leftSide.setMouseToolType(type, isLock);
		rightSide.setMouseToolType(type, isLock);
		if (type == IPagedImageDiffSideView.ToogleButtonType.DRAG)
		{
			// Unlocked, either side drives the other; locked, each side drags and zooms alone.
			if (!isLock)
			{
				// Each call wires one side to drive the other, so the two calls with the roles
				// swapped link the sides in both directions.
				doTwoPanelDragAndZoom(leftSide, rightSide, null, null);
				doTwoPanelDragAndZoom(rightSide, leftSide, null, null);
			}
			else
			{
				doDragAndZoom(leftSide);
				doDragAndZoom(rightSide);
			}
		}

		// The pointer wiring needs the presenter's versions and pages, so it is skipped while no
		// presenter is set.
		if (type == IPagedImageDiffSideView.ToogleButtonType.POINTER && presenter != null)
		{
			// The same display order picks both the views and the DiffSide values, so each view
			// stays paired with its side. For example, if the order puts after on the right,
			// afterView is rightSide and afterSide is RIGHT.
			DocumentDiffSideViewImpl afterView = displayOrder.getAfter(leftSide, rightSide);
			DocumentDiffSideViewImpl beforeView = displayOrder.getBefore(leftSide, rightSide);
			DiffSide afterSide = displayOrder.getAfter(DiffSide.LEFT, DiffSide.RIGHT);
			DiffSide beforeSide = displayOrder.getBefore(DiffSide.LEFT, DiffSide.RIGHT);
			if (!presenter.hasBeforeSide())
			{
				// One document: only its own pages turn. The page methods name the side they
				// turn "before", so the after side goes in that place.
				doOnePanelScrollingAndIteratePages(afterView, beforeView, presenter.getBeforeVersion(), presenter.getAfterVersion(),
						presenter.getBeforePage(), presenter.getAfterPage(), beforeSide, afterSide, presenter);
			}
			else if (!isLock)
			{
				// These are the same arguments as the first locked call below, given to the
				// two-panel method instead.
				doTwoPanelScrollingAndIteratePages(beforeView, afterView, presenter.getAfterVersion(), presenter.getBeforeVersion(),
						presenter.getAfterPage(), presenter.getBeforePage(), afterSide, beforeSide, presenter);
			}
			else
			{
				// Locked, each side turns its own pages.
				doOnePanelScrollingAndIteratePages(beforeView, afterView, presenter.getAfterVersion(), presenter.getBeforeVersion(),
						presenter.getAfterPage(), presenter.getBeforePage(), afterSide, beforeSide, presenter);
				// Every pair is swapped from the call above, so the after view is wired the same
				// way the before view was.
				doOnePanelScrollingAndIteratePages(afterView, beforeView, presenter.getBeforeVersion(), presenter.getAfterVersion(),
						presenter.getBeforePage(), presenter.getAfterPage(), beforeSide, afterSide, presenter);
			}
		}
	}

	@Override
	public void setZoomLevel(PagedImageDiffZoomLevel zoomLevel)
	{
		// Both sides get the same zoom level so they stay comparable.
		leftSide.setZoomLevel(zoomLevel);
		rightSide.setZoomLevel(zoomLevel);
	}
}
