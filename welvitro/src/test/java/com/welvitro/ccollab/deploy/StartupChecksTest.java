/*
 * Builds a throwaway engine over an HSQLDB file database and a temporary content cache, runs
 * start-up diagnostics against it, and checks how many results of each kind they report. Each
 * engine test follows the same order: set the content cache, open a JDBC connection to a fresh
 * directory, build the engine through engine(), and close the engine in finally. Diagnostics are
 * wrapped in a CountingDiagnostic, which the assertions read. A new counter is built for every
 * run, so the numbers of one run never carry into the next. The last test parses the reopen-review
 * setting text with its converter and needs no engine.
 */
package com.welvitro.ccollab.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.CloseOnceConnection;
import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.remotesystem.ReopenReview;
import com.welvitro.ccollab.datamodel.remotesystem.ReopenReviewConverter;
import com.welvitro.ccollab.datamodel.remotesystem.ReviewReopenTrigger;
import com.welvitro.ccollab.diagnostics.ContentCacheDiagnostic;
import com.welvitro.ccollab.diagnostics.CountingDiagnostic;
import com.welvitro.ccollab.diagnostics.DatabaseSchemaDiagnostic;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.ccollab.diagnostics.LoggingDiagnostic;
import com.welvitro.ccollab.diagnostics.UserLoginDifferByCaseDiagnostic;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.linecount.StrictLinesCounter;

/**
 * The checks the server start rests on, and the parsing of a setting the admin forms submit.
 */
class StartupChecksTest
{
    /**
     * The schema check as CodeCollaborator.checkDatabaseSchema runs it (logged, then counted): a
     * failure on a database without the data model, none once "initdb" has created it.
     */
    @Test
    void schemaCheckFailsUntilTheDatabaseIsInitialised() throws Exception
    {
        // This must come before engine(), which opens the object store at
        // SystemGlobals.getContentCache(). Each test creates its own directory, so content stored
        // by one test is never seen by another.
        SystemGlobals.setContentCache( Files.createTempDirectory( "content-cache" ).toString() );
        // The file URL points into a newly created directory, so the database starts with no
        // tables until upgradeDataStore creates them.
        String url = "jdbc:hsqldb:file:" + new File( Files.createTempDirectory( "db" ).toFile(), "collab" ) + ";shutdown=false";
        Engine engine = engine( DriverManager.getConnection( url, "SA", "" ) );
        try
        {
            // The counter wraps the logging wrapper, so every result the schema diagnostic reports
            // is both logged and counted. On the empty database exactly one failure is expected.
            CountingDiagnostic counter = new CountingDiagnostic( new LoggingDiagnostic( new DatabaseSchemaDiagnostic() ) );
            counter.run( engine );
            assertEquals( 1, counter.getCount( IDiagnosticRunner.Result.FAILURE ) );

            // This creates the data model in the same database. A new counter follows because the
            // first one still holds the earlier failure.
            engine.upgradeDataStore( false );
            counter = new CountingDiagnostic( new LoggingDiagnostic( new DatabaseSchemaDiagnostic() ) );
            counter.run( engine );
            assertEquals( 0, counter.getCount( IDiagnosticRunner.Result.FAILURE ) );
            assertEquals( 1, counter.getCount( IDiagnosticRunner.Result.SUCCESS ) );
        }
        finally
        {
            // Runs even when an assertion fails, so the engine over the connection opened above is
            // always closed.
            engine.close( true );
        }
    }

    /** Accounts whose logins differ only by case are each reported once as a warning. */
    @Test
    void loginsDifferingByCaseAreReported() throws Exception
    {
        SystemGlobals.setContentCache( Files.createTempDirectory( "content-cache" ).toString() );
        String url = "jdbc:hsqldb:file:" + new File( Files.createTempDirectory( "db" ).toFile(), "collab" ) + ";shutdown=false";
        Engine engine = engine( DriverManager.getConnection( url, "SA", "" ) );
        try
        {
            // The data model has to exist before userCreate can store accounts.
            engine.upgradeDataStore( false );
            engine.userCreate( "alice" );
            CountingDiagnostic counter = new CountingDiagnostic( new UserLoginDifferByCaseDiagnostic() );
            counter.run( engine );
            // With a single login there is nothing to clash with, so the run reports one success
            // and no warning.
            assertEquals( 0, counter.getCount( IDiagnosticRunner.Result.WARNING ) );
            assertEquals( 1, counter.getCount( IDiagnosticRunner.Result.SUCCESS ) );

            // Three logins that are equal when case is ignored give one warning in total, not one
            // per account. The extra distinct login adds nothing. Once there is a warning, the run
            // reports no success.
            engine.userCreate( "Alice" );
            engine.userCreate( "ALICE" );
            engine.userCreate( "bob" );
            counter = new CountingDiagnostic( new UserLoginDifferByCaseDiagnostic() );
            counter.run( engine );
            assertEquals( 1, counter.getCount( IDiagnosticRunner.Result.WARNING ) );
            assertEquals( 0, counter.getCount( IDiagnosticRunner.Result.SUCCESS ) );
        }
        finally
        {
            engine.close( true );
        }
    }

