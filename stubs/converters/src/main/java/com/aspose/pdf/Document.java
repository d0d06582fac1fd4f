package com.aspose.pdf;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Stand-in (stubs/converters) for the PDF document class of the commercial PDF library, which no
 * registry serves: a PDF file opened with PDFBox, whose pages the devices render.
 */
public class Document
{
	private final PDDocument pdf;
	private final PageCollection pages;

	/**
	 * Opens the PDF at the path; a file that is no PDF fails with an IllegalStateException.
	 */
	public Document( String path )
	{
		try
		{
			// the empty password opens files encrypted without a user password
			pdf = PDDocument.load( new File( path ), "" );
		}
		catch( Exception e )
		{
			throw new IllegalStateException( "Cannot open " + path + " as PDF", e );
		}
		pages = new PageCollection( pdf );
	}

	public PageCollection getPages()
	{
		return pages;
	}

	/**
	 * Closes the PDF; its pages can no longer be rendered.
	 */
	public void dispose()
	{
		MemoryCleaner.forget( pdf );
		try
		{
			pdf.close();
		}
		catch( Exception e )
		{
			throw new IllegalStateException( "Cannot close the PDF", e );
		}
	}
}
