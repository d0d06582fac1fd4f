/*
 * Builds a real engine on a fresh file-based HSQLDB database and a temporary content cache, with
 * EmailNotifier as its notifier. It then creates an author and a reviewer assigned to one review
 * and checks the mail bean that createMessage builds for a notification from the author to the
 * reviewer. Setup runs in this order: content cache, connection and database type, engine, data
 * store upgrade, mail settings, then users and the review. Only the returned bean is inspected.
 */
package com.welvitro.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.CloseOnceConnection;
import com.welvitro.ccollab.EmailBean;
import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.ParseLinesCache;

/** The e-mail that the notifier makes of a notification to a review's participant. */
class EmailNotifierTest
{
    @Test
    void mailToAParticipant() throws Exception
    {
        // Set first because the object store given to the engine is built from this path.
        SystemGlobals.setContentCache( Files.createTempDirectory( "content-cache" ).toString() );
        // A new temporary folder gives every run an empty database.
        final String url = "jdbc:hsqldb:file:" + new File( Files.createTempDirectory( "db" ).toFile(), "collab" ) + ";shutdown=false";
        final Connection connection = new CloseOnceConnection( java.sql.DriverManager.getConnection( url, "SA", "" ) );
        DatabaseManager.initializeDatabaseType( connection );
        final Engine engine = new Engine.Builder( DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() ),
            ContentStoreFactory.getInstance().getObjectStore( SystemGlobals.getContentCache().getPath() ), null, new ParseLinesCache() )
            .setNotifier( EmailNotifier.getInstance() ).getEngine();
        engine.setSaveImmediateMode( true );
        engine.upgradeDataStore( false );
        engine.getSystemGlobals().setSmtpHost( "localhost" );
        engine.getSystemGlobals().setDefaultFromAddress( "collab@example.org" );
        // This setting is why the From address is the creator's own address rather than the
        // default sender.
        engine.getSystemGlobals().setSendEmailFromUser( true );

        final User author = engine.userCreate( "ann" );
        author.setRealName( "Ann Author" );
        author.setEmail( "ann@example.org" );
        // This copy preference puts the author's own address first in the CC list.
        author.setCopyPreference( User.CopyType.DESIRED );
        author.save();
        final User reviewer = engine.userCreate( "rick" );
        reviewer.setRealName( "Rick Reviewer" );
        reviewer.setEmail( "rick@example.org" );
        reviewer.save();
        final Review review = engine.reviewCreate( author, "Parser" );
        // Assignments are inserted with plain SQL through the engine's own connection, so the
        // engine sees them in the same database.
        try ( Statement statement = engine.getImplData().getConnection().createStatement() )
        {
            // role 2 is an author role, 3 a reviewer role (the role id modulo 4)
            statement.executeUpdate( "INSERT INTO assignment (assignment_reviewid, assignment_userid, assignment_roleid) VALUES (" + review.getId()
                                     + ", " + author.getId() + ", 2), (" + review.getId() + ", " + reviewer.getId() + ", 3)" );
        }

        // The extra CC text ends in a separator and a space, and the CC assertion expects no empty
        // entry from it.
        final EmailBean mail = EmailNotifier.getInstance().createMessage( new Notification( engine, author, reviewer, null, review,
            "Review #" + review.getId() + " is waiting for you", "Please have a look.", "<p>Please have a look.</p>",
            "http://localhost:8080/ui#review:id=" + review.getId(), "lead@example.org; ", false ) );
        assertEquals( Arrays.asList( "rick@example.org" ), Arrays.asList( mail.getRecipientAddresses() ) );
        assertEquals( "Rick Reviewer", mail.getRecipientName() );
        assertEquals( "ann@example.org", mail.getFromAddress(), "sent in the name of its creator" );
        assertEquals( Arrays.asList( "ann@example.org", "lead@example.org" ), Arrays.asList( mail.getCc() ), "the author asked for copies" );
        // Only the end of the subject is fixed: the given subject follows a space, after whatever
        // prefix the notifier adds.
        assertTrue( mail.getSubject().endsWith( " Review #" + review.getId() + " is waiting for you" ) );
        // The text body is followed by a blank line, a line naming the Review Planning screen and
        // the link in angle brackets.
        assertTrue( mail.getMessage().startsWith( "Please have a look.\n\nSelect this link to display the Review Planning screen:\n<http://localhost:8080/" ),
                    mail.getMessage() );
        engine.close( true );
    }
}
