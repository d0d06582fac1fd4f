/*
 * Tests DataPackageUtils, which writes an Engine's data as one zip package and loads such a
 * package into an empty data model. The package holds a product.properties entry with the data
 * model version, one JSON entry per table under "database/", stored file contents under "files/"
 * keyed by their MD5, and any files that exporters add. Each test fills a source Engine, dumps it
 * into memory and reads the zip back through entries() as a map from entry name to text. Most
 * tests then load the same bytes into a fresh Engine and compare. The last test builds small
 * packages by hand through load() and checks that they are refused.
 */
package com.welvitro.ccollab.datamodel.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.linecount.StrictLinesCounter;
import com.welvitro.utils.Hashing;

class DataPackageUtilsTest
{
    /**
     * Used both as the stored content and as the text expected back after loading. Its MD5 is the
     * key it is stored under, and that key also names its package entry.
     */
    private static final String CONTENT = "int main() { return 0; }\n";

    /**
     * Builds an Engine over the given connection but creates no schema. The caller must call
     * either upgradeDataStore or initializeDataStore before using it. initializeDatabaseType runs
     * before getDatabaseType, which the next line reads.
     */
    private static Engine engine( Connection connection ) throws Exception
    {
        final Connection dbConnection = DatabaseTimer.wrap( connection );
        DatabaseManager.initializeDatabaseType( dbConnection );
        final DatabaseEngineImplementation impl = DatabaseManager.getDatabaseType().getEngineImpl( dbConnection, QueryExecutionMonitor.getInstance() );
        // Every engine gets its own new temporary content directory. Content read from a target
        // engine can therefore only have come from the loaded package.
        final Engine engine = new Engine.Builder( impl, ContentStoreFactory.getInstance().getObjectStore( Files.createTempDirectory( "content" ).toString() ),
                                                  new StrictLinesCounter( null, null ), new ParseLinesCache() ).getEngine();
        engine.setSaveImmediateMode( true );
        return engine;
    }

