/*
 * Reads a PDF and turns each page into a page image and, when document diff is supported, a list
 * of positioned text rectangles, which it hands to an IBinaryFileVisitor. The PDF is loaded lazily
 * from getPDFFile() into the shared pdf field, and each page visit goes through a per-page cache
 * so a page is processed at most once per converter. Subclasses supply the page count, the image
 * writer callback and the end-of-page hook. When a page's content stream cannot be read, a
 * rendered error page stands in for its image, with empty text. init() must run before a visit so
 * that inputPDFPath is set for error logging.
 */
package com.welvitro.ccollab.binary;

import com.aspose.imaging.License;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.index.TextRect;
import com.welvitro.index.TextRectArray;
import com.welvitro.util.NumberUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public abstract class PDFBinaryFileConverter implements IBinaryFileConverter, IPDFPageConverter
{
	private static final Log LOG = LogFactory.getLog( PDFBinaryFileConverter.class );

	static License licenseForImage = null;

	static com.aspose.pdf.License licenseForPdf = null;

	/**
	 * Rendering resolution, read from a system property, with 162 as the fallback given to the
	 * parser; error pages are rendered at this resolution after zoom scaling.
	 */
	protected final static long DPI = NumberUtils.parseLongSpecial( System.getProperty( "com.welvitro.diff.image.resolution.scale" ), 162 );

	static
	{
		// Both license streams open in one try, so a failure on either leaves both licenses null,
		// even if the image license was already set.
		try (InputStream imageLicenseStream = PDFBinaryFileConverter.class.getResourceAsStream( "Aspose.Imaging.Java.lic" );
		     InputStream pdfLicenseStream = PDFBinaryFileConverter.class.getResourceAsStream( "Aspose.Pdf.Java.lic" ))
		{
			licenseForImage = new License();
			licenseForImage.setLicense( imageLicenseStream );
			LOG.debug( licenseForImage );

			//Set pdf license
			licenseForPdf = new com.aspose.pdf.License();
			licenseForPdf.setLicense( pdfLicenseStream );
			LOG.debug( licenseForPdf );
		}
		catch( Exception e )
		{
			LOG.warn( "Failed to load Aspose license", e );
			licenseForImage = null;
			licenseForPdf = null;
		}
	}

	// Scale of the rendering resolution relative to 108 DPI
	static float resolutionReference = DPI / 108.0f;

	private static final int DEFAULT_MAX_STREAM_LENGTH = 1024 * 1024;

	private static final int MAX_STREAM_LENGTH = Integer.getInteger( "com.welvitro.ccollab.binary.converter.pdf.maxcontentstreamlength", DEFAULT_MAX_STREAM_LENGTH );

	protected int pageNumbers = 0;

	protected PDDocument pdf;

	protected String inputPDFPath;

	private static final TextRectArray EMPTY_TEXT_RECT_ARRAY = new TextRectArray();

	/**
	 * Keyed by 1-based page number; computeIfAbsent in visitOnePage uses it so repeated visits of
	 * a page do nothing after the first success.
	 */
	private Map<Integer, Boolean> processedPages = new ConcurrentHashMap<>();

	/**
	 * Last page number started by visitAllPages, reported by getPageProcessed.
	 */
	private int pageProcessed;

	protected File inputFile;

	public PDFBinaryFileConverter( File inputFile )
	{
		this.inputFile = inputFile;
	}

	protected File getPDFFile() throws BinaryFileConversionException
	{
		return inputFile;
	}

	/**
	 * Loads the document once and caches it in pdf, so later calls reuse it until close() clears
	 * the field. Returns null without loading when the path contains the marker string, and
	 * getPageCount then reports 0. Any load failure is wrapped in BinaryFileConversionException.
	 */
	private PDDocument getPDF() throws BinaryFileConversionException
	{
		if( pdf == null )
		{
			try
			{
				File file = getPDFFile();

				// The MD5 of empty content marks a file with nothing to load
				if( file != null && file.getPath() != null && file.getPath().contains( "d41d8cd98f00b204e9800998ecf8427e" ) )
					return null;

				pdf = PDDocument.load( file, "" );
			}
			catch( Exception ex )
			{
				throw new BinaryFileConversionException( "failed to parse document as PDF", ex );
			}
		}

		return pdf;
	}

	@Override
	public void close()
	{
		try
		{
			if( pdf != null )
				pdf.close();
		}
		catch( IOException e )
		{
			LOG.warn( e );
		}

		// Cleared even when closing failed, so a later getPDF() loads the file again.
		pdf = null;
	}

	/**
	 * pageNr is 1-based; it is turned into a 0-based index for the page list and for stripPage.
	 */
	private void extractPageText( PDDocument pdf, int pageNr, IBinaryFileVisitor visitor ) throws BinaryFileConversionException
	{
		try
		{
			PDPage page = pdf.getDocumentCatalog().getPages().get( pageNr - 1 );

			TextRectArray trects = new TextRectArray();
			PDFParserTextStripper grabber = new PDFParserTextStripper( pdf )
			{
				{
					setSortByPosition( true );
				}

				// Each glyph becomes one rectangle in pixels instead of text written out.
				// resolutionReference * 1.5 equals DPI / 72, converting PDF points to pixels at
				// DPI. With DPI 162 the factor is 2.25, so x = 100 pt becomes 225 px.
				protected void processTextPosition( TextPosition text )
				{
					float x = ( resolutionReference ) * 1.5f * text.getXDirAdj();
					float h = ( resolutionReference ) * 1.5f * Math.abs( text.getHeightDir() );
					float y = ( resolutionReference ) * 1.5f * text.getYDirAdj();
					float w = ( resolutionReference ) * 1.5f * text.getWidthDirAdj();

					// getYDirAdj gives the baseline measured from the page top, so y - h is the
					// top edge of the glyph box.
					TextRect rect = new TextRect( text.getUnicode(), x, y - h, w, h );

					trects.add( rect );
				}
			};

			InputStream content = page.getContents();
			// A page with no content stream skips stripping but is still reported, with an empty
			// rectangle list.
			if( content != null )
			{
				grabber.stripPage( pageNr - 1 );
			}
			visitor.visitPageText( pageNr, trects );
		}
		catch( IOException e )
		{
			throw new BinaryFileConversionException( "Error while extracting page text", e );
		}
	}

	@Override
	public void visitPage( IBinaryFileVisitor visitor, int pageNumber, ZoomScale scale ) throws BinaryFileConversionException, IndexOutOfBoundsException
	{
		visitOnePage( visitor, scale, pageNumber );
	}

	public void init()
	{
		inputPDFPath = getPDFFile().getAbsolutePath();
	}

	public abstract int getPagesSize();

	public abstract void onFinishPage( int pageNr );

	public abstract IBinaryFileVisitor.ImageWriterCallback getImageWriterCallback( ZoomScale scale, int pageNr, PDPage pageForPDFBox );

	@Override
	public void visitAllPages( IBinaryFileVisitor visitor, ZoomScale scale ) throws BinaryFileConversionException
	{
		// Sets inputPDFPath before any page can fail and log it.
		init();

		LOG.info( "Start converting pages to images!" );

		for( int pageNr = 1; pageNr <= getPagesSize(); pageNr++ )
		{
			// Updated before the page is visited, so progress reads show the page in work.
			pageProcessed = pageNr;
			visitOnePage( visitor, scale, pageNr );
		}

		LOG.info( "Finished converting " + pageNumbers + " pages to images!" );
	}

	/**
	 * The lambda throws BinaryFileConversionException without declaring it, so that exception must
	 * be unchecked. If it throws, computeIfAbsent records no entry and the page can be tried
	 * again.
	 */
	private boolean visitOnePage( IBinaryFileVisitor visitor, int pageNr, ZoomScale scale, PDPage pageForPDFBox,
								  PDDocument pdf, IBinaryFileVisitor.ImageWriterCallback imageWriterCallback )
			throws BinaryFileConversionException, IndexOutOfBoundsException
	{
		return processedPages.computeIfAbsent( pageNr, result ->
		{
			// Stays true when getContents() succeeds; false routes the page to the error-page
			// branch.
			boolean isInsane = true;
			String message = "";

			try
			{
				// Check PDF sanity
				pageForPDFBox.getContents();
			}
			catch( IOException e )
			{
				isInsane = false;
				message = "Exception while getting stream length.\nThis page won't be converted.";
				LOG.warn( "Exception while getting stream length on page: " + pageNr, e );
			}

			BufferedImage image = null;
			if( isInsane )
			{
				if( Product.getFeatures().supportsDocumentDiff() )
				{
					extractPageText( pdf, pageNr, visitor );
				}
			}
			else
			{
				if( Product.getFeatures().supportsDocumentDiff() )
				{
					visitor.visitPageText( pageNr, EMPTY_TEXT_RECT_ARRAY );
				}
				PDRectangle dimensions = pageForPDFBox.getCropBox();

				try
				{
					image = errorPage( dimensions, message, scale );
				}
				catch( IOException e )
				{
					throw new BinaryFileConversionException( "Error occurred during generating error page", e );
				}
			}

			// A non-null image means the error branch ran; otherwise the subclass callback writes
			// the real page image.
			if( image != null )
			{
				visitor.visitPage( pageNr, scale, image );
			}
			else
			{
				visitor.visitPage( pageNr, scale, imageWriterCallback );
			}
			onFinishPage( pageNr );

			return true;
		} );
	}

	public void visitOnePage( IBinaryFileVisitor visitor, ZoomScale scale, int pageNr ) throws BinaryFileConversionException
	{
		try
		{
			// Uses the pdf field directly, so the document must already be loaded, for example by
			// getPageCount().
			PDPage pageForPDFBox = pdf.getDocumentCatalog().getPages().get( pageNr - 1 );
			IBinaryFileVisitor.ImageWriterCallback imageWriterCallback = getImageWriterCallback( scale, pageNr, pageForPDFBox );

			visitOnePage( visitor, pageNr, scale, pageForPDFBox, pdf, imageWriterCallback );
		}
		catch( Exception e )
		{
			// Wraps every failure, checked or not, keeping the original message.
			throw new BinaryFileConversionException( e.getMessage(), e );
		}
	}

	/**
	 * Logs the failure and writes a JPEG error page of the same crop-box size into output, for
	 * subclasses whose page rendering failed.
	 */
	protected void generateErrorPage( OutputStream output, Throwable t, PDPage pageForPDFBox, ZoomScale scale, int pageNr )
	{
		LOG.error( "Fail to convert the page " + pageNr + " to image", t );
		LOG.info( "Please copy the file " + inputPDFPath + " and send to Examplesoft support team!" );
		try
		{
			PDRectangle dimensions = pageForPDFBox.getCropBox();

			String errorMessage = "Page " + pageNr + " contains data that cannot be converted.\nPlease contact your Collaborator administrator.";
			BufferedImage image = PDFBinaryFileConverter.errorPage( dimensions, errorMessage, scale );
			ImageIO.write( image, "jpg", output );
		}
		catch( IOException e1 )
		{
			throw new BinaryFileConversionException( "Error occurred during generating error page", e1 );
		}
	}

	/**
	 * Draws the text in 20 pt Courier on a blank page of the given size, then renders that page at
	 * the scaled DPI. Glyph metrics are in thousandths of the font size, hence the division by
	 * 1000.
	 */
	protected static BufferedImage errorPage( PDRectangle dimensions, String text, ZoomScale scale ) throws IOException
	{
		PDPage page = new PDPage( dimensions );
		String[] lines = text.split( "\n" );

		PDPageContentStream stream = new PDPageContentStream( new PDDocument(), page );
		PDFont font = PDType1Font.COURIER;
		int fontSize = 20;
		float fontHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * fontSize;

		stream.setFont( font, fontSize );
		stream.setStrokingColor( Color.black );
		stream.beginText();
		// Text starts 50 points below the top edge.
		stream.moveTextPositionByAmount( 0, page.getMediaBox().getHeight() - 50 );

		for( String line : lines )
		{
			float width = font.getStringWidth( line ) / 1000 * fontSize;

			// Centers each line: on a 612 pt wide page a 400 pt line starts at 106. Lines wider
			// than the page start at 0.
			float centerFrom0 = ( page.getMediaBox().getWidth() - width ) / 2;
			if( centerFrom0 < 0 )
			{
				centerFrom0 = 0;
			}
			stream.moveTextPositionByAmount( centerFrom0, -fontHeight );
			stream.drawString( line );
			// Moves back to the left edge so the next line's offset is measured from 0 again.
			stream.moveTextPositionByAmount( -centerFrom0, 0 );
		}

		stream.endText();
		stream.close();

		// The page is added to a fresh document so PDFRenderer can render it as page index 0.
		PDDocument pdDocument = new PDDocument();
		pdDocument.addPage( page );
		PDFRenderer pdfRenderer = new PDFRenderer( pdDocument );
		return pdfRenderer.renderImageWithDPI( 0, scale.scaleDPI( ( int ) DPI ), ImageType.RGB );
	}

	@Override
	public int getPageCount() throws BinaryFileConversionException
	{
		PDDocument pdf = getPDF();
		if( pdf == null )
			return 0;

		return pdf.getNumberOfPages();
	}

	@Override
	public int getPageProcessed()
	{
		return pageProcessed;
	}

	static class PDFParserTextStripper extends PDFTextStripper
	{
		PDDocument inputDoc;

		public PDFParserTextStripper( PDDocument inputDoc ) throws IOException
		{
			this.inputDoc = inputDoc;
		}

		/**
		 * Takes a 0-based index, while PDFTextStripper page numbers are 1-based. The written text
		 * is discarded; output is collected only through processTextPosition.
		 */
		public void stripPage( int pageNr ) throws IOException
		{
			setStartPage( pageNr + 1 );
			setEndPage( pageNr + 1 );

			Writer dummy = new OutputStreamWriter( new ByteArrayOutputStream(), StandardCharsets.UTF_8 );
			this.writeText( inputDoc, dummy );
		}
	}
}
