/*
 * Checks how document-like files appear in a review's archive ZIP and in the review summary. Most
 * tests go through archive(), which puts spreadsheet and document providers into the server
 * singleton and into an engine by reflection, and answers servlet context calls with a proxy. It
 * then builds a review with one file version and one comment, generates the archive and reads
 * every ZIP entry into a map; entry() picks an entry by name prefix for PDFBox to inspect. Because
 * set() writes fields by name, the tests depend on the field names documentProvider and
 * spreadsheetProvider.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import com.welvitro.archive.ArchiveReviewProcessor;
import com.welvitro.ccollab.CodeCollaborator;
import com.welvitro.ccollab.binary.AsposeSpreadsheetProvider;
import com.welvitro.ccollab.binary.AsposeViaPdfboxDocxConverterFactory;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.binary.IBinaryFileConverterFactory;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;

/**
 * Document review as the review archive and the detail report see it: images, pins on them,
 * spreadsheets, Word files and a file that can't be converted.
 */
class DocumentArchiveTest
{
    /**
     * One provider with a single converter factory, shared by every test and put into both the
     * server and the engines; the blank-page test builds its own subclass instead of changing this
     * one.
     */
    private static final DocumentProvider DOCUMENTS =
        new DocumentProvider( Arrays.<IBinaryFileConverterFactory>asList( new AsposeViaPdfboxDocxConverterFactory() ) );

    /** A PNG is an image and a Photoshop file a binary file under the settings a new server starts with. */
    @Test
    void imagesAndBinaryFilesByTheDefaultSettings() throws Exception
    {
        final Engine engine = ReviewContentTest.manager().acquire();
        final Changelist changelist = engine.changelistCreate( "r1", ReviewContentTest.localScm( engine ), null, new Date(), "alice", "", null );
        // The one-byte content is no valid PNG, so the classification can only come from the path,
        // and the upper-case extension shows it is not limited to lower-case names.
        assertTrue( version( changelist, "img/logo.PNG", new byte[] { 1 } ).isImage() );
        assertTrue( version( changelist, "art/cover.psd", new byte[] { 1 } ).isBinary() );
    }

    /** The conversation PDF of an image with a pin holds the image and the pin stamped on it. */
    @Test
    void conversationOfAPinnedImage() throws Exception
    {
        // The image is a real 40 by 30 PNG from png(), so the converter has something to draw, and
        // the coordinate locator puts the comment on it as a pin.
        final Map<String, byte[]> archive = archive( "logo.png", png(), new CoordinateLocator( 1, 10, 10, 1 ) );
        try ( PDDocument pdf = PDDocument.load( entry( archive, "material_conversations/logo.png" ) ) )
        {
            int images = 0;
            for ( org.apache.pdfbox.cos.COSName name : pdf.getPage( 0 ).getResources().getXObjectNames() )
                images++;
            // The loop only counts XObject names on the first page and never reads them; at least
            // two rather than exactly two, so extra resources on the page do not fail the test
            // while a missing pin does.
            assertTrue( images >= 2, "the image and its pin: " + images );
        }
    }

    /** A document page without an image keeps its blank PDF page, so the pin of the next page lands on that page. */
    @Test
    void conversationOfADocumentWithABlankPage() throws Exception
    {
        // An anonymous subclass reports two pages and returns no stream for page 1, so the archive
        // code meets a null page stream while page 2 still has an image.
        final DocumentProvider firstPageBlank = new DocumentProvider( Arrays.<IBinaryFileConverterFactory>asList( new AsposeViaPdfboxDocxConverterFactory() ) )
        {
            @Override
            public int getPageCount( Version version )
            {
                return 2;
            }

            @Override
            public java.io.InputStream getPageData( Version version, com.welvitro.ccollab.binary.ZoomScale scale, int pageNumber ) throws java.io.IOException
            {
                try
                {
                    // Page numbers here start at 1: page 1 gives null, and any other page gives a
                    // fresh PNG stream.
                    return pageNumber == 1 ? null : new java.io.ByteArrayInputStream( png() );
                }
                catch ( Exception e )
                {
                    throw new java.io.IOException( e );
                }
            }
        };
        // Passing the subclass through the second archive() overload puts it into both the server
        // and the engine.
        final Map<String, byte[]> archive = archive( firstPageBlank, "spec.docx", new byte[] { 1 }, new CoordinateLocator( 2, 10, 10, 1 ) );
        try ( PDDocument pdf = PDDocument.load( entry( archive, "material_conversations/spec.docx" ) ) )
        {
            // Three pages: a blank one kept for the imageless page 1, the image of page 2, and the
            // conversation page, so losing the blank page would shift every later page by one.
            assertEquals( 3, pdf.getNumberOfPages(), "blank page, page 2, conversation" );
            int images = 0;
            // Index 1 is the second PDF page; the pin counts here only if the blank page kept its
            // slot.
            for ( org.apache.pdfbox.cos.COSName name : pdf.getPage( 1 ).getResources().getXObjectNames() )
                images++;
            assertTrue( images >= 2, "the image and its pin: " + images );
        }
    }

