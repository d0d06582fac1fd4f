/*
 * Tests the engine calls behind the page frame against a file-based embedded HSQLDB that each test
 * builds afresh. These cover review-pool takers, table row counts, the chat script and custom logo
 * read from the content cache folder, and whether the Admin menu shows for a user under each
 * edition. The set-up hands EngineManagerTrivial a factory that wires a connection, content store
 * and line counter into an Engine. Each test acquires one engine and returns it afterwards.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.CloseOnceConnection;
import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.UnversionedServerDMFactory;
import com.welvitro.ccollab.datamodel.images.LogoType;
import com.welvitro.ccollab.datamodel.manager.EngineManagerTrivial;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.linecount.StrictLinesCounter;

/**
 * What the page frame (menu bar, admin pages, notifications, statistics) asks of the engine, on the embedded database.
 */
class WebCoreEngineTest
{
    private IEngineManager manager;
    private Engine engine;

    @BeforeEach
    void initializedEmbedded() throws Exception
    {
        // Each test gets a new temporary content cache, so the files written by chatScriptAndLogo
        // start out absent. The content store below is opened on this same path.
        SystemGlobals.setContentCache( Files.createTempDirectory( "content-cache" ).toString() );
        // Each test also gets a new database directory. shutdown=false is an HSQLDB property that
        // keeps the database open when its last connection closes.
        final String url = "jdbc:hsqldb:file:" + new File( Files.createTempDirectory( "db" ).toFile(), "collab" ) + ";shutdown=false";
        final ParseLinesCache lines = new ParseLinesCache();
        manager = new EngineManagerTrivial( () -> {
            // The factory opens a new connection each time it runs and sets the database type from
            // it before asking that type for the engine implementation; the lines counter and the
            // builder share one ParseLinesCache.
            final Connection connection = new CloseOnceConnection( java.sql.DriverManager.getConnection( url, "SA", "" ) );
            DatabaseManager.initializeDatabaseType( connection );
            final Engine created = new Engine.Builder( DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() ),
                ContentStoreFactory.getInstance().getObjectStore( SystemGlobals.getContentCache().getPath() ),
                new StrictLinesCounter( lines::getLines, null ), lines ).getEngine();
            created.setSaveImmediateMode( true );
            return created;
        } );
        engine = manager.acquire();
        // This runs before any test, so the fresh database has the data model's tables that the
        // tests write to.
        engine.upgradeDataStore( false );
    }

    @AfterEach
    void putBack()
    {
        manager.putBack( engine, true );
    }

    /** Review pool notifications go to the active members; statistics count rows of the data model's tables only. */
    @Test
    void reviewPoolMembersAndRowCounts()
    {
        final User alice = engine.userCreate( "alice" );
        final User carol = engine.userCreate( "carol" );
        // Carol stays a group member but is saved as inactive, which is what keeps her out of the
        // pool's takers below.
        carol.setActive( false );
        carol.save();
        final GroupDescription pool = engine.groupCreateAdmin( com.welvitro.utils.Hashing.getGuid() );
        pool.setTitle( "Pool" );
        engine.groupMemberAdd( pool, alice );
        engine.groupMemberAdd( pool, carol );
        assertEquals( Collections.singletonList( alice ), engine.usersCanTakeReviewPool( pool ) );
        assertEquals( 3, engine.getObjectDataCount( UserData.class ), "alice, carol and the system user" );
        // A class with no data-model table, such as String, is rejected with
        // IllegalArgumentException rather than counted as zero.
        assertThrows( IllegalArgumentException.class, () -> engine.getObjectDataCount( String.class ) );
    }

    /** The administrators' chat script and the uploaded logo: absent until put into the content store's folder. */
    @Test
    void chatScriptAndLogo() throws Exception
    {
        assertNull( engine.getDriftJavaScriptContent() );
        // The script is read from drift.js placed directly in the content cache folder and is
        // returned verbatim once the file exists.
        Files.write( new File( SystemGlobals.getContentCache(), "drift.js" ).toPath(), "var chat = 1;".getBytes( StandardCharsets.UTF_8 ) );
        assertEquals( "var chat = 1;", engine.getDriftJavaScriptContent() );

        // With no logo file, the image manager answers an empty string, not null.
        assertEquals( "", engine.getImageManager().getLogoImageBase64( LogoType.CUSTOM_LOGO, false ) );
        final File logo = new File( SystemGlobals.getContentCache(), LogoType.CUSTOM_LOGO.getImagePath() );
        // Parent folders are made first, so the write cannot fail if the logo's image path has
        // folders below the cache.
        logo.getParentFile().mkdirs();
        Files.write( logo.toPath(), new byte[] { 1, 2, 3 } );
        // The three bytes written come back as a PNG data URL whose body is their Base64 encoding.
        assertEquals( "data:image/png;base64,AQID", engine.getImageManager().getLogoImageBase64( LogoType.CUSTOM_LOGO, true ) );
    }

    /** The menu bar shows Admin to whom the edition opens at least one administration page. */
    @Test
    void adminMenu()
    {
        final IFeatures enterprise = com.welvitro.ccollab.datamodel.manager.FeatureSetEnterprise.SINGLETON;
        final IFeatures free = com.welvitro.ccollab.datamodel.manager.FeatureSetFree.SINGLETON;
        final IFeatures demo = com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer.SINGLETON;
        final User alice = engine.userCreate( "alice" );
        // A user with no admin rights gets no menu under Enterprise. A demonstration server opens
        // its groups page to everyone, and the system user gets the menu even under Free.
        assertFalse( UnversionedServerDMFactory.shouldShowAdminMenu( alice, enterprise ) );
        assertTrue( UnversionedServerDMFactory.shouldShowAdminMenu( alice, demo ), "the groups page of a demonstration server" );
        assertTrue( UnversionedServerDMFactory.shouldShowAdminMenu( engine.userGetSystem(), free ) );

        // Template editing is the only right held here. It is enough under Enterprise but not
        // under Free.
        alice.setEditTemplates( true );
        assertTrue( UnversionedServerDMFactory.shouldShowAdminMenu( alice, enterprise ) );
        assertFalse( UnversionedServerDMFactory.shouldShowAdminMenu( alice, free ), "no review templates in the Free edition" );

        // Template editing is cleared so that only the remote-systems right is in play. Under Free
        // that right counts only after the global setting enables remote system user admins.
        alice.setEditTemplates( false );
        alice.setCreateRemoteSystems( true );
        assertFalse( UnversionedServerDMFactory.shouldShowAdminMenu( alice, free ) );
        engine.getSystemGlobals().setRemoteSystemUserAdminsEnabled( true );
        assertTrue( UnversionedServerDMFactory.shouldShowAdminMenu( alice, free ), "a remote systems administrator" );
    }
}
