/*
 * Builds an engine on an embedded database as the server does, then changes one user's login and
 * display preferences. It purges the caches and finds the user again by the new login. setLogin
 * reports through its boolean whether the new name was accepted, and the display choices are
 * stored as a version order and a bits value of caption items.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.client.VersionOrder;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.ccollab.html.diffviewer.DiffViewerCaptionItem;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.linecount.StrictLinesCounter;

class UserPreferencesTest
{
    /** What the account and display tabs of the preferences page change: the login (not to a taken one) and the display choices. */
    @Test
    void loginAndDisplayChoicesPersist() throws Exception
    {
        final Connection connection = DatabaseTimer.wrap( DatabaseSupport.newEmbeddedDatabase() );
        DatabaseManager.initializeDatabaseType( connection );
        final DatabaseEngineImplementation impl = DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() );
        final Engine engine = new Engine.Builder( impl, ContentStoreFactory.getInstance().getObjectStore( Files.createTempDirectory( "content" ).toString() ),
                                                  new StrictLinesCounter( null, null ), new ParseLinesCache() ).getEngine();
        engine.setSaveImmediateMode( true );
        engine.upgradeDataStore( false );
        engine.userCreate( "carol" );
        final User dave = engine.userCreate( "dave" );

        // Returns false for a login another user already has, and for a blank one; the later true
        // call is the change that gets saved.
        assertFalse( dave.setLogin( "carol" ), "taken" );
        assertFalse( dave.setLogin( " " ) );
        assertTrue( dave.setLogin( "david" ) );
        assertEquals( VersionOrder.UPLOAD, dave.getPreferredVersionOrder(), "not chosen" );
        assertEquals( 15, dave.getDiffViewerCaptionItemContent(), "every caption item when not chosen" );
        dave.setPreferredVersionOrder( VersionOrder.ALPHABETICAL );
        // The name captionDate maps to the same bits value as the DATE item, which is what the
        // reload shows.
        dave.setDiffViewerCaptionItemContent( DiffViewerCaptionItem.getBitsValueByName( "captionDate" ) );
        dave.save();
        // Purged so that the lookup below reads the saved user, not the cached one.
        engine.purgeCaches( false );

        final User david = engine.userByLogin( "david" );
        assertEquals( VersionOrder.ALPHABETICAL, david.getPreferredVersionOrder() );
        assertEquals( DiffViewerCaptionItem.DATE.getDatabaseBitsValue(), david.getDiffViewerCaptionItemContent() );
    }
}