    /** A spreadsheet's conversation PDF holds its last row and its last column. */
    @Test
    void conversationOfASpreadsheet() throws Exception
    {
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        try ( org.apache.poi.xssf.usermodel.XSSFWorkbook workbook = new org.apache.poi.xssf.usermodel.XSSFWorkbook() )
        {
            final org.apache.poi.xssf.usermodel.XSSFSheet sheet = workbook.createSheet( "Sales" );
            sheet.createRow( 0 ).createCell( 0 ).setCellValue( "Item" );
            sheet.getRow( 0 ).createCell( 1 ).setCellValue( "Sum" );
            sheet.createRow( 1 ).createCell( 0 ).setCellValue( "Total" );
            sheet.getRow( 1 ).createCell( 1 ).setCellValue( "42" );
            workbook.write( content );
        }
        final Map<String, byte[]> archive = archive( "sales.xlsx", content.toByteArray(), OverallLocator.INSTANCE );
        try ( PDDocument pdf = PDDocument.load( entry( archive, "material_conversations/sales.xlsx" ) ) )
        {
            // The expected text Total 42 needs the last row, with both of its cells, in the PDF's
            // text.
            assertTrue( new PDFTextStripper().getText( pdf ).contains( "Total 42" ) );
        }
    }

    /** A file that can't be converted gets no conversation PDF, not an empty one. */
    @Test
    void conversationOfAnUnconvertibleDocument() throws Exception
    {
        // The bytes begin with PK like a ZIP header but are no document, so conversion fails.
        final Map<String, byte[]> archive = archive( "broken.docx", "PK not a document".getBytes( "UTF-8" ), OverallLocator.INSTANCE );
        assertTrue( archive.containsKey( "upload-file" ), "the file itself: " + archive.keySet() );
        for ( String name : archive.keySet() )
            assertFalse( name.startsWith( "material_conversations/" ), name );
    }

    /** A review with a document that can't be converted still has its figures (the detail report's). */
    @Test
    void summaryWithAnUnconvertibleDocument() throws Exception
    {
        // The engine gets the shared provider, so the summary is computed with a provider that
        // cannot convert this file.
        final Engine engine = engineWithDocuments();
        final User alice = engine.userCreate( "alice" );
        final Review review = engine.reviewCreate( alice, "Specs" );
        final Changelist changelist = engine.changelistCreate( "r1", ReviewContentTest.localScm( engine ), null, new Date(), "alice", "", null );
        version( changelist, "broken.docx", "PK not a document".getBytes( "UTF-8" ) );
        // The test expects no message back from attaching the changelist, the same check archive()
        // makes.
        assertEquals( null, review.addChangelist( changelist, alice, true, false, false, false ) );
        assertEquals( 1, engine.reviewGetSummary( review ).getNumCurrentVersions() );
    }

    /** A Word file without the optional styles part and section properties has its page. */
    @Test
    void wordFileWithoutStylesOrSections() throws Exception
    {
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        try ( org.apache.poi.xwpf.usermodel.XWPFDocument document = new org.apache.poi.xwpf.usermodel.XWPFDocument() )
        {
            document.createParagraph().createRun().setText( "No styles here" );
            document.write( content );
        }
        final Engine engine = engineWithDocuments();
        final Changelist changelist = engine.changelistCreate( "r1", ReviewContentTest.localScm( engine ), null, new Date(), "alice", "", null );
        assertEquals( 1, DOCUMENTS.getPageCount( version( changelist, "plain.docx", content.toByteArray() ) ) );
    }

    private static Engine engineWithDocuments() throws Exception
    {
        final Engine engine = ReviewContentTest.manager().acquire();
        set( engine, "documentProvider", DOCUMENTS );
        return engine;
    }

