/*
 * Turns document versions into one JPEG file per page on disk and serves those files. getPageCount
 * and getPageData both go through render. render picks the first factory whose apply accepts the
 * version; it then either reuses a page count that is already known, or runs the converter, which
 * writes each page through PageWriter, and finally writes a page-count file. The count file is
 * written only after every page, so its presence marks a finished folder, and an in-memory map by
 * folder path avoids reading that file again. render is synchronized, so all callers together
 * render only one version at a time.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.index.TextRectArray;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Renders the pages of document versions (PDF, printed output, Office documents, ...) as JPEG
 * images with the first of its converter factories that handles a version. A version's pages are
 * rendered once per zoom scale, into the folder "pages-<scale>" of the converter folder beside
 * the version's content file (Version.getFile() + ".aux", where conversion warnings go too), and
 * served from there afterwards.
 */
public class DocumentProvider
{
	private static final Log LOG = LogFactory.getLog( DocumentProvider.class );

	/** The file of a page folder that holds the page count once every page is written. */
	private static final String PAGE_COUNT_FILE = "pagecount";

	private final List<IBinaryFileConverterFactory> converterFactories;

	/** Page counts by page folder, of the versions rendered or looked up since the start. */
	private final Map<String, Integer> pageCounts = new ConcurrentHashMap<String, Integer>();

	public DocumentProvider( List<IBinaryFileConverterFactory> converterFactories )
	{
		// Copies the list, so later changes to the caller's list don't change which factories are
		// tried or their order.
		this.converterFactories = new ArrayList<IBinaryFileConverterFactory>( converterFactories );
	}

	/**
	 * The number of pages of the version, rendering them first if they aren't yet.
	 *
	 * @throws NonDocumentException when no factory converts the version or its content is not stored
	 * @throws BinaryFileConversionException when the conversion fails
	 */
	public int getPageCount( Version version ) throws IOException
	{
		// The page count comes from the 100% rendering, so asking for a count renders that scale's
		// pages if they don't exist yet.
		return render( version, ZoomScale.ONEHUNDRED_PERCENT );
	}

	/**
	 * The JPEG image of the page (1-based) at the scale, rendering the version's pages first if
	 * they aren't yet; null for a page the document doesn't have. The caller closes the stream.
	 */
	public InputStream getPageData( Version version, ZoomScale scale, int pageNumber ) throws IOException
	{
		final int pageCount = render( version, scale );
		// Example: for a 3-page document, page 0 or page 4 gives null without touching the page
		// files.
		if ( pageNumber < 1 || pageNumber > pageCount )
			return null;
		final File page = pageFile( pageFolder( version.getFile(), scale ), pageNumber );
		// A page file that is missing, for example one the converter never wrote, also gives null
		// rather than an error.
		return page.isFile() ? new FileInputStream( page ) : null;
	}

	/** Forgets the page counts looked up so far (the rendered pages stay on disk). */
	public void shutdown()
	{
		pageCounts.clear();
	}

	private IBinaryFileConverterFactory getFactory( Version version )
	{
		for ( IBinaryFileConverterFactory factory : converterFactories )
			if ( factory.apply( version ) )
				return factory;
		// Factories are tried in list order, so the earlier one wins when several accept a
		// version.
		throw new NonDocumentException( "No converter handles " + version.getFilePath() );
	}

	private static File pageFolder( File input, ZoomScale scale )
	{
		// Example: a content file /data/v12 at ONEHUNDRED_PERCENT gives the folder
		// /data/v12.aux/pages-onehundred_percent.
		return new File( new File( input.getPath() + ".aux" ), "pages-" + scale.name().toLowerCase() );
	}

	private static File pageFile( File folder, int pageNumber )
	{
		return new File( folder, "page-" + pageNumber + ".jpg" );
	}

