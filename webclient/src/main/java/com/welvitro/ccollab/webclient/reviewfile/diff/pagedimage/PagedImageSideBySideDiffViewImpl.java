/*
 * Side-by-side paged-image view that lays out both panes in a SplitLayoutPanel that subclasses
 * supply. Hiding the left pane and resizing both go through inherited helpers that take that
 * splitter.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage;

import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.IPagedImageDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.PagedImageDiffSideActivity;

public abstract class PagedImageSideBySideDiffViewImpl<V extends IPagedImageDiffView<V, P, SV, SP>, 
													   P extends PagedImageDiffActivity<?, V, P, ?, SV, SP>,
													   SV extends IPagedImageDiffSideView<SV, SP>, 
													   SP extends PagedImageDiffSideActivity<?, SV, SP>> 
													   extends PagedImageDiffViewImpl<V,P,SV,SP>
{
	/**
	 * Must return the splitter that holds both panes. It is called on every left-visibility change
	 * and every resize.
	 */
	protected abstract SplitLayoutPanel getSplitter();

	@Override
	public void setLeftVisible(boolean visible)
	{
		setLeftVisible(visible, getSplitter());
	}

	@Override
	public void onResize()
	{
		onResize(getSplitter());
	}
}
