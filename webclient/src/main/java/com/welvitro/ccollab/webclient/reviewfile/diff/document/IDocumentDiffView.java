/*
 * Declares the side-by-side document diff view, typed through the paged-image diff generics with
 * DocumentDiffActivity and the document side views and activities. Guice binds it to
 * DocumentDiffViewImpl when no other binding is given.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.document;

import com.google.inject.ImplementedBy;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.webclient.reviewfile.diff.document.side.DocumentDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.document.side.IDocumentDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.IPagedImageDiffView;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.IPagedImageDiffSideView;

/**
 * The two versions of a document shown page by page, side by side.
 */
@ImplementedBy(DocumentDiffViewImpl.class)
public interface IDocumentDiffView extends IPagedImageDiffView<IDocumentDiffView, DocumentDiffActivity, IDocumentDiffSideView, DocumentDiffSideActivity>
{
	/**
	 * Sets the mouse tool on both sides; with the pointer, scrolling past the end of a page turns
	 * to the next one. The display order says which side shows the after version.
	 */
	void setMouseToolType(IPagedImageDiffSideView.ToogleButtonType type, boolean isLock, DisplayOrder displayOrder);

	/**
	 * The interface has no per-side zoom; the implementation gives this one level to both sides.
	 */
	void setZoomLevel(PagedImageDiffZoomLevel zoomLevel);
}