    /** A system dump as the data servlet writes it, and the move of the data into a new database. */
    @Test
    void dumpAndLoad() throws Exception
    {
        final Engine source = engine( DatabaseSupport.newEmbeddedDatabase() );
        source.upgradeDataStore( false );
        source.getLargeObjectStore().initialize();
        // The content is stored under its MD5, so the package entry for it is named "files/"
        // followed by that hash.
        final String md5 = Hashing.getMD5( CONTENT.getBytes( StandardCharsets.UTF_8 ) );
        source.getLargeObjectStore().write( md5, new ByteArrayInputStream( CONTENT.getBytes( StandardCharsets.UTF_8 ) ) );
        final User alice = source.userCreate( "alice" );
        alice.setRealName( "Alice Liddell" );
        alice.setEmail( "alice@example.com" );
        alice.setPasswordPlainText( "secret" );
        // A fixed last-login time lets the comparison after loading show that the timestamp
        // survives the round trip exactly.
        alice.setLastLogin( new Date( 1700000000000L ) );
        alice.save();
        // A ticket exists only so the test can check that the dump leaves it out and that the
        // target has none after loading.
        source.loginTicketCreate( alice, 3600 );
        // The host and the password are set apart so the cleaned dump below can be shown to keep
        // the one and drop the other.
        source.getSystemGlobals().setSmtpHost( "mail.example.com" );
        source.getSystemGlobals().setSmtpPassword( "mailsecret" );
        // The log directory holds two files, and only the one with the "log" extension should be
        // exported. The other file checks the extension filter.
        final File logs = Files.createTempDirectory( "logs" ).toFile();
        Files.write( new File( logs, "server.log" ).toPath(), "mail from bob@example.com failed\n".getBytes( StandardCharsets.UTF_8 ) );
        Files.write( new File( logs, "notes.txt" ).toPath(), "not a log\n".getBytes( StandardCharsets.UTF_8 ) );
        // The exporter supplies a root directory, a path prefix inside the zip, the extensions to
        // take and a flag. A file's entry name is the prefix, a slash and the file name, so
        // server.log becomes "tomcat/logs/server.log".
        final DataPackageWriter.IDataExporter logExporter = new DataPackageWriter.AbstractFileSystemExporter()
        {
            protected File getRootDirectory()
            {
                return logs;
            }

            protected String getZipRootPath()
            {
                return "tomcat/logs";
            }

            protected String[] getExtensions()
            {
                return new String[] { "log" };
            }

            // With true here, an e-mail address in the exported text comes out as ***@***, as the
            // assertion after the dump shows.
            protected boolean isObfuscated()
            {
                return true;
            }
        };

        final ByteArrayOutputStream dump = new ByteArrayOutputStream();
        // With the flags false, true, false, the package holds the user rows, the stored file, the
        // SMTP password and the .log file. The login ticket table is left out.
        DataPackageUtils.dumpEverything( dump, source, Collections.singletonList( logExporter ), false, true, false, new NullProgressMonitor() );
        final Map<String, String> entries = entries( dump.toByteArray() );
        assertEquals( "mail from ***@*** failed\n", entries.get( "tomcat/logs/server.log" ) );
        assertFalse( entries.containsKey( "tomcat/logs/notes.txt" ) );
        assertFalse( entries.containsKey( "database/loginticket.json" ), "login tickets are credentials" );
        // The loader compares this version line with its own data model. foreignPackagesRefused
        // shows that a package with another number is refused.
        assertTrue( entries.get( "product.properties" ).contains( "datamodel=" + DatabaseEngineImplementation.DATA_MODEL_VERSION ) );

        // the move: the package is loaded into a new data model
        final Engine target = engine( DatabaseSupport.newEmbeddedDatabase() );
        // The target starts with an empty, newly created schema, and loadEverything then fills its
        // tables from the package.
        target.getImplData().initializeDataStore();
        DataPackageUtils.loadEverything( new ByteArrayInputStream( dump.toByteArray() ), target, new NullProgressMonitor() );
        final User moved = target.userByLogin( "alice" );
        // The loaded rows keep their primary keys, so ids that other rows point to still match
        // after the move.
        assertEquals( alice.getId(), moved.getId() );
        assertEquals( "Alice Liddell", moved.getRealName() );
        // The hash is carried over as it is, so no plain-text password is needed in the package.
        assertEquals( alice.getPasswordHash(), moved.getPasswordHash() );
        assertEquals( new Date( 1700000000000L ), moved.getLastLogin() );
        assertTrue( target.userGetSystem().isSystemAdministrator() );
        // This matches the package having no login ticket entry: the moved user starts with no
        // ticket.
        assertNull( target.loginTicketFindByUser( moved ) );
        assertEquals( "mailsecret", target.getSystemGlobals().getSmtpPassword() );
        // The file content is read from the target's own new content directory, which shows that
        // the "files/" entry was written back into the store.
        assertEquals( CONTENT, IOUtils.toString( target.getLargeObjectStore().read( md5 ), StandardCharsets.UTF_8 ) );
        // After the load, a newly created user must get an id that differs from every loaded id.
        // If the target's id counter had not moved past the loaded rows, the new user could get
        // the moved user's id.
        assertNotEquals( moved.getId(), target.userCreate( "bob" ).getId(), "new users get new ids after the loaded ones" );

        // a cleaned dump of the configuration: settings only, without the mail server's credentials
        final ByteArrayOutputStream cleaned = new ByteArrayOutputStream();
        // With the flags true, true, true, the package has no user table and no stored files. The
        // system settings keep the SMTP host but not its password.
        DataPackageUtils.dumpEverything( cleaned, source, Collections.<DataPackageWriter.IDataExporter>emptyList(), true, true, true,
                                         new NullProgressMonitor() );
        final Map<String, String> cleanedEntries = entries( cleaned.toByteArray() );
        assertFalse( cleanedEntries.containsKey( "database/user.json" ) );
        assertFalse( cleanedEntries.containsKey( "files/" + md5 ) );
        assertTrue( cleanedEntries.get( "database/systemglobals.json" ).contains( "mail.example.com" ) );
        assertFalse( cleanedEntries.get( "database/systemglobals.json" ).contains( "mailsecret" ) );
        final ByteArrayOutputStream cleanedUsers = new ByteArrayOutputStream();
        // With the flags false, false, true, the user table is present but cleaned. Each user
        // appears as "User" followed by the id, so id 5 would become User5, and the login, e-mail
        // and password hash are gone.
        DataPackageUtils.dumpEverything( cleanedUsers, source, Collections.<DataPackageWriter.IDataExporter>emptyList(), false, false, true,
                                         new NullProgressMonitor() );
        final String users = entries( cleanedUsers.toByteArray() ).get( "database/user.json" );
        assertTrue( users.contains( "User" + alice.getId() ) );
        assertFalse( users.contains( "alice" ) );
        assertFalse( users.contains( "alice@example.com" ) );
        assertFalse( users.contains( alice.getPasswordHash() ) );
    }