    /** Gives the object's field the value, as the server's start does. */
    private static void set( Object object, String name, Object value ) throws Exception
    {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, so
        // the field must be declared there or NoSuchFieldException is thrown.
        final Field field = object.getClass().getDeclaredField( name );
        field.setAccessible( true );
        field.set( object, value );
    }

    /**
     * Creates an added version at the path on the changelist's own engine and then sets its
     * content, so the path and the bytes are all that a test varies.
     */
    private static Version version( Changelist changelist, String path, byte[] content )
    {
        final Version version = changelist.getEngine().versionCreateWithMd5( changelist.getId(), null, path, null, "1", ChangeType.ADDED,
                                                                              FileSource.UNKNOWN, null );
        version.setContent( content );
        return version;
    }

    /**
     * The entries of the archive (by name; the upload folder as "upload-file") of a cancelled
     * review of the file with a comment at the locator, made as the started server makes it: its
     * spreadsheet and document providers, the web application's files on disk.
     */
    private static Map<String, byte[]> archive( String path, byte[] content, com.welvitro.ccollab.datamodel.client.ILocator locator ) throws Exception
    {
        return archive( DOCUMENTS, path, content, locator );
    }

    private static Map<String, byte[]> archive( DocumentProvider documents, String path, byte[] content,
                                                com.welvitro.ccollab.datamodel.client.ILocator locator ) throws Exception
    {
        // The server is a singleton whose providers and servlet context outlive each call, so
        // every archive() sets all three anew; otherwise the blank-page test's subclass would stay
        // in place for later tests.
        final CodeCollaborator server = CodeCollaborator.getInstance();
        set( server, "spreadsheetProvider", new AsposeSpreadsheetProvider() );
        set( server, "documentProvider", documents );
        // The proxy answers getRealPath with a path under src/main/webapp, relative to the working
        // directory, and getContextPath with an empty string; every other method returns null,
        // which a method with a primitive return type would turn into a NullPointerException.
        server.setServletContext( (ServletContext) Proxy.newProxyInstance( DocumentArchiveTest.class.getClassLoader(), new Class<?>[] { ServletContext.class },
            ( proxy, method, args ) -> method.getName().equals( "getRealPath" ) ? new File( "src/main/webapp", (String) args[0] ).getPath()
                : method.getName().equals( "getContextPath" ) ? "" : null ) );
        final Engine engine = ReviewContentTest.manager().acquire();
        set( engine, "documentProvider", documents );
        final User alice = engine.userCreate( "alice" );
        final Review review = engine.reviewCreate( alice, "Materials" );
        final Changelist changelist = engine.changelistCreate( null, ReviewContentTest.localScm( engine ), null, new Date(), "alice", "", null );
        final Version version = version( changelist, path, content );
        assertEquals( null, review.addChangelist( changelist, alice, true, false, false, false ) );
        // The only comment, placed at the caller's locator, is what the PDF tests look for as the
        // pin or the overall comment.
        Workflow.addComment( review, alice, version, locator, "Look here", null, CommentType.USER_COMMENT );
        final File zip = new ArchiveReviewProcessor( review, alice, null, null ).generateArchiveFile( alice );
        final Map<String, byte[]> entries = new HashMap<String, byte[]>();
        try ( ZipInputStream in = new ZipInputStream( new java.io.FileInputStream( zip ) ) )
        {
            // Each entry is read whole, and all names starting with upload-file share one key, so
            // only the last such entry survives; that suits archives of a single uploaded file.
            for ( ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry() )
                entries.put( entry.getName().startsWith( "upload-file" ) ? "upload-file" : entry.getName(), in.readAllBytes() );
        }
        return entries;
    }

    /** The entry whose name starts with the prefix. */
    private static byte[] entry( Map<String, byte[]> archive, String prefix )
    {
        // HashMap iteration has no fixed order, so when several keys share the prefix, any one of
        // them may be returned.
        for ( Map.Entry<String, byte[]> entry : archive.entrySet() )
            if ( entry.getKey().startsWith( prefix ) )
                return entry.getValue();
        throw new AssertionError( "no " + prefix + " in " + archive.keySet() );
    }

    private static byte[] png() throws Exception
    {
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        // A new 40 by 30 RGB image is all black, since its pixels start at zero; only its being a
        // valid PNG matters.
        javax.imageio.ImageIO.write( new java.awt.image.BufferedImage( 40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB ), "png", content );
        return content.toByteArray();
    }
}
