/*
 * Runs the engine end to end against real databases. engineManager builds an EngineManagerTrivial
 * whose factory opens a connection from a ConnectionSource, detects the database type, and
 * assembles an Engine in save-immediate mode over a temp content store and a line counter fed by
 * one shared ParseLinesCache. checkEngine takes one manager through first initialization, users,
 * settings, groups, login tickets, filtered user queries, discarding on a failed put-back, and
 * reopening after shutdown, on embedded HSQLDB and, when reachable, MariaDB. initializedEmbedded
 * gives the other tests a manager over an initialized database, and checkUpgrade loads a version 1
 * schema script before upgrading. Each acquire yields a new engine that sees what earlier ones
 * committed.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.AuthTicketManager;
import com.welvitro.ccollab.CloseOnceConnection;
import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.ccollab.datamodel.manager.EngineManagerTrivial;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.collections.Pair;
import com.welvitro.database.CriteriaDateFilter;
import com.welvitro.database.CriteriaFilter;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.linecount.StrictLinesCounter;

class EngineTest
{
    /**
     * Opens a new JDBC connection each time the engine factory needs one, so the embedded and
     * MariaDB runs share the same checks.
     */
    interface ConnectionSource
    {
        Connection open() throws SQLException;
    }

    /** The engine manager as CollabReusable builds it, over connections from the source instead of JNDI. */
    private static IEngineManager engineManager( ConnectionSource source ) throws Exception
    {
        // The content cache is a global setting. Every call points it at a new temp directory,
        // which the object store below reads back.
        SystemGlobals.setContentCache( Files.createTempDirectory( "content-cache" ).toString() );
        final ParseLinesCache lines = new ParseLinesCache();
        return new EngineManagerTrivial( () -> {
            final Connection dbConnection = DatabaseTimer.wrap( new CloseOnceConnection( source.open() ) );
            // A non-null message means the type could not be set up. It becomes an SQLException,
            // so acquire fails instead of returning a half-built engine.
            final String errorMsg = DatabaseManager.initializeDatabaseType( dbConnection );
            if ( errorMsg != null )
                throw new SQLException( errorMsg );
            final QueryExecutionMonitor monitor = QueryExecutionMonitor.getInstance();
            // Started in every factory call, and stopped only once, at the end of checkEngine.
            monitor.start();
            final DatabaseEngineImplementation engineImpl = DatabaseManager.getDatabaseType().getEngineImpl( dbConnection, monitor );
            final Engine engine = new Engine.Builder( engineImpl,
                ContentStoreFactory.getInstance().getObjectStore( SystemGlobals.getContentCache().getPath() ),
                new StrictLinesCounter( lines::getLines, ( before, after ) -> DiffUtils.computeDifferences(
                    before.getContent().split( "\n" ), after.getContent().split( "\n" ) ) ),
                lines ).getEngine();
            // Each save is written at once. engine3 in checkEngine turns this off to show that
            // unsaved work is dropped by a put-back with false.
            engine.setSaveImmediateMode( true );
            return engine;
        } );
    }

    @Test
    void embeddedDatabase() throws Exception
    {
        // A fresh temp directory means an empty database each run. shutdown=false keeps the HSQLDB
        // file database open after its last connection closes.
        final String url = "jdbc:hsqldb:file:" + new File( Files.createTempDirectory( "db" ).toFile(), "collab" ) + ";shutdown=false";
        checkEngine( () -> java.sql.DriverManager.getConnection( url, "SA", "" ) );
    }

    @Test
    void mariaDb() throws Exception
    {
        final Connection probe = DatabaseSupport.newMariaDbOrNull();
        // Skips the test rather than failing it when no MariaDB answers.
        Assumptions.assumeTrue( probe != null, "no MariaDB on localhost:3306" );
        probe.close();
        try
        {
            checkEngine( () -> java.sql.DriverManager.getConnection( DatabaseSupport.MARIADB_URL, "welvitro", "welvitro" ) );
        }
        finally
        {
            // Released even when a check fails.
            DatabaseSupport.releaseMariaDb();
        }
    }

    /** A new engine manager over an empty embedded database, its data model created. */
    static IEngineManager initializedEmbedded() throws Exception
    {
        final String url = "jdbc:hsqldb:file:" + new File( Files.createTempDirectory( "db" ).toFile(), "collab" ) + ";shutdown=false";
        final IEngineManager manager = engineManager( () -> java.sql.DriverManager.getConnection( url, "SA", "" ) );
        final Engine engine = manager.acquire();
        // Creates the data model and puts the engine back with true, so that engines acquired
        // later find the tables.
        engine.upgradeDataStore( false );
        manager.putBack( engine, true );
        return manager;
    }

    /** A directory sync's groups, as the LDAP and SAML group synchronizations keep them. */
    @Test
    void groupsOfADirectorySync() throws Exception
    {
        final IEngineManager manager = initializedEmbedded();
        final Engine engine = manager.acquire();
        final User alice = engine.userCreate( "alice" );
        final com.welvitro.ccollab.group.GroupServiceImpl service = new com.welvitro.ccollab.group.GroupServiceImpl( engine );
        final String dn = "CN=Developers,OU=Groups,DC=example,DC=com";
        // Before any group carries the DN, the lookup returns null.
        assertNull( engine.getGroupByLdapDn( dn ) );
        assertFalse( User.isGroupAdmin( alice ) );

        // A new GUID per group. getUniqueGroupTitle returns the title unchanged while no group has
        // it.
        final GroupDescription group = engine.groupCreateAdmin( com.welvitro.utils.Hashing.getGuid() );
        group.setTitle( service.getUniqueGroupTitle( "Developers" ) );
        group.setLdapDN( dn );
        group.setSource( GroupDescription.GroupSource.LDAP );
        assertTrue( engine.usersByGroup( group ).isEmpty() );
        engine.groupMemberAdd( group, alice );
        group.save( true );
        // Adding the same member twice throws DataModelException.
        assertThrows( DataModelException.class, () -> engine.groupMemberAdd( group, alice ), "a member once" );

        // a second group of the same title gets a numbered one
        final GroupDescription other = engine.groupCreateAdmin( com.welvitro.utils.Hashing.getGuid() );
        // Titles clash regardless of case: "developers" meets the saved "Developers" and gets "
        // (2)" appended.
        other.setTitle( service.getUniqueGroupTitle( "developers" ) );
        other.save( true );
        assertEquals( "developers (2)", other.getTitle() );
        manager.putBack( engine, true );

        final Engine engine2 = manager.acquire();
        final GroupDescription found = engine2.getGroupByLdapDn( dn );
        // A new engine loads the group back by its DN, with title, LDAP source and the ADMIN type
        // that groupCreateAdmin gave it.
        assertEquals( group, found );
        assertEquals( "Developers", found.getTitle() );
        assertEquals( GroupDescription.GroupSource.LDAP, found.getSource() );
        assertEquals( GroupDescription.GroupType.ADMIN, found.getType() );
        final User alice2 = engine2.userByLogin( "alice" );
        assertEquals( Collections.singletonList( alice2 ), engine2.usersByGroup( found ) );
        assertEquals( Collections.singletonList( found ), new java.util.ArrayList<GroupDescription>( engine2.groupsByUser( alice2 ) ) );
        // The lookup by DN and the lookup by user return the same object, so the engine keeps one
        // instance per group.
        assertSame( found, engine2.groupsByUser( alice2 ).iterator().next(), "one instance per group" );
        assertEquals( "[Developers, developers (2)]", engine2.groupsFind().stream().map( g -> g.getTitle() )
                                                           .collect( java.util.stream.Collectors.toList() ).toString() );
        // Removal is seen from both sides: the user has no groups and the group has no users.
        engine2.groupMemberRemove( found, alice2 );
        assertTrue( engine2.groupsByUser( alice2 ).isEmpty() );
        assertTrue( engine2.usersByGroup( found ).isEmpty() );
        manager.putBack( engine2, true );
    }

    /** Reviews and the timeline page's events, the latest first, of one review or of all. */
    @Test
    void reviewTimeline() throws Exception
    {
        final IEngineManager manager = initializedEmbedded();
        final Engine engine = manager.acquire();
        final User alice = engine.userCreate( "alice" );
        alice.setRealName( "Alice Liddell" );
        alice.save();
        final Review first = engine.reviewCreate( alice, "First" );
        // Changed after the first review exists, so only the second review takes it and the first
        // keeps ANYONE.
        engine.getSystemGlobals().setReviewAccessRestricted( com.welvitro.ccollab.datamodel.client.ReviewAccess.PARTICIPANTS );
        // Created by the system user, with a newline in the title that getDisplayText(true)
        // renders as <br/>.
        final Review second = engine.reviewCreate( engine.userGetSystem(), "Second\nline" );
        try ( java.sql.Statement statement = engine.getImplData().getConnection().createStatement() )
        {
            // Moves the first review's creation a day back. Its phase change is set an hour ahead
            // of now, and phase id 3 reads back as INSPECTING.
            statement.executeUpdate( "UPDATE review SET review_creationdate = review_creationdate - INTERVAL '1' DAY WHERE review_id = " + first.getId() );
            statement.executeUpdate( "UPDATE review SET review_phaseid = 3, review_lastphasechangedateinsecs = "
                                     + ( System.currentTimeMillis() / 1000 + 3600 ) + " WHERE review_id = " + first.getId() );
        }
        manager.putBack( engine, true );

        final Engine engine2 = manager.acquire();
        final Review found = engine2.loadEngineObjectById( Review.class, first.getId() );
        assertEquals( "First", found.getTitle() );
        assertEquals( "alice", found.getCreator().getLogin() );
        assertEquals( com.welvitro.ccollab.datamodel.client.Phase.INSPECTING, found.getPhase() );
        assertEquals( com.welvitro.ccollab.datamodel.client.ReviewAccess.ANYONE, found.getReviewAccess() );
        // A second load by the same id returns the cached instance.
        assertSame( found, engine2.loadEngineObjectById( Review.class, first.getId() ) );
        final Review found2 = engine2.loadEngineObjectById( Review.class, second.getId() );
        assertEquals( com.welvitro.ccollab.datamodel.client.ReviewAccess.PARTICIPANTS, found2.getReviewAccess(), "the setting for new reviews" );
        assertEquals( com.welvitro.ccollab.datamodel.client.Phase.PLANNING, found2.getPhase() );
        assertEquals( "Review #" + second.getId() + ": Second<br/>line", found2.getDisplayText( true ) );
        // An unknown id yields null.
        assertNull( engine2.loadEngineObjectById( Review.class, 999 ) );

        final List<IReviewEvent> ofFirst = engine2.getSortedTimelineEvents( first.getId() );
        assertEquals( Arrays.asList( "Phase changed to Inspection", "Created by Alice Liddell: First" ),
                      Arrays.asList( ofFirst.get( 0 ).getTimelineMessage(), ofFirst.get( 1 ).getTimelineMessage() ) );
        assertEquals( 2, ofFirst.size() );
        assertSame( found, ofFirst.get( 1 ).getReview() );
        final List<IReviewEvent> all = engine2.getSortedTimelineEvents( null );
        assertEquals( 3, all.size() );
        // Three events, newest first: the first review's phase change (an hour ahead), the
        // second's creation (now), then the first's creation (a day back).
        assertEquals( Arrays.asList( first.getId(), second.getId(), first.getId() ),
                      Arrays.asList( all.get( 0 ).getReview().getId(), all.get( 1 ).getReview().getId(), all.get( 2 ).getReview().getId() ),
                      "the latest event first" );
        // An unknown review id gives an empty list, not an error.
        assertTrue( engine2.getSortedTimelineEvents( 999 ).isEmpty() );
        manager.putBack( engine2, true );
    }

    /** Themes: the default one the administrator chose, a user's own choice, and repair at server start. */
    @Test
    void webUIThemes() throws Exception
    {
        final IEngineManager manager = initializedEmbedded();
        final Engine engine = manager.acquire();
        final com.welvitro.ccollab.datamodel.themes.IWebUIThemesManager themes = engine.getWebUIThemesManager();
        final List<com.welvitro.ccollab.datamodel.themes.IWebUITheme> all = themes.enumThemes();
        // Two built-in themes, standard first.
        assertEquals( "[standard, dark]", all.stream().map( t -> t.getKey() ).collect( java.util.stream.Collectors.toList() ).toString() );
        all.clear();
        // enumThemes returns a new list on each call, so clearing one leaves the manager's themes
        // intact.
        assertEquals( 2, themes.enumThemes().size(), "callers sort or change their own list" );
        final User alice = engine.userCreate( "alice" );
        assertEquals( "#222222", alice.getWebUITheme().getWindowParts().getWorkspaceTextColor() );
        // Part 8 of the window parts is the workspace text color.
        assertEquals( "Workspace text color", themes.getDefaultTheme().getPartInfo(
            themes.getDefaultTheme().getWindowParts().enumParts().get( 8 ) ).getTitle() );
        themes.setDefaultThemeKey( "dark" );
        // Only existing theme keys are accepted as the default.
        assertThrows( IllegalArgumentException.class, () -> themes.setDefaultThemeKey( "gone" ) );
        alice.setWebUIThemeKey( "standard" );
        alice.save();
        manager.putBack( engine, true );

        final Engine engine2 = manager.acquire();
        assertEquals( "dark", engine2.getWebUIThemesManager().getDefaultTheme().getKey() );
        // The system user has made no choice of its own, so it gets the new default's color.
        assertEquals( "#e6e6e6", engine2.userGetSystem().getWebUITheme().getWindowParts().getWorkspaceTextColor(), "the default" );
        assertEquals( "standard", engine2.userByLogin( "alice" ).getWebUITheme().getKey(), "her own choice" );
        engine2.userByLogin( "alice" ).setWebUIThemeKey( "gone" );
        // A user choice naming an unknown theme falls back to the current default.
        assertEquals( "dark", engine2.userByLogin( "alice" ).getWebUITheme().getKey(), "a theme that is gone: the default" );
        engine2.getSystemGlobals().setWebUIThemeDefaultKey( "gone" );
        // An unknown default key reads as standard, while the stored key stays "gone" until
        // checkIntegrity rewrites it.
        assertEquals( "standard", engine2.getWebUIThemesManager().getDefaultTheme().getKey() );
        engine2.getWebUIThemesManager().checkIntegrity();
        assertEquals( "standard", engine2.getSystemGlobals().getWebUIThemeDefaultKey(), "repaired to the first built-in theme" );
        manager.putBack( engine2, true );
    }

    /** A database of data model version 1 (as the first server release made it) is upgraded by initdb, keeping its users. */
    @Test
    void upgradeFromTheFirstDataModel() throws Exception
    {
        final String url = "jdbc:hsqldb:file:" + new File( Files.createTempDirectory( "db" ).toFile(), "collab" ) + ";shutdown=false";
        checkUpgrade( () -> java.sql.DriverManager.getConnection( url, "SA", "" ), "hypersonic" );
        final Connection probe = DatabaseSupport.newMariaDbOrNull();
        // MariaDB is optional here: without it only the embedded run happens.
        if ( probe == null )
            return;
        probe.close();
        try
        {
            checkUpgrade( () -> java.sql.DriverManager.getConnection( DatabaseSupport.MARIADB_URL, "welvitro", "welvitro" ), "mysql" );
        }
        finally
        {
            DatabaseSupport.releaseMariaDb();
        }
    }

    private static void checkUpgrade( ConnectionSource source, String dialect ) throws Exception
    {
        try ( Connection connection = source.open(); java.sql.Statement statement = connection.createStatement() )
        {
            // The version 1 script for each dialect is a classpath resource under database/ next
            // to this class.
            final String script = new String( EngineTest.class.getResourceAsStream( "database/schema-1-" + dialect + ".sql" ).readAllBytes(),
                                               java.nio.charset.StandardCharsets.UTF_8 );
            // Comment lines are blanked first, then the script is split at a semicolon that ends a
            // line. Blank pieces, such as what follows the last statement, are skipped.
            for ( String sql : script.replaceAll( "(?m)^--.*$", "" ).split( ";\\s*\\n" ) )
                if ( !sql.trim().isEmpty() )
                    statement.execute( sql );
            // Marks the schema as version 1 so the engine sees that it needs an upgrade, and adds
            // one user to check that users survive it.
            statement.execute( "INSERT INTO schemaversion (schemaversion_version) VALUES (1)" );
            statement.execute( "INSERT INTO user (user_login, user_guid, user_creationdate) VALUES ('old', '0123456789abcdef0123456789abcdef', CURRENT_TIMESTAMP)" );
        }
        final IEngineManager manager = engineManager( source );
        final Engine engine = manager.acquire();
        assertEquals( DatabaseCondition.NEEDS_UPGRADE, engine.getDatabaseCondition() );
        engine.upgradeDataStore( false );
        assertTrue( engine.getDatabaseCondition().isDataModelCompatible() );
        final User old = engine.userByLogin( "old" );
        // Columns that version 1 lacks take their defaults on the old user: minimal notifications,
        // tutorials on, and no role editing.
        assertEquals( User.NotificationLevel.NOTIFICATION_MINIMAL, old.getNotificationPreference() );
        assertTrue( old.wantTutorials() );
        assertFalse( old.canEditRoles() );
        assertNull( engine.userGetSystem(), "an upgrade adds no default administrator" );
        manager.putBack( engine, true );
    }

    private static void checkEngine( ConnectionSource source ) throws Exception
    {
        final IEngineManager manager = engineManager( source );

        // first start: the data model is created on the empty database ("initdb") and found compatible
        Engine engine = manager.acquire();
        // A fresh database reports NOT_INITIALIZED, which allows an upgrade.
        assertEquals( DatabaseCondition.NOT_INITIALIZED, engine.getDatabaseCondition() );
        assertTrue( engine.getDatabaseCondition().isUpgradeAllowed() );
        engine.upgradeDataStore( false );
        assertTrue( engine.getDatabaseCondition().isDataModelCompatible() );
        // The large object store is initialized once the tables exist, and then holds no objects.
        engine.getLargeObjectStore().initialize();
        assertEquals( 0, engine.getLargeObjectStore().getObjectSummaryEstimate().getNumObjects() );

        final User alice = engine.userCreate( "alice" );
        alice.setRealName( "Alice Liddell" );
        alice.setPasswordPlainText( "secret" );
        alice.save();
        assertNotNull( alice.getId() );
        // userCreate returns null for a login already taken rather than throwing.
        assertNull( engine.userCreate( "alice" ), "a taken login" );
        engine.getSystemGlobals().setLoginTicketTtlSeconds( 7200 );
        engine.getSystemGlobals().setUrlExternal( "https://review.example.com/" );
        // The info text is stored with the generated id; engine2 reads both back.
        final String instanceId = engine.getSystemGlobals().generateInstanceId( "Started at: now" );
        assertTrue( engine.isValid() );
        manager.putBack( engine, true );
        // putBack invalidates the engine, so later work needs a new acquire.
        assertFalse( engine.isValid() );

        // a later request's engine finds the user and the settings
        final Engine engine2 = manager.acquire();
        assertTrue( engine2.getDatabaseCondition().isDataModelCompatible() );
        final User found = engine2.userByLogin( "alice" );
        assertEquals( alice.getId(), found.getId() );
        assertEquals( "Alice Liddell", found.getDisplayName() );
        assertEquals( "5eb65d433a752f20d1da4eb86c784c8a", found.getPasswordHash() );
        // Lookups by id and by GUID return the same cached object as the lookup by login.
        assertSame( found, engine2.loadEngineObjectById( User.class, alice.getId() ) );
        assertSame( found, engine2.userByGuid( alice.getGuid() ) );
        assertEquals( alice, found );
        // Login lookup is case sensitive, unlike the ticket check below, which accepts "Alice".
        assertNull( engine2.userByLogin( "ALICE" ) );
        // The system user was added by the first upgradeDataStore.
        assertEquals( 2, engine2.usersNumTotal(), "alice and the system user" );
        assertTrue( engine2.userGetSystem().isSystemAdministrator() );
        assertEquals( "21116c86a1014b6bfdd29734201ca434", engine2.userGetSystem().getPasswordHash(), "password admin" );
        assertEquals( "[admin, alice]", engine2.usersFind( 0 ).toString() );
        assertEquals( 7200, engine2.getSystemGlobals().getLoginTicketTtlSeconds() );
        assertEquals( "https://review.example.com/", engine2.getSystemGlobals().getUrlExternal( false ) );
        assertEquals( instanceId, engine2.getSystemGlobals().getInstanceId() );
        assertEquals( "Started at: now", engine2.getSystemGlobals().getInstanceInfo() );

        // group titles are unique in any case (the group classes write these rows)
        try ( java.sql.Statement statement = engine2.getImplData().getConnection().createStatement() )
        {
            // Written straight into the table, so uniqueness is checked against a row the engine
            // did not create itself.
            statement.executeUpdate( "INSERT INTO groupdescription (groupdescription_guid, groupdescription_title, groupdescription_type) "
                                     + "VALUES ('0123456789abcdef0123456789abcdef', 'Developers', 'SYNC')" );
        }
        // Case is ignored: "DEVELOPERS" clashes with the row, while "Developers (2)" is free.
        assertFalse( engine2.isGroupNameUnique( "DEVELOPERS" ) );
        assertTrue( engine2.isGroupNameUnique( "Developers (2)" ) );
        final GroupDescription testers = engine2.groupCreateAdmin( com.welvitro.utils.Hashing.getGuid() );
        testers.setTitle( "Testers" );
        engine2.groupMemberAdd( testers, found );
        assertEquals( "Testers", engine2.groupsByUser( found ).iterator().next().getTitle() );
        final Review review = engine2.reviewCreate( found, "On both databases" );
        assertEquals( "Created by Alice Liddell: On both databases", engine2.getSortedTimelineEvents( review.getId() ).get( 0 ).getTimelineMessage() );

        // settings: defaults until set, then kept for later engines
        final SystemGlobals globals = engine2.getSystemGlobals();
        // Defaults before anything is set: RESPECT_PERMS, email off, SMTP port 25 and an empty
        // licence expiry.
        assertEquals( SystemGlobals.UserAccess.RESPECT_PERMS, globals.getShowReportsAccess() );
        assertFalse( globals.isEmailEnabled() );
        assertEquals( 25, globals.getSmtpPort() );
        assertEquals( "", globals.getLicenseExpirationDate(), "no licence yet" );
        globals.setShowReportsAccess( SystemGlobals.UserAccess.ADMINS );
        globals.setEmailEnabled( true );
        globals.setSmtpPort( 2525 );
        globals.setESigRoles( java.util.EnumSet.of( SystemGlobals.ESigRole.REVIEWER, SystemGlobals.ESigRole.AUTHOR ) );
        // The relative path is appended to the external URL set above, which already ends in a
        // slash.
        assertEquals( "https://review.example.com/go?page=Admin", globals.getUrlExternalObject( "go?page=Admin", false ) );

        // preferences and the log-in state of users
        found.setFirstName( "Alice" );
        found.setTimeZone( java.util.TimeZone.getTimeZone( "Europe/Berlin" ) );
        found.setNotificationPreference( User.NotificationLevel.fromLevel( "all" ) );
        found.setNotificationPreferenceWait( User.NotificationWaitSendToLevel.fromLevel( "Poke" ) );
        found.setCopyPreference( User.CopyType.DESIRED );
        found.setEditRoles( true );
        found.setDateFormatPattern( "dd.MM.yyyy" );
        found.setDefaultVersionPreference( com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode.MOST_RECENT );
        found.setJiraDefaultProject( "REV" );
        found.setTutorialMode( false );
        found.save();
        assertFalse( found.isLoggedIn() );
        // Without a licence the one-argument setLastLogin throws and she stays logged out. The
        // overload with false logs her in.
        assertThrows( DataModelException.class, () -> found.setLastLogin( "Web UI" ), "no licence, no seat" );
        assertFalse( found.isLoggedIn() );
        found.setLastLogin( "Web UI", false );
        assertTrue( found.isLoggedIn() );
        engine2.userGetSystem().setLastLogin( "Web UI" );
        // The system administrator logs in through the one-argument form with no licence.
        assertTrue( engine2.userGetSystem().isLoggedIn(), "administrators log in without a licence" );
        engine2.userGetSystem().setLastLogout( "test" );
        assertFalse( engine2.userGetSystem().isLoggedIn() );
        // Acquired while engine2 is still out. Because engine2 saves at once, the new engine sees
        // the preferences just saved.
        final Engine engine2b = manager.acquire();
        final User alice2 = engine2b.userByLogin( "alice" );
        assertEquals( "Alice", alice2.getFirstName() );
        assertEquals( "Europe/Berlin", alice2.getTimeZone().getID() );
        assertEquals( User.NotificationLevel.NOTIFICATION_ALL, alice2.getNotificationPreference() );
        assertEquals( User.NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_POKE, alice2.getNotificationPreferenceWait() );
        // The send-to level was never set, so it reads as ANY.
        assertEquals( User.NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_ANY, alice2.getNotificationPreferenceSendTo() );
        assertEquals( User.CopyType.DESIRED, alice2.getCopyPreference() );
        // The system user has no copy preference, so it reads null.
        assertNull( engine2b.userGetSystem().getCopyPreference() );
        assertTrue( alice2.canEditRoles() );
        assertFalse( alice2.canEditTemplates() );
        // The date pattern and time zone saved above shape the formatting.
        assertEquals( "14.11.2023 23:13", alice2.getFormattedDateTime( new Date( 1700000000000L ) ), "her pattern, her time zone" );
        assertEquals( com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode.MOST_RECENT, alice2.getDefaultVersionPreference() );
        assertEquals( "REV", alice2.getJiraDefaultProject() );
        assertFalse( alice2.wantTutorials() );
        assertTrue( engine2b.userGetSystem().wantTutorials() );
        final SystemGlobals globals2 = engine2b.getSystemGlobals();
        assertEquals( SystemGlobals.UserAccess.ADMINS, globals2.getShowReportsAccess() );
        // With ADMINS access the administrator may see reports and the plain user may not.
        assertFalse( globals2.getShowReportsAccess().hasAccess( alice2 ) );
        assertTrue( globals2.getShowReportsAccess().hasAccess( engine2b.userGetSystem() ) );
        assertTrue( globals2.isEmailEnabled() );
        assertEquals( 2525, globals2.getSmtpPort() );
        // The sets compare equal whatever order the roles were given in.
        assertEquals( java.util.EnumSet.of( SystemGlobals.ESigRole.AUTHOR, SystemGlobals.ESigRole.REVIEWER ), globals2.getESigRoles() );
        alice2.setCompactView( BooleanOption.fromString( "ENABLED" ) );
        alice2.save();
        // purgeCaches(true) drops cached objects, so the next lookup builds a new instance from
        // the database.
        engine2b.purgeCaches( true );
        final User reread = engine2b.userByLogin( "alice" );
        assertNotSame( alice2, reread, "purged objects are read again" );
        assertEquals( BooleanOption.ENABLED, reread.getCompactViewSetting() );
        // getValue is the id as text.
        assertEquals( String.valueOf( reread.getId() ), reread.getValue(), "user lists submit the id" );
        manager.putBack( engine2b, true );

        // login tickets, as the authentication filter issues and checks them
        final AuthTicketManager tickets = new AuthTicketManager( engine2 );
        final LoginTicket ticket = tickets.issueTicketWithDefaultTtl( "alice" );
        assertTrue( AuthTicketManager.isValidTicketPattern( ticket.getUid() ) );
        assertTrue( tickets.ticketIsValid( "Alice", ticket.getUid() ) );
        // Seconds to live come from the TTL passed in, within 5 of 7200 for a ticket just issued.
        assertEquals( 7200, ticket.getSecsToLive( 7200L ), 5 );
        assertNull( ticket.getSecsToLive( null ), "no time to live: a session cookie" );
        // Issuing again for the same user returns the unexpired ticket.
        assertEquals( ticket.getUid(), tickets.issueTicketWithDefaultTtl( "alice" ).getUid(), "an unexpired ticket is reused" );
        // An unknown login gets no ticket.
        assertNull( tickets.issueTicketWithDefaultTtl( "nobody" ) );

        // Backdating creation by 7201 seconds puts the ticket one second past its 7200-second TTL.
        ticket.setCreationDate( new Date( System.currentTimeMillis() - 7201000L ) );
        ticket.save( true );
        assertFalse( tickets.ticketIsValid( ticket.getUid() ), "the ticket has outlived its time" );
        final LoginTicket renewed = tickets.issueTicketWithDefaultTtl( "alice" );
        assertNotEquals( ticket.getUid(), renewed.getUid() );
        tickets.invalidateTicket( renewed );
        assertFalse( tickets.ticketIsValid( "alice", renewed.getUid() ) );
        // A well-formed uid that was never issued is not valid.
        assertFalse( tickets.ticketIsValid( "alice", "0123456789abcdef0123456789abcdef" ) );

        // the user list of the admin pages: filtered, sorted and paged in the database
        for ( String login : new String[] { "carol", "dave", "eve_x", "evex" } )
        {
            // Logins starting with "d" are administrators, carol is inactive, and "e" logins last
            // logged in two hours ago while the others logged in a minute ago.
            final User user = engine2.userCreate( login );
            user.setIsAdministrator( login.startsWith( "d" ) );
            user.setActive( !login.equals( "carol" ) );
            user.setLastLogin( new Date( System.currentTimeMillis() - ( login.startsWith( "e" ) ? 7200000L : 60000L ) ) );
            user.save();
        }
        engine2.userByLogin( "dave" ).setLastLogout( "admin logoff" );
        engine2.userByLogin( "dave" ).save();
        final List<CriteriaFilter> active = Arrays.asList(
            new CriteriaFilter( "active", Engine.CHAR_Y.toString(), CriteriaFilter.Operator.EQUAL, false ),
            new CriteriaFilter( "login", "admin", CriteriaFilter.Operator.NOT_EQUAL, false ) );
        // The active users other than admin are alice, dave, eve_x and evex: four in all.
        assertEquals( 4, engine2.findTotalNumObjectsWithFilter( User.class, active ) );
        final Pair<List<String>, String> byLoginDesc =
            new Pair<List<String>, String>( Arrays.asList( "login" ), "DESC" );
        // Descending by login gives evex, eve_x, dave, alice. The arguments 1 and 2 skip one and
        // take two, which leaves eve_x and dave.
        assertEquals( "[eve_x, dave]", engine2.findObjectsWithFilterSortLimit( UserData.class, User.class, active, byLoginDesc, 1, 2 ).toString() );
        // "E_" matches eve_x but not evex, so the underscore is taken literally and case is
        // ignored.
        assertEquals( "[eve_x]", engine2.findObjectsWithFilterSortLimit( UserData.class, User.class, Collections.singletonList(
            new CriteriaFilter( "login", "E_", CriteriaFilter.Operator.LIKE, false ) ), byLoginDesc, 0, 0 ).toString() );
        // Sorting by the admin flag first puts carol, who is not an admin, before dave, who is.
        assertEquals( "[carol, dave]", engine2.findObjectsWithFilterSortLimit( UserData.class, User.class, Arrays.asList(
            new CriteriaDateFilter( "lastLogin", CriteriaDateFilter.FilterDateConstant.HOUR_AGO,
                                                          CriteriaFilter.Operator.GREATER_EQUAL, false ) ),
            new Pair<List<String>, String>( Arrays.asList( "admin", "login" ), "ASC" ), 0, 10 ).toString() );
        // With the last flag true the value names a second field. No user's last login is later
        // than his last logout, so the count is 0.
        assertEquals( 0, engine2.findTotalNumObjectsWithFilter( User.class, Collections.singletonList(
            new CriteriaFilter( "lastLogin", "lastLogout", CriteriaFilter.Operator.GREATER_THAN, true ) ) ) );
        // A field name that names no known property is rejected with IllegalArgumentException.
        assertThrows( IllegalArgumentException.class, () -> engine2.findTotalNumObjectsWithFilter( User.class, Collections.singletonList(
            new CriteriaFilter( "login; DROP TABLE user", "x", CriteriaFilter.Operator.EQUAL, false ) ) ) );
        manager.putBack( engine2, true );

        // objects saved outside save-immediate mode are written by a successful close only
        final Engine engine3 = manager.acquire();
        // With save-immediate off, saves only queue. The put-back with false discards them, so bob
        // never exists and the email stays empty.
        engine3.setSaveImmediateMode( false );
        engine3.userCreate( "bob" );
        engine3.userByLogin( "alice" ).setEmail( "alice@example.com" );
        engine3.userByLogin( "alice" ).save();
        manager.putBack( engine3, false );
        final Engine engine4 = manager.acquire();
        assertNull( engine4.userByLogin( "bob" ) );
        assertEquals( "", engine4.userByLogin( "alice" ).getEmail() );
        // server stop closes the embedded database; its data is there on the next start
        engine4.getImplData().getDialect().shutdown( engine4.getImplData().getDatabaseConnection() );
        manager.putBack( engine4, true );
        final Engine engine5 = manager.acquire();
        assertEquals( alice.getId(), engine5.userByLogin( "alice" ).getId() );
        final User system = engine5.userGetSystem();
        // After the system user's login is renamed, userGetSystem finds none, and a further
        // upgrade does not create a new one.
        system.setLogin( "root" );
        system.save();
        engine5.upgradeDataStore( false );
        assertNull( engine5.userGetSystem(), "an upgrade of existing data brings no default administrator back" );
        manager.putBack( engine5, true );
        // Stops the monitor that every engine factory call started.
        QueryExecutionMonitor.getInstance().stop();
    }
}