    /** A content that no longer has the digest it is stored under is reported as a failure. */
    @Test
    void damagedContentIsReported() throws Exception
    {
        SystemGlobals.setContentCache( Files.createTempDirectory( "content-cache" ).toString() );
        String url = "jdbc:hsqldb:file:" + new File( Files.createTempDirectory( "db" ).toFile(), "collab" ) + ";shutdown=false";
        Engine engine = engine( DriverManager.getConnection( url, "SA", "" ) );
        try
        {
            // Each text is stored under the MD5 hex digest of its own bytes, so every stored
            // content matches its key.
            for ( String text : new String[] { "first", "second" } )
                engine.getLargeObjectStore().write( DigestUtils.md5Hex( text ), new ByteArrayInputStream( text.getBytes( "UTF-8" ) ) );
            CountingDiagnostic counter = new CountingDiagnostic( new ContentCacheDiagnostic() );
            counter.run( engine );
            assertEquals( 0, counter.getCount( IDiagnosticRunner.Result.FAILURE ) );
            // A run where every content matches gives one success for the whole store, not one per
            // content.
            assertEquals( 1, counter.getCount( IDiagnosticRunner.Result.SUCCESS ) );

            // The bytes of "changed" are stored under the digest of "third", so the digest of the
            // content no longer matches its key. That single mismatch turns the run's result into
            // one failure.
            engine.getLargeObjectStore().write( DigestUtils.md5Hex( "third" ), new ByteArrayInputStream( "changed".getBytes( "UTF-8" ) ) );
            counter = new CountingDiagnostic( new ContentCacheDiagnostic() );
            counter.run( engine );
            assertEquals( 1, counter.getCount( IDiagnosticRunner.Result.FAILURE ) );
            assertEquals( 0, counter.getCount( IDiagnosticRunner.Result.SUCCESS ) );
        }
        finally
        {
            engine.close( true );
        }
    }

    /** The reopen-review checkbox group submits "NAME:state;..."; triggers it leaves out stay off. */
    @Test
    void reopenReviewReadsTheCheckboxGroupsText()
    {
        // The converter is given the target class and the submitted text. Its result is cast to
        // ReopenReview.
        ReopenReview reopen = (ReopenReview) new ReopenReviewConverter().convert( ReopenReview.class, "PR_UPDATE:true;COMMENT:false" );
        assertTrue( reopen.getProperties().get( ReviewReopenTrigger.PR_UPDATE ) );
        assertFalse( reopen.getProperties().get( ReviewReopenTrigger.COMMENT ) );
        // COMMIT_COMMENT is absent from the text and comes back false, not null.
        assertFalse( reopen.getProperties().get( ReviewReopenTrigger.COMMIT_COMMENT ) );
        // The text written back names every trigger, including the one left out, as NAME:state
        // pairs joined by semicolons.
        assertEquals( "PR_UPDATE:true;COMMENT:false;COMMIT_COMMENT:false", reopen.toString() );

        // An unknown trigger name fails, and so does an entry without ":state"; both throw
        // ConversionException.
        assertThrows( ConversionException.class, () -> new ReopenReviewConverter().convert( ReopenReview.class, "MERGED:true" ) );
        assertThrows( ConversionException.class, () -> new ReopenReviewConverter().convert( ReopenReview.class, "PR_UPDATE" ) );
    }

    /** An engine over the connection, built as CollabReusable builds it. */
    private static Engine engine( Connection connection ) throws SQLException
    {
        // The raw connection goes first into CloseOnceConnection and then into DatabaseTimer. The
        // outer wrapper is what the database type is detected on and what the engine
        // implementation uses.
        Connection dbConnection = DatabaseTimer.wrap( new CloseOnceConnection( connection ) );
        // A non-null result is an error text. It is raised as SQLException so that no engine is
        // built. getDatabaseType() below relies on this call having run.
        String error = DatabaseManager.initializeDatabaseType( dbConnection );
        if ( error != null )
            throw new SQLException( error );
        QueryExecutionMonitor monitor = QueryExecutionMonitor.getInstance();
        ParseLinesCache lines = new ParseLinesCache();
        // A single ParseLinesCache instance serves both as the line source of the
        // StrictLinesCounter and as the engine's line cache. The counter's differencer splits each
        // content on "\n" only and diffs the two arrays of lines.
        Engine engine = new Engine.Builder( DatabaseManager.getDatabaseType().getEngineImpl( dbConnection, monitor ),
                ContentStoreFactory.getInstance().getObjectStore( SystemGlobals.getContentCache().getPath() ),
                new StrictLinesCounter( lines::getLines, ( before, after ) -> DiffUtils.computeDifferences(
                        before.getContent().split( "\n" ), after.getContent().split( "\n" ) ) ),
                lines ).getEngine();
        // Switched on before the engine is returned, so every test in this class runs with
        // immediate saving.
        engine.setSaveImmediateMode( true );
        return engine;
    }
}