    /**
     * A dump of one review (as the data servlet writes it for "dump&reviewid="): that review's
     * rows and file contents beside the whole configuration, loadable into a new data model.
     */
    @Test
    void reviewDumpHoldsOnlyItsReview() throws Exception
    {
        // Unlike engine(), this engine is used without a separate schema step.
        final Engine source = EngineTestAccess.initializedEmbedded().acquire();
        final User alice = source.userCreate( "alice" );
        final Review[] reviews = new Review[2];
        final Version[] versions = new Version[2];
        for ( int i = 0; i < 2; i++ )
        {
            reviews[i] = source.reviewCreate( alice, "Review " + i );
            final Changelist changelist = source.changelistCreate( null, source.scmNone(), Hashing.getGuid(), new Date(),
                                                                                                 "alice", "change " + i, null );
            // The version is created first and its content set afterwards. getContentMD5 then
            // gives the hash used in the file entry names checked below.
            versions[i] = source.versionCreateWithMd5( changelist.getId(), null, "src/File" + i + ".java", null, null,
                                                       ChangeType.ADDED,
                                                       FileSource.UNKNOWN, null );
            versions[i].setContent( ( "int file" + i + ";\n" ).getBytes( StandardCharsets.UTF_8 ) );
            reviews[i].addChangelist( changelist, alice, false, false, true, false );
            Workflow.addComment( reviews[i], alice, versions[i], new LineLocator( 1 ),
                                                                "Remark " + i, null, CommentType.USER_COMMENT );
        }

        final ByteArrayOutputStream dump = new ByteArrayOutputStream();
        // The last flag is false here, so texts stay readable. The next test passes true and
        // checks that they are gone.
        DataPackageUtils.dumpReview( dump, Collections.<DataPackageWriter.IDataExporter>emptyList(), source, List.of( reviews[0] ), true, false,
                                     new NullProgressMonitor() );
        final Map<String, String> entries = entries( dump.toByteArray() );
        // Both contents sit in the same store, but only the file of the dumped review is packaged.
        assertTrue( entries.containsKey( "files/" + versions[0].getContentMD5() ) );
        assertFalse( entries.containsKey( "files/" + versions[1].getContentMD5() ) );
        assertTrue( entries.get( "database/comment.json" ).contains( "Remark 0" ) );
        assertFalse( entries.get( "database/comment.json" ).contains( "Remark 1" ) );
        // Changelist rows are chosen through their link to the dumped review, so the second
        // changelist's comment must not appear.
        assertFalse( entries.get( "database/changelist.json" ).contains( "change 1" ) );

        final Engine target = engine( DatabaseSupport.newEmbeddedDatabase() );
        target.getImplData().initializeDataStore();
        // The review-only package loads through the same loadEverything as a full dump.
        DataPackageUtils.loadEverything( new ByteArrayInputStream( dump.toByteArray() ), target, new NullProgressMonitor() );
        assertEquals( "Review 0", target.loadEngineObjectById( Review.class, reviews[0].getId() ).getTitle() );
        // The second review is missing in the target, and the user who created the first one was
        // carried along with it.
        assertNull( target.loadEngineObjectById( Review.class, reviews[1].getId() ) );
        assertEquals( "alice", target.userByLogin( "alice" ).getLogin() );
    }

