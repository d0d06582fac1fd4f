package com.aspose.slides;

import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2D;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.poi.sl.usermodel.Shape;
import org.apache.poi.sl.usermodel.ShapeContainer;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.SlideShowFactory;
import org.apache.poi.sl.usermodel.TextParagraph;
import org.apache.poi.sl.usermodel.TextRun;
import org.apache.poi.sl.usermodel.TextShape;

/**
 * Stand-in (stubs/converters) for the presentation class of the commercial presentation library,
 * which no registry serves. Apache POI reads the presentation (PowerPoint 97 and later, ppt and
 * pptx families; not OpenDocument) and draws each slide; PDFBox (with its Graphics2D bridge) makes
 * one PDF page of each.
 */
public class Presentation
{
	/** The one save format: PDF. */
	private static final int PDF = 1;

	private final SlideShow<?, ?> slideShow;

	public Presentation( String path ) throws IOException
	{
		slideShow = SlideShowFactory.create( new File( path ), null, true );
	}

	/**
	 * Saves the slides as PDF at the path, a page the size of the slides for each.
	 */
	public void save( String path, int format, PdfOptions options ) throws IOException
	{
		if( format != PDF )
			throw new IllegalArgumentException( "Unknown save format " + format + "; only PDF (" + PDF + ") is written" );
		if( options.getWarningCallback() != null )
			reportMissingFonts( options.getWarningCallback() );

		Dimension size = slideShow.getPageSize();
		try( PDDocument pdf = new PDDocument() )
		{
			for( Slide<?, ?> slide : slideShow.getSlides() )
			{
				if( slide.isHidden() && !options.isShowHiddenSlides() )
					continue;
				PdfBoxGraphics2D graphics = new PdfBoxGraphics2D( pdf, size.width, size.height );
				slide.draw( graphics );
				graphics.dispose();

				PDPage page = new PDPage( new PDRectangle( size.width, size.height ) );
				pdf.addPage( page );
				try( PDPageContentStream content = new PDPageContentStream( pdf, page ) )
				{
					content.drawForm( graphics.getXFormObject() );
				}
			}
			pdf.save( new File( path ) );
		}
	}

	/**
	 * Tells the callback once of each font family the text asks for that is not installed.
	 */
	private void reportMissingFonts( IWarningCallback callback )
	{
		Set<String> installed = new HashSet<>( Arrays.asList( GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames() ) );
		Set<String> reported = new HashSet<>();
		for( Slide<?, ?> slide : slideShow.getSlides() )
			reportMissingFonts( slide, installed, reported, callback );
	}

	private static void reportMissingFonts( ShapeContainer<?, ?> shapes, Set<String> installed, Set<String> reported, IWarningCallback callback )
	{
		for( Shape<?, ?> shape : shapes )
		{
			if( shape instanceof ShapeContainer )
				reportMissingFonts( ( ShapeContainer<?, ?> ) shape, installed, reported, callback );
			if( !( shape instanceof TextShape ) )
				continue;
			for( TextParagraph<?, ?, ?> paragraph : ( TextShape<?, ?> ) shape )
			{
				for( TextRun run : paragraph )
				{
					final String family = run.getFontFamily();
					if( family != null && !installed.contains( family ) && reported.add( family ) )
					{
						callback.warning( new IWarningInfo()
						{
							public int getWarningType()
							{
								return WarningType.FONT_SUBSTITUTION;
							}

							public String getDescription()
							{
								return "Font " + family + " is not installed; another font draws its text.";
							}
						} );
					}
				}
			}
		}
	}

	/**
	 * Releases the presentation.
	 */
	public void dispose()
	{
		try
		{
			slideShow.close();
		}
		catch( IOException e )
		{
			throw new IllegalStateException( "Cannot close the presentation", e );
		}
	}
}
