/*
 * Reads a zip archive whose entries are named pageN.png for page images and pageN.dat for text
 * rectangles, and passes each to an IBinaryFileVisitor. Pages are identified by the number in the
 * entry name, not by entry order.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.index.TextRectArray;
import com.welvitro.util.NumberUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class PrintDriverBinaryFileConverter implements IBinaryFileConverter
{
	ZipFile zipInput;

	private int pageProcessed;

	public PrintDriverBinaryFileConverter( File input ) throws IOException
	{
		zipInput = new ZipFile( input );
	}

	/**
	 * Counts only png entries; dat entries and names outside the pattern are not counted.
	 */
	@Override
	public int getPageCount()
	{
		int result = 0;
		final Enumeration<? extends ZipEntry> entries = zipInput.entries();
		while( entries.hasMoreElements() )
		{
			ZipEntry entry = entries.nextElement();

			EntryType entryType = new EntryType( entry.getName() );

			if( entryType.isImage() )
				result++;
		}

		return result;
	}

	@Override
	public int getPageProcessed()
	{
		return pageProcessed;
	}

	@Override
	public void visitAllPages( IBinaryFileVisitor visitor, ZoomScale scale ) throws BinaryFileConversionException
	{
		final Enumeration<? extends ZipEntry> entries = zipInput.entries();
		while( entries.hasMoreElements() )
		{
			ZipEntry entry = entries.nextElement();

			EntryType entryType = new EntryType( entry.getName() );

			visitEntry( visitor, scale, entry, entryType );
			// Counts every entry visited, text and unmatched ones included, so it can exceed the
			// page count.
			pageProcessed++;
		}
	}

	@Override
	public void visitPage( IBinaryFileVisitor visitor, int page, ZoomScale scale ) throws BinaryFileConversionException, IndexOutOfBoundsException
	{
		// Scans the whole archive each call; both the image and the text entry for the page are
		// visited.
		final Enumeration<? extends ZipEntry> entries = zipInput.entries();
		while( entries.hasMoreElements() )
		{
			ZipEntry entry = entries.nextElement();

			EntryType entryType = new EntryType( entry.getName() );
			if( entryType.getPage() == page )
				visitEntry( visitor, scale, entry, entryType );
		}
	}

	public void init()
	{

	}

	public void onFinish()
	{

	}

	private void visitEntry( final IBinaryFileVisitor visitor, ZoomScale scale, ZipEntry entry, EntryType entryType ) throws BinaryFileConversionException
	{
		try
		{
			final InputStream input = zipInput.getInputStream( entry );
			try
			{
				if( entryType.isImage() )
				{
					// The callback reads from input, which the finally block closes, so the
					// visitor must call writeImage before visitPage returns.
					visitor.visitPage( entryType.getPage(), scale, new IBinaryFileVisitor.ImageWriterCallback()
					{
						@Override
						public void writeImage( OutputStream output ) throws IOException
						{
							while( input.available() > 0 )
								output.write( input.read() );
						}
					} );
				}
				else if( entryType.isTextRects() && Product.getFeatures().supportsDocumentDiff() )
				{
					TextRectArray rects = new TextRectArray();
					rects.readFrom( input );
					visitor.visitPageText( entryType.getPage(), rects );
				}
			}
			finally
			{
				IOUtils.closeQuietly( input );
			}
		}
		catch( final IOException ioe )
		{
			throw new BinaryFileConversionException( "Error reading content.", ioe );
		}
	}

	public void close() throws IOException
	{
		if( zipInput != null )
			zipInput.close();
	}

	/**
	 * The whole name must match, so "page3.png" gives page 3 and extension "png", while
	 * "x/page3.png" or "readme.txt" give page -1 and no extension.
	 */
	private static final Pattern FILENAME_PATTERN = Pattern.compile( "page(\\d+)\\.(.+)" );

	static class EntryType
	{
		private final int page;
		private final String extension;

		EntryType( String entryName )
		{
			Matcher m = FILENAME_PATTERN.matcher( entryName );
			if( m.matches() )
			{
				// Falls back to -1, like a non-matching name.
				page = NumberUtils.parseInteger( m.group( 1 ), -1 );
				extension = m.group( 2 );
			}
			else
			{
				page = -1;
				extension = null;
			}
		}

		int getPage()
		{
			return page;
		}

		boolean isImage()
		{
			return "png".equals( extension );
		}

		boolean isTextRects()
		{
			return "dat".equals( extension );
		}
	}
}
