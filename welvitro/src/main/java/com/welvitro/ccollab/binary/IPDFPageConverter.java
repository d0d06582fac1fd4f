/*
 * Callbacks for rendering PDF pages to images: a page count, a per-page image writer, and finish
 * notifications.
 */
package com.welvitro.ccollab.binary;

import org.apache.pdfbox.pdmodel.PDPage;

public abstract interface IPDFPageConverter
{
	int getPagesSize();

	IBinaryFileVisitor.ImageWriterCallback getImageWriterCallback(ZoomScale zoomScale, int pageIndex, PDPage page);

	void onFinishPage(int pageIndex);

	void onFinish();
}
