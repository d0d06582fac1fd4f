package com.aspose.words;

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;

import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;

/**
 * Stand-in (stubs/converters) for the document class of the commercial word-processing library,
 * which no registry serves. Apache POI reads Office Open XML word documents (docx, docm, dotx,
 * dotm; not Word 97 binary, RTF or OpenDocument) into a tree of paragraphs, tables, runs and field
 * marks; the XWPF to PDF converter (xdocreport, on iText) saves them as PDF.
 */
public class Document extends CompositeNode
{
	private final XWPFDocument document;
	private IWarningCallback warningCallback;
	private static boolean systemFontsRegistered;

	public Document( String path ) throws IOException
	{
		this( read( path ) );
	}

	private Document( XWPFDocument document )
	{
		super( document.getDocument().getBody() );
		this.document = document;
		build();
	}

	private static XWPFDocument read( String path ) throws IOException
	{
		try( InputStream input = new BufferedInputStream( new FileInputStream( path ) ) )
		{
			FileMagic magic = FileMagic.valueOf( input );
			if( magic != FileMagic.OOXML )
				throw new IOException( path + " is no Office Open XML document (" + magic + "); the replacement reads no other" );
			try
			{
				return new XWPFDocument( input );
			}
			catch( Exception e )
			{
				throw new FileCorruptedException( "The document " + path + " cannot be read", e );
			}
		}
	}

	/**
	 * Builds the tree from the body: its paragraphs and tables, and in each paragraph its runs,
	 * field marks and tracked deletions. A field takes its type from the code between its start
	 * and its separator (or end); fields may nest and span paragraphs.
	 */
	private void build()
	{
		Deque<FieldStart> openFields = new ArrayDeque<>();
		// the code of each open field, null once its separator is past
		Deque<StringBuilder> codes = new LinkedList<>();
		for( XmlObject element : childElements( xml ) )
		{
			if( element instanceof CTP )
				add( paragraph( ( CTP ) element, openFields, codes ) );
			else if( element instanceof CTTbl )
			{
				Table table = new Table( element );
				for( CTRow row : ( ( CTTbl ) element ).getTrList() )
					for( CTTc cell : row.getTcList() )
						for( CTP p : cell.getPList() )
							table.add( paragraph( p, openFields, codes ) );
				add( table );
			}
		}
	}

	private static Paragraph paragraph( CTP p, Deque<FieldStart> openFields, Deque<StringBuilder> codes )
	{
		Paragraph paragraph = new Paragraph( p );
		for( XmlObject element : childElements( p ) )
		{
			if( element instanceof CTR )
			{
				CTR r = ( CTR ) element;
				if( r.sizeOfFldCharArray() > 0 )
				{
					STFldCharType.Enum kind = r.getFldCharArray( 0 ).getFldCharType();
					if( kind == STFldCharType.BEGIN )
					{
						FieldStart start = new FieldStart( r );
						openFields.push( start );
						codes.push( new StringBuilder() );
						paragraph.add( start );
					}
					else if( !openFields.isEmpty() )
					{
						FieldStart start = openFields.peek();
						if( codes.peek() != null )
							start.fieldType = FieldChar.fieldType( codes.peek().toString() );
						FieldChar mark = kind == STFldCharType.SEPARATE ? new FieldSeparator( r ) : new FieldEnd( r );
						mark.fieldType = start.fieldType;
						if( kind == STFldCharType.SEPARATE )
						{
							codes.pop();
							codes.push( null );
						}
						else
						{
							openFields.pop();
							codes.pop();
						}
						paragraph.add( mark );
					}
				}
				else
				{
					if( !codes.isEmpty() && codes.peek() != null )
						for( CTText code : r.getInstrTextList() )
							codes.peek().append( code.getStringValue() );
					paragraph.add( new Run( r ) );
				}
			}
			else if( "del".equals( element.getDomNode().getLocalName() ) )
			{
				paragraph.add( new TrackedDeletion( element ) );
			}
		}
		return paragraph;
	}

	private static Iterable<XmlObject> childElements( XmlObject parent )
	{
		java.util.List<XmlObject> elements = new java.util.ArrayList<>();
		try( XmlCursor cursor = parent.newCursor() )
		{
			for( boolean more = cursor.toFirstChild(); more; more = cursor.toNextSibling() )
				elements.add( cursor.getObject() );
		}
		return elements;
	}

	@Override
	public int getNodeType()
	{
		return 0;
	}

	@Override
	int visit( DocumentVisitor visitor )
	{
		// Only the children are visited and the document node itself gets no start or end call,
		// unlike the real library, where accepting a visitor on a document also calls its document
		// start and end methods.
		return visitChildren( visitor );
	}

	public void setWarningCallback( IWarningCallback warningCallback )
	{
		this.warningCallback = warningCallback;
	}

	/**
	 * The font from iText's font factory, with the system's fonts registered once; without a base
	 * font where it has none. (The converter's own font registry would drop iText's built-in
	 * fonts for the whole program, and the server's own PDFs use them.)
	 */
	private static synchronized Font font( String family, String encoding, float size, int style, Color color )
	{
		if( !systemFontsRegistered )
		{
			FontFactory.registerDirectories();
			systemFontsRegistered = true;
		}
		try
		{
			return FontFactory.getFont( family, encoding, size, style, color );
		}
		catch( ExceptionConverter e )
		{
			return new Font( Font.UNDEFINED, size, style, color );
		}
	}

	/**
	 * Saves the document, as it now stands, as PDF at the path. A font that is not installed is
	 * told to the warning callback once and drawn with the PDF's standard font.
	 */
	public void save( String path, PdfSaveOptions options ) throws IOException
	{
		// When this option is set, the real library recomputes fields such as page numbers before
		// saving. This stub cannot, so it refuses the save and only ever writes the field results
		// already stored in the file.
		if( options.isUpdateFields() )
			throw new IllegalArgumentException( "The replacement cannot compute field results again; save with setUpdateFields(false)" );

		// the tree changed the XML under POI's paragraph and run objects, so POI reads it afresh
		ByteArrayOutputStream changed = new ByteArrayOutputStream();
		// styles and section properties are optional in the format, but the converter needs them:
		// empty styles, and an A4 page where the document gives no page size
		if( document.getStyles() == null )
			document.createStyles();
		CTBody body = document.getDocument().getBody();
		CTSectPr section = body.isSetSectPr() ? body.getSectPr() : body.addNewSectPr();
		if( !section.isSetPgSz() )
		{
			section.addNewPgSz().setW( BigInteger.valueOf( 11906 ) );
			section.getPgSz().setH( BigInteger.valueOf( 16838 ) );
		}
		document.write( changed );
		Set<String> reported = new HashSet<>();
		PdfOptions pdfOptions = PdfOptions.create().fontProvider( ( family, encoding, size, style, color ) ->
		{
			Font font = font( family, encoding, size, style, color );
			if( font.getBaseFont() == null )
			{
				if( family != null && warningCallback != null && reported.add( family ) )
					warningCallback.warning( new WarningInfo( WarningType.FONT_SUBSTITUTION, WarningSource.LAYOUT, "Font '" + family + "' is not installed and was substituted." ) );
			}
			else
			{
				font.getBaseFont().setSubset( !options.isEmbedFullFonts() );
			}
			return font;
		} );
		try( XWPFDocument saved = new XWPFDocument( new ByteArrayInputStream( changed.toByteArray() ) );
		     OutputStream output = new FileOutputStream( path ) )
		{
			PdfConverter.getInstance().convert( saved, output, pdfOptions );
		}
	}
}
