package com.aspose.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Stand-in (stubs/converters) for the page list of the commercial PDF library: the pages of a
 * PDFBox document, numbered from 1.
 */
public class PageCollection
{
	private final PDDocument pdf;

	PageCollection( PDDocument pdf )
	{
		this.pdf = pdf;
	}

	public int size()
	{
		return pdf.getNumberOfPages();
	}

	/**
	 * The page with the 1-based number.
	 */
	public Page get_Item( int pageNumber )
	{
		if( pageNumber < 1 || pageNumber > size() )
			throw new IndexOutOfBoundsException( "No page " + pageNumber + " in a PDF of " + size() + " pages" );
		return new Page( pdf, pageNumber - 1 );
	}
}
