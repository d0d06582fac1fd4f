/*
 * Tests PDFBinaryFileConverter through PdfBoxPageConverter, a subclass that renders each page to
 * PNG with PDFBox inside an image writer callback. PageCollector decodes what the converter hands
 * on and records page numbers and images in order. The pdf helper writes a file with one text page
 * per size given. The tests cover page count, rendering resolution, skipping pages already
 * converted, and turning bad input into BinaryFileConversionException.
 */
package com.welvitro.ccollab.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.index.TextRectArray;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFBinaryFileConverterTest
{
	/**
	 * JUnit makes a new temporary directory for each test and removes it afterwards.
	 */
	@TempDir
	Path dir;

	/** Renders each page with PDFBox, as the server's PDF page converter does. */
	static class PdfBoxPageConverter extends PDFBinaryFileConverter
	{
		PdfBoxPageConverter( File inputFile )
		{
			super( inputFile );
		}

		@Override
		public int getPagesSize()
		{
			// The count comes from the pdf document the base class holds.
			return pdf.getNumberOfPages();
		}

		/**
		 * Nothing is kept per page, so there is nothing to release when a page or the whole file
		 * is done.
		 */
		@Override
		public void onFinishPage( int pageNr )
		{
		}

		@Override
		public void onFinish()
		{
		}

		@Override
		public IBinaryFileVisitor.ImageWriterCallback getImageWriterCallback( ZoomScale scale, int pageNr, PDPage pageForPDFBox )
		{
			// The converter numbers pages from 1 and PDFRenderer from 0, hence pageNr - 1. The DPI
			// is scaled by the zoom scale; at 100 percent the widths in the first test show 162
			// DPI.
			return output -> ImageIO.write( new PDFRenderer( pdf ).renderImageWithDPI( pageNr - 1, scale.scaleDPI( ( int ) DPI ) ), "png", output );
		}
	}

	/** Keeps the page images in the order they come. */
	static class PageCollector implements IBinaryFileVisitor
	{
		/**
		 * pages and images are filled together, so the same index gives a page's number and its
		 * image.
		 */
		final List<Integer> pages = new ArrayList<>();
		final List<BufferedImage> images = new ArrayList<>();
		/**
		 * Counts the calls for page text, which the first test expects to stay at zero.
		 */
		int textPages;

		@Override
		public void visitPage( int pageNumber, ZoomScale scale, BufferedImage image )
		{
			pages.add( pageNumber );
			images.add( image );
		}

		@Override
		public void visitPage( int pageNumber, ZoomScale scale, ImageWriterCallback imageWriter )
		{
			try
			{
				// The callback writes encoded bytes. These are decoded and passed to the other
				// overload, so both ways of delivering a page end in the same lists.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				imageWriter.writeImage( bytes );
				visitPage( pageNumber, scale, ImageIO.read( new ByteArrayInputStream( bytes.toByteArray() ) ) );
			}
			catch( IOException e )
			{
				// The checked IOException is wrapped so that it fails the test with its cause.
				throw new IllegalStateException( e );
			}
		}

		@Override
		public void visitPageText( int pageNumber, TextRectArray rects )
		{
			textPages++;
		}
	}

	private File pdf( String name, PDRectangle... pageSizes ) throws IOException
	{
		File file = dir.resolve( name ).toFile();
		try( PDDocument document = new PDDocument() )
		{
			for( PDRectangle size : pageSizes )
			{
				PDPage page = new PDPage( size );
				document.addPage( page );
				// Every page gets one line of 12 pt Helvetica at (100, 700), so the pages have
				// text that could be extracted.
				try( PDPageContentStream content = new PDPageContentStream( document, page ) )
				{
					content.beginText();
					content.setFont( PDType1Font.HELVETICA, 12 );
					content.newLineAtOffset( 100, 700 );
					content.showText( "Page of a review" );
					content.endText();
				}
			}
			document.save( file );
		}
		return file;
	}

	@Test
	void aPdfBecomesOneImagePerPageAtTheServersResolution() throws IOException
	{
		// Page 1 is LETTER and page 2 is A4, so the two image widths differ.
		try( PDFBinaryFileConverter converter = new PdfBoxPageConverter( pdf( "two.pdf", PDRectangle.LETTER, PDRectangle.A4 ) ) )
		{
			assertEquals( 2, converter.getPageCount() );
			PageCollector visitor = new PageCollector();
			converter.visitAllPages( visitor, ZoomScale.ONEHUNDRED_PERCENT );

			assertEquals( List.of( 1, 2 ), visitor.pages );
			// getPageProcessed counts the pages actually converted.
			assertEquals( 2, converter.getPageProcessed() );
			// 162 DPI: a letter page (612 x 792 pt) is 1377 x 1782 px, an A4 page is 1339 px wide
			assertEquals( 1377, visitor.images.get( 0 ).getWidth() );
			assertEquals( 1782, visitor.images.get( 0 ).getHeight() );
			assertEquals( 1339, visitor.images.get( 1 ).getWidth() );
			// the free edition has no document diff, so no page text is gathered
			assertEquals( 0, visitor.textPages );

			// a page already converted is not converted again
			converter.visitPage( visitor, 1, ZoomScale.ONEHUNDRED_PERCENT );
			// Still two entries: the second visit of page 1 handed on nothing.
			assertEquals( 2, visitor.pages.size() );
		}
	}

	@Test
	void filesThatAreNoPdfOrPagesThatDoNotExistFailAsConversionErrors() throws IOException
	{
		File notPdf = dir.resolve( "notes.pdf" ).toFile();
		// The file ends in .pdf but holds plain text, so only parsing can tell it apart.
		Files.writeString( notPdf.toPath(), "plain text, not a PDF" );
		BinaryFileConversionException parse = assertThrows( BinaryFileConversionException.class, () -> new PdfBoxPageConverter( notPdf ).getPageCount() );
		// The message is fixed and the parser's IOException is kept as the cause.
		assertEquals( "failed to parse document as PDF", parse.getMessage() );
		assertTrue( parse.getCause() instanceof IOException );

		try( PDFBinaryFileConverter converter = new PdfBoxPageConverter( pdf( "one.pdf", PDRectangle.LETTER ) ) )
		{
			assertEquals( 1, converter.getPageCount() );
			PageCollector visitor = new PageCollector();
			// Page 2 of a one-page file fails, and the visitor receives nothing before the
			// failure.
			assertThrows( BinaryFileConversionException.class, () -> converter.visitPage( visitor, 2, ZoomScale.ONEHUNDRED_PERCENT ) );
			assertTrue( visitor.pages.isEmpty() );
		}

		// stored content with the digest of empty content has no pages, whatever the file holds
		File empty = dir.resolve( "d41d8cd98f00b204e9800998ecf8427e" ).toFile();
		Files.writeString( empty.toPath(), "" );
		// The file name alone decides the result: zero pages, not a parse failure.
		assertEquals( 0, new PdfBoxPageConverter( empty ).getPageCount() );
	}
}
