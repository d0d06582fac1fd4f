/*
 * Contract for a converter: callers read the page count, then visit all pages or single ones, and
 * close the converter to release the file; getPageProcessed reports progress while visitAllPages
 * runs.
 */
package com.welvitro.ccollab.binary;

import java.io.Closeable;

/**
 * Turns one binary file into pages, handed page by page to an {@link IBinaryFileVisitor}. Page
 * numbers are 1-based. Closing releases the file and anything made from it.
 */
public interface IBinaryFileConverter extends Closeable
{
	int getPageCount() throws BinaryFileConversionException;

	/**
	 * The last page that {@link #visitAllPages} has started.
	 */
	int getPageProcessed();

	void visitAllPages( IBinaryFileVisitor visitor, ZoomScale scale ) throws BinaryFileConversionException;

	void visitPage( IBinaryFileVisitor visitor, int pageNumber, ZoomScale scale ) throws BinaryFileConversionException, IndexOutOfBoundsException;
}
