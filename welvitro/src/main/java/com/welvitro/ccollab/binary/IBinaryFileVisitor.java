/*
 * Callback that a converter drives page by page. It receives each page's image either finished or
 * through a writer callback, and separately receives the page's text rectangles; PageWriter in
 * DocumentProvider is one implementation.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.index.TextRectArray;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Receives the pages of a converted binary file: for each page its image (ready, or written on
 * demand through a callback) and the rectangles of its text.
 */
public interface IBinaryFileVisitor
{
	void visitPage( int pageNumber, ZoomScale scale, BufferedImage image );

	/**
	 * The callback is valid only during this call.
	 */
	void visitPage( int pageNumber, ZoomScale scale, ImageWriterCallback imageWriter );

	void visitPageText( int pageNumber, TextRectArray rects );

	/**
	 * Writes one page image to the stream it is given.
	 */
	interface ImageWriterCallback
	{
		void writeImage( OutputStream output ) throws IOException;
	}
}
