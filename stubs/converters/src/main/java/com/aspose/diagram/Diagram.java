package com.aspose.diagram;

import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2D;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.util.Dimension2DDouble;
import org.apache.poi.xdgf.usermodel.XDGFPage;
import org.apache.poi.xdgf.usermodel.XmlVisioDocument;
import org.apache.poi.xdgf.usermodel.shape.ShapeRenderer;

/**
 * Stand-in (stubs/converters) for the drawing class of the commercial diagram library, which no
 * registry serves (module diagram re-creates parts of that library but has no such class).
 * Apache POI reads Office Open XML drawings (vsdx, vsdm, vssx, vssm, vstx, vstm; not the binary
 * or XML formats of Visio 2003-2010) and draws each page; PDFBox (with its Graphics2D bridge)
 * makes one PDF page of each.
 */
public class Diagram
{
	/** The one save format: PDF. */
	private static final int PDF = 8;

	private static final int POINTS_PER_INCH = 72;

	private final XmlVisioDocument drawing;

	public Diagram( InputStream stream ) throws IOException
	{
		InputStream input = FileMagic.prepareToCheckMagic( new BufferedInputStream( stream ) );
		FileMagic magic = FileMagic.valueOf( input );
		if( magic != FileMagic.OOXML )
			throw new IOException( "The drawing is no Office Open XML drawing (" + magic + "); the replacement reads no other" );
		drawing = new XmlVisioDocument( input );
	}

	/**
	 * Saves the pages as PDF at the path, each page its own size.
	 */
	public void save( String path, int format ) throws IOException
	{
		if( format != PDF )
			throw new IllegalArgumentException( "Unknown save format " + format + "; only PDF (" + PDF + ") is written" );
		try( PDDocument pdf = new PDDocument() )
		{
			for( XDGFPage drawingPage : drawing.getPages() )
			{
				Dimension2DDouble size = drawingPage.getPageSize();
				float width = ( float ) ( size.getWidth() * POINTS_PER_INCH );
				float height = ( float ) ( size.getHeight() * POINTS_PER_INCH );
				PdfBoxGraphics2D graphics = new PdfBoxGraphics2D( pdf, width, height );
				// drawings measure in inches from the bottom left, PDF pages in points from the top left
				graphics.translate( 0, height );
				graphics.scale( POINTS_PER_INCH, -POINTS_PER_INCH );
				drawingPage.getContent().visitShapes( new ShapeRenderer( graphics ) );
				graphics.dispose();

				PDPage page = new PDPage( new PDRectangle( width, height ) );
				pdf.addPage( page );
				try( PDPageContentStream content = new PDPageContentStream( pdf, page ) )
				{
					content.drawForm( graphics.getXFormObject() );
				}
			}
			pdf.save( new File( path ) );
		}
	}
}
