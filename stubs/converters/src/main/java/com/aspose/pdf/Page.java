package com.aspose.pdf;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;

/**
 * Stand-in (stubs/converters) for a page of the commercial PDF library: one page of a PDFBox
 * document, rendered by PDFBox.
 */
public class Page
{
	private final PDDocument pdf;
	private final int pageIndex;

	Page( PDDocument pdf, int pageIndex )
	{
		this.pdf = pdf;
		this.pageIndex = pageIndex;
	}

	/**
	 * Renders the page in colour at the resolution, in dots per inch.
	 */
	public BufferedImage render( int dpi ) throws IOException
	{
		return MemoryCleaner.renderer( pdf ).renderImageWithDPI( pageIndex, dpi, ImageType.RGB );
	}
}
