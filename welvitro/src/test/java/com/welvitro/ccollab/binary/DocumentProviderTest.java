/*
 * Checks that DocumentProvider counts and renders the pages of an uploaded PDF version, rejects a
 * plain text version, and keeps the rendered page count on disk beside the stored content. A
 * second test loads a spreadsheet version as a workbook. Each test builds its own engine over a
 * new embedded database through localChangelist, writes content into versions of one changelist,
 * and closes the engine at the end.
 */
package com.welvitro.ccollab.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.CloseOnceConnection;
import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.none.NoneSystem;

/** The pages of document versions, rendered by the converters the server starts with. */
class DocumentProviderTest
{
    /** An engine over a new embedded database with the data model created, and a local changelist in it. */
    private static Changelist localChangelist() throws Exception
    {
        // The content cache has to be set first, because the object store built below takes its
        // path from it.
        SystemGlobals.setContentCache( Files.createTempDirectory( "content-cache" ).toString() );
        // Each call gets a new temporary directory, so the two tests never share a database file.
        final String url = "jdbc:hsqldb:file:" + new File( Files.createTempDirectory( "db" ).toFile(), "collab" ) + ";shutdown=false";
        final Connection connection = new CloseOnceConnection( java.sql.DriverManager.getConnection( url, "SA", "" ) );
        // Detection has to run before getDatabaseType is read on the next line, which returns the
        // type detected here.
        DatabaseManager.initializeDatabaseType( connection );
        final Engine engine = new Engine.Builder( DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() ),
            ContentStoreFactory.getInstance().getObjectStore( SystemGlobals.getContentCache().getPath() ), null, new ParseLinesCache() ).getEngine();
        engine.setSaveImmediateMode( true );
        // On a new database this creates the data model tables; a fresh database reports
        // NOT_INITIALIZED until it runs.
        engine.upgradeDataStore( false );
        // The changelist lives under the NoneSystem SCM with an empty parameter list, a fixed
        // 32-hex GUID, the current date and author "erin".
        final Changelist changelist = engine.changelistCreate( null, engine.scmByServerConfiguration( NoneSystem.INSTANCE,
            ScmConnectionParameters.fromList( Collections.emptyList() ) ), "0123456789abcdef0123456789abcdef", new Date(), "erin", "", null );
        return changelist;
    }

    @Test
    void pagesOfAPdfVersion() throws Exception
    {
        final Changelist changelist = localChangelist();
        final Engine engine = changelist.getEngine();
        // The path ends in an upper case ".PDF". The page count of 2 below shows the provider
        // still picks the PDF converter for it.
        final Version pdf = engine.versionCreateWithMd5( changelist.getId(), null, "docs/spec.PDF", null, "1", ChangeType.UPLOADED,
                                                         FileSource.UNKNOWN, null );
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        // A new PDPage is letter size (612 x 792 pt), so both pages are blank letter pages.
        try ( PDDocument document = new PDDocument() )
        {
            document.addPage( new PDPage() );
            document.addPage( new PDPage() );
            document.save( content );
        }
        // Storing the content is what gives pdf.getFile() a path, which the check on stored pages
        // below uses.
        pdf.setContent( content.toByteArray() );
        final Version text = engine.versionCreateWithMd5( changelist.getId(), null, "docs/notes.txt", null, "1", ChangeType.UPLOADED,
                                                          FileSource.UNKNOWN, null );
        text.setContent( "notes".getBytes( "UTF-8" ) );

        // The provider asks each factory in turn for a converter; the print-driver factory is
        // offered as well, but the PDF one takes this file.
        final DocumentProvider provider = new DocumentProvider( Arrays.<IBinaryFileConverterFactory>asList( new PDFBinaryFileConverterFactory(),
                                                                                                          new PrintDriverBinaryFileConverterFactory() ) );
        assertEquals( 2, provider.getPageCount( pdf ) );
        // Page numbers start at 1, so page 2 is the last page.
        try ( InputStream page = provider.getPageData( pdf, ZoomScale.ONEHUNDRED_PERCENT, 2 ) )
        {
            final BufferedImage image = ImageIO.read( page );
            // 612 pt * 162 / 72 = 1377 px wide.
            assertEquals( 612 * 162 / 72, image.getWidth(), "a letter page at 162 dpi" );
        }
        // A page past the end gives null, not an exception.
        assertNull( provider.getPageData( pdf, ZoomScale.ONEHUNDRED_PERCENT, 3 ) );
        // No factory accepts a .txt version, so even asking for the count fails.
        assertThrows( NonDocumentException.class, () -> provider.getPageCount( text ) );

        // the pages stay rendered for the next start, which reads their count instead of rendering again
        final File pages = new File( pdf.getFile().getPath() + ".aux", "pages-onehundred_percent" );
        // Overwriting the stored count with 7 shows which provider reads the file and which one
        // renders.
        Files.write( new File( pages, "pagecount" ).toPath(), "7".getBytes( "UTF-8" ) );
        // This provider keeps the count it found while rendering and does not read the file again.
        assertEquals( 2, provider.getPageCount( pdf ), "known since the rendering" );
        final DocumentProvider next = new DocumentProvider( Collections.<IBinaryFileConverterFactory>singletonList( new PDFBinaryFileConverterFactory() ) );
        // A new provider trusts the file, so the made-up 7 comes back instead of a fresh render.
        assertEquals( 7, next.getPageCount( pdf ) );
        engine.close( true );
    }

    /** A spreadsheet version read as a workbook, as the reports and the review view read it. */
    @Test
    void workbookOfASpreadsheetVersion() throws Exception
    {
        final Changelist changelist = localChangelist();
        final Version sheet = changelist.getEngine().versionCreateWithMd5( changelist.getId(), null, "plan.xlsx", null, "1", ChangeType.UPLOADED,
                                                                           FileSource.UNKNOWN, null );
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        try ( org.apache.poi.xssf.usermodel.XSSFWorkbook workbook = new org.apache.poi.xssf.usermodel.XSSFWorkbook() )
        {
            // POI row and cell indexes are zero-based: this is row 1, column 2.
            final org.apache.poi.ss.usermodel.Row row = workbook.createSheet( "Q1" ).createRow( 1 );
            row.createCell( 2 ).setCellValue( "budget" );
            workbook.write( content );
        }
        sheet.setContent( content.toByteArray() );
        // The workbook is read from the version's stored content, not from the POI object above.
        final com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorkbook workbook = new AsposeSpreadsheetProvider().loadWorkbook( sheet );
        final com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorksheet first = workbook.getSheets().iterator().next();
        assertEquals( "Q1", first.getName() );
        // checkCell takes the same zero-based row and column that were written.
        assertEquals( "budget", first.getCells().checkCell( 1, 2 ).getStringValue() );
        changelist.getEngine().close( true );
    }
}