    /** An obfuscated review dump holds none of the logins, paths, texts and file content of the review. */
    @Test
    void cleanedReviewDumpHoldsNoNamesPathsOrTexts() throws Exception
    {
        final Engine source = EngineTestAccess.initializedEmbedded().acquire();
        final User alice = source.userCreate( "alice" );
        final Review review = source.reviewCreate( alice, "Parser rework" );
        final Changelist changelist = source.changelistCreate( null, source.scmNone(), Hashing.getGuid(), new Date(), "alice", "tidy the parser", null );
        final Version version = source.versionCreateWithMd5( changelist.getId(), null, "src/secret/Parser.java", "/home/alice/Parser.java", null,
                                                             ChangeType.ADDED, FileSource.UNKNOWN, null );
        version.setContent( "int parserState;\n".getBytes( StandardCharsets.UTF_8 ) );
        review.addChangelist( changelist, alice, false, false, true, false );
        Workflow.addComment( review, alice, version, new LineLocator( 1 ), "Rename the state", null, CommentType.USER_COMMENT );

        final ByteArrayOutputStream dump = new ByteArrayOutputStream();
        // This is the same dump as in the previous test except for the last flag, which is true
        // here and removes names, paths, texts and file content.
        DataPackageUtils.dumpReview( dump, Collections.<DataPackageWriter.IDataExporter>emptyList(), source, List.of( review ), true, true,
                                     new NullProgressMonitor() );
        // All entries are joined into one string, so a single contains check covers every table
        // and file entry.
        final String all = String.join( "\n", entries( dump.toByteArray() ).values() );
        // Each text is checked: the login, the review title, the changelist comment, part of the
        // path, the comment text and the file content. The text itself is the failure message, so
        // a failure names the one that was found.
        for ( String given : new String[] { "alice", "Parser rework", "tidy the parser", "secret/Parser", "Rename the state", "parserState" } )
            assertFalse( all.contains( given ), given );
    }

    /** Packages of another data model, or naming what the data model doesn't have, are refused. */
    @Test
    void foreignPackagesRefused() throws Exception
    {
        final Engine target = engine( DatabaseSupport.newEmbeddedDatabase() );
        target.getImplData().initializeDataStore();
        // The version line in the same form that dumpEverything writes, so the later cases fail
        // only on the table or column name.
        final String current = "datamodel=" + DatabaseEngineImplementation.DATA_MODEL_VERSION + "\n";
        // A package with a different data model number is refused, even with an empty and
        // otherwise well-formed table entry.
        assertThrows( DataModelException.class, () -> load( target, "datamodel=1\n", "user", "{\"columns\":[],\"rows\":[]}" ) );
        // A table entry whose name is not a table of the data model is refused.
        assertThrows( DataModelException.class, () -> load( target, current, "user; DROP TABLE user", "{\"columns\":[],\"rows\":[]}" ) );
        // A column name that is not a column of the table is refused, even though the entry has
        // one row.
        assertThrows( DataModelException.class, () -> load( target, current, "user",
                                                             "{\"columns\":[\"user_login) SELECT 1; --\"],\"rows\":[[\"x\"]]}" ) );
        // None of the three refused packages added a user row to the target.
        assertEquals( 0, target.usersNumTotal() );
    }

    /**
     * Builds the smallest package the loader reads: the product.properties entry followed by one
     * table entry, both in UTF-8.
     */
    private static void load( Engine target, String product, String table, String json ) throws IOException, SQLException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ZipOutputStream is closed before toByteArray so that the zip's closing directory has
        // been written.
        try ( ZipOutputStream zip = new ZipOutputStream( out ) )
        {
            zip.putNextEntry( new ZipEntry( "product.properties" ) );
            zip.write( product.getBytes( StandardCharsets.UTF_8 ) );
            zip.putNextEntry( new ZipEntry( "database/" + table + ".json" ) );
            zip.write( json.getBytes( StandardCharsets.UTF_8 ) );
        }
        DataPackageUtils.loadEverything( new ByteArrayInputStream( out.toByteArray() ), target, new NullProgressMonitor() );
    }

    /**
     * Reads every entry of a zip in memory into a map from entry name to UTF-8 text. An entry name
     * that appears twice keeps its later text.
     */
    private static Map<String, String> entries( byte[] zip ) throws IOException
    {
        final Map<String, String> entries = new HashMap<String, String>();
        try ( ZipInputStream in = new ZipInputStream( new ByteArrayInputStream( zip ) ) )
        {
            // ZipInputStream reports the end of stream at the end of each entry, so
            // IOUtils.toString reads exactly one entry's bytes.
            for ( ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry() )
                entries.put( entry.getName(), IOUtils.toString( in, StandardCharsets.UTF_8 ) );
        }
        return entries;
    }
}