	/** Renders the version's pages at the scale unless they are; returns the page count. */
	private synchronized int render( Version version, ZoomScale scale ) throws IOException
	{
		// The factory is chosen before the content file is checked, so a version that no factory
		// handles fails with NonDocumentException even when it has no content.
		final IBinaryFileConverterFactory factory = getFactory( version );
		final File input = version.getFile();
		if ( input == null )
			throw new NonDocumentException( "The content of " + version.getFilePath() + " is not available" );
		final File folder = pageFolder( input, scale );
		// The in-memory count is checked first, then the count file, so an already rendered folder
		// needs neither the converter nor a new rendering.
		final Integer known = pageCounts.get( folder.getPath() );
		if ( known != null )
			return known;
		final File countFile = new File( folder, PAGE_COUNT_FILE );
		if ( countFile.isFile() )
		{
			// A count file from an earlier run is used as it is; its text must be a decimal
			// integer, or parseInt throws.
			final int count = Integer.parseInt( new String( Files.readAllBytes( countFile.toPath() ), StandardCharsets.UTF_8 ).trim() );
			pageCounts.put( folder.getPath(), count );
			return count;
		}
		Files.createDirectories( folder.toPath() );
		// The rendering framework comes from the version's engine settings and is passed to the
		// factory to choose from.
		final IBinaryFileConverter converter = factory.createConverter( input, version.getEngine().getSystemGlobals().getPageConverterFramework() );
		if ( converter == null )
			throw new BinaryFileConversionException( "Could not read " + version.getFilePath() + " with " + factory.getConverterName(), null );
		final int count;
		try
		{
			count = converter.getPageCount();
			// PageWriter wraps each IOException in UncheckedIOException because the visitor
			// methods can't throw checked exceptions; the catch below unwraps it back into the
			// IOException this method declares.
			converter.visitAllPages( new PageWriter( folder ), scale );
			if ( converter instanceof IPDFPageConverter )
				( (IPDFPageConverter) converter ).onFinish();
		}
		catch ( UncheckedIOException e )
		{
			throw e.getCause();
		}
		finally
		{
			// The converter is closed on success and on failure alike, which releases the input
			// file.
			converter.close();
		}
		// Written last: if rendering failed above, no count file exists, so the next call renders
		// again and overwrites any partial pages.
		Files.write( countFile.toPath(), Integer.toString( count ).getBytes( StandardCharsets.UTF_8 ) );
		LOG.info( "Rendered " + count + " pages of " + version.getFilePath() + " with " + factory.getConverterName() );
		pageCounts.put( folder.getPath(), count );
		return count;
	}

	/** Writes each page image the converter hands over into the page folder. */
	private static final class PageWriter implements IBinaryFileVisitor
	{
		private final File folder;

		PageWriter( File folder )
		{
			this.folder = folder;
		}

		@Override
		public void visitPage( int pageNumber, ZoomScale scale, BufferedImage image )
		{
			try
			{
				// ImageIO.write answers false when it has no writer for the format; this turns
				// that into an error instead of a page that is silently missing.
				if ( !ImageIO.write( image, "jpg", pageFile( folder, pageNumber ) ) )
					throw new IOException( "No JPEG writer for page " + pageNumber );
			}
			catch ( IOException e )
			{
				throw new UncheckedIOException( e );
			}
		}

		@Override
		public void visitPage( int pageNumber, ZoomScale scale, ImageWriterCallback imageWriter )
		{
			// The stream is opened before the callback and closed after it, because the callback
			// is valid only during this call.
			try ( OutputStream output = Files.newOutputStream( pageFile( folder, pageNumber ).toPath() ) )
			{
				imageWriter.writeImage( output );
			}
			catch ( IOException e )
			{
				throw new UncheckedIOException( e );
			}
		}

		@Override
		public void visitPageText( int pageNumber, TextRectArray rects )
		{
			// Only the page images are kept.
		}
	}

	/** Whether one of the converter factories converts the version (it is shown as pages). */
	public boolean converts( Version version )
	{
		// Same test as getFactory, but without throwing, so callers can check a version before
		// they ask for its pages.
		for ( IBinaryFileConverterFactory factory : converterFactories )
			if ( factory.apply( version ) )
				return true;
		return false;
	}
}
