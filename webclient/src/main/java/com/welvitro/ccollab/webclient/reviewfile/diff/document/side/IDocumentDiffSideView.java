/*
 * Declares the document diff side view contract, extending the paged image side view with mouse
 * wheel registration.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.document.side;

import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.inject.ImplementedBy;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.IPagedImageDiffSideView;

/**
 * Guice uses DocumentDiffSideViewImpl when nothing else binds this interface.
 */
@ImplementedBy(DocumentDiffSideViewImpl.class)
public interface IDocumentDiffSideView extends IPagedImageDiffSideView<IDocumentDiffSideView, DocumentDiffSideActivity>
{
	void setMouseWheelHandler(MouseWheelHandler mouseWheelHandler);
}
