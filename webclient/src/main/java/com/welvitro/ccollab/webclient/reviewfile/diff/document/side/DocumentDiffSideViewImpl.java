/*
 * Provides the document diff side view by reusing the paged image side view and adding one hook
 * for mouse wheel input.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.document.side;

import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.PagedImageDiffSideViewImpl;

public class DocumentDiffSideViewImpl extends PagedImageDiffSideViewImpl<IDocumentDiffSideView, DocumentDiffSideActivity> implements IDocumentDiffSideView
{
	@Override
	public void setMouseWheelHandler(MouseWheelHandler mouseWheelHandler)
	{
		// The handler is attached as a DOM handler on the inherited scroll panel, so wheel events
		// over the scrolled page reach it; each call adds another handler.
		scrollPanel.addDomHandler(mouseWheelHandler, MouseWheelEvent.getType());
	}
}
