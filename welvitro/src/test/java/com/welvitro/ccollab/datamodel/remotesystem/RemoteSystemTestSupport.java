/*
 * Shared helpers for the remote-system tests. newEngine builds a data-model engine over a given
 * empty database. startRepositoryHost launches the repository-host program as a child process and
 * hands back the URL it listens on. files turns a review's newest file versions into one sorted
 * string that tests compare as a literal. Tests start the host first, put its URL into
 * remote-system settings, build the engine, and destroy the process in a finally block.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.linecount.StrictLinesCounter;

/** What the remote-system tests share: an engine over a new database, the stand-in repository host, and what a review holds. */
public final class RemoteSystemTestSupport
{
    /**
     * The class holds only static helpers, so it is never instantiated.
     */
    private RemoteSystemTestSupport()
    {
    }

    /** An engine in save-immediate mode over the empty database, its data model created. */
    public static Engine newEngine( Connection database ) throws Exception
    {
        // The connection is wrapped before anything else, so every query the engine issues goes
        // through the timer wrapper, including the schema work done by upgradeDataStore.
        final Connection connection = DatabaseTimer.wrap( database );
        // The database type is detected from this connection first, because getDatabaseType on the
        // next line reads the type set here.
        DatabaseManager.initializeDatabaseType( connection );
        final DatabaseEngineImplementation impl = DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() );
        // Content goes to an object store in a new temporary directory, so each engine starts with
        // an empty store of its own; the directory is not removed here.
        final Engine engine = new Engine.Builder( impl, ContentStoreFactory.getInstance().getObjectStore( Files.createTempDirectory( "content" ).toString() ),
                                                  new StrictLinesCounter( null, null ), new ParseLinesCache() ).getEngine();
        // Save-immediate is on while upgradeDataStore creates the data model; the processor tests
        // turn it off again after saving their remote system.
        engine.setSaveImmediateMode( true );
        engine.upgradeDataStore( false );
        return engine;
    }

    /** Starts stubs/repository-host; the URL it listens on goes to url[0]. Destroy the process when done. */
    public static Process startRepositoryHost( String[] url ) throws Exception
    {
        // Runs the Java found under java.home, the runtime the tests are already running on;
        // passing a .java file to it uses the single-file source launcher.
        final String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        // The relative path resolves against the working directory, so the tests must run from the
        // module directory. Standard error is merged into standard output, so an error message can
        // turn up as the first line and then appear in the assertion message.
        final Process server = new ProcessBuilder( java, new File( "../stubs/repository-host/RepositoryHostServer.java" ).getPath(), "0" )
            .redirectErrorStream( true ).start();
        // This blocks until the host prints its first line, and only that line is read.
        final String line = new BufferedReader( new InputStreamReader( server.getInputStream(), StandardCharsets.UTF_8 ) ).readLine();
        // A missing or unexpected first line destroys the process before the assertion fails, so a
        // failed start leaves no child running.
        if ( line == null || !line.startsWith( "listening on " ) )
            server.destroy();
        assertTrue( line != null && line.startsWith( "listening on " ), "stand-in said: " + line );
        // Everything after the prefix is the URL: the line "listening on X" gives url[0] = "X".
        url[0] = line.substring( "listening on ".length() );
        return server;
    }

    /** The review's newest files, each as its path and change type, sorted. */
    public static String files( Review review )
    {
        final List<String> files = new ArrayList<String>();
        for ( Version version : review.getMostRecentVersions() )
            files.add( version.getFilePath() + " " + version.getChangeType() );
        // A null comparator sorts in natural String order, so the result does not depend on the
        // order of getMostRecentVersions. For example, "README.md MODIFIED" comes before
        // "docs/old.txt DELETED" because uppercase R sorts before lowercase d.
        files.sort( null );
        // List.toString gives the bracketed, comma-separated form that the tests match exactly.
        return files.toString();
    }
}
