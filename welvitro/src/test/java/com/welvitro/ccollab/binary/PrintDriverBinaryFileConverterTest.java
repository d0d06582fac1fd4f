/*
 * Tests that PrintDriverBinaryFileConverter takes print-driver output, a zip of page images, and
 * hands each page's PNG bytes on unchanged through the image writer callback. Only top-level
 * entries named "pageN.png" in lower case count as pages, and each page is numbered from its name,
 * not from its place in the zip. ImageBytes records the bytes of each page and fails on the
 * decoded-image path. The png and printout helpers build the zip.
 */
package com.welvitro.ccollab.binary;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welvitro.index.TextRectArray;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintDriverBinaryFileConverterTest
{
	@TempDir
	Path dir;

	/** Keeps the image bytes of each page that the converter hands on. */
	static class ImageBytes implements IBinaryFileVisitor
	{
		/**
		 * Keyed by page number, and insertion-ordered so that the order of delivery is kept.
		 */
		final Map<Integer, byte[]> pages = new LinkedHashMap<>();
		int textPages;

		@Override
		public void visitPage( int pageNumber, ZoomScale scale, BufferedImage image )
		{
			// Delivering a decoded BufferedImage fails the test; pages must come through the
			// callback.
			throw new AssertionError( "printed pages come as stored images" );
		}

		@Override
		public void visitPage( int pageNumber, ZoomScale scale, ImageWriterCallback imageWriter )
		{
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				imageWriter.writeImage( bytes );
				// The raw bytes are kept so they can be compared byte for byte with the zip
				// entries.
				pages.put( pageNumber, bytes.toByteArray() );
			}
			catch( IOException e )
			{
				throw new IllegalStateException( e );
			}
		}

		@Override
		public void visitPageText( int pageNumber, TextRectArray rects )
		{
			textPages++;
		}
	}

	private static byte[] png( int width ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The width differs between pages, so each page's PNG bytes differ and a mix-up would
		// show.
		ImageIO.write( new BufferedImage( width, 10, BufferedImage.TYPE_INT_RGB ), "png", bytes );
		return bytes.toByteArray();
	}

	private File printout( Map<String, byte[]> entries ) throws IOException
	{
		File file = dir.resolve( "printout.zip" ).toFile();
		try( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( file ) ) )
		{
			for( Map.Entry<String, byte[]> entry : entries.entrySet() )
			{
				zip.putNextEntry( new ZipEntry( entry.getKey() ) );
				zip.write( entry.getValue() );
				zip.closeEntry();
			}
		}
		return file;
	}

	@Test
	void thePrintedPagesAreHandedOnAsStored() throws IOException
	{
		Map<String, byte[]> entries = new LinkedHashMap<>();
		// page2.png comes before page1.png in the zip, so correct numbering proves the number is
		// taken from the name.
		entries.put( "page2.png", png( 20 ) );
		entries.put( "page1.png", png( 10 ) );
		// page1.dat has the same stem as a page but a different extension, and readme.txt has no
		// page name; neither counts.
		entries.put( "page1.dat", new byte[] { 0, 0, 0, 0 } );
		entries.put( "readme.txt", new byte[] { 'x' } );
		// neither upper case extensions nor entries in folders are pages
		entries.put( "page3.PNG", png( 30 ) );
		entries.put( "more/page4.png", png( 40 ) );

		try( PrintDriverBinaryFileConverter converter = new PrintDriverBinaryFileConverter( printout( entries ) ) )
		{
			// Of six entries only page1.png and page2.png are pages.
			assertEquals( 2, converter.getPageCount() );

			ImageBytes all = new ImageBytes();
			converter.visitAllPages( all, ZoomScale.ONEHUNDRED_PERCENT );
			assertEquals( 2, all.pages.size() );
			assertArrayEquals( entries.get( "page1.png" ), all.pages.get( 1 ) );
			assertArrayEquals( entries.get( "page2.png" ), all.pages.get( 2 ) );
			// the free edition has no document diff, so the page text is not read
			assertEquals( 0, all.textPages );

			ImageBytes one = new ImageBytes();
			// Visiting one page by number writes only that page's entry.
			converter.visitPage( one, 2, ZoomScale.ONEHUNDRED_PERCENT );
			assertEquals( 1, one.pages.size() );
			assertArrayEquals( entries.get( "page2.png" ), one.pages.get( 2 ) );
		}
	}
}
