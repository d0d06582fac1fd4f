/*
 * Tests highlighting schemas and their lexeme patterns against an engine built over a fresh
 * embedded database and a temporary content store. Each test builds its own engine through
 * newEngine, changes schemas through the manager and saves them. It then checks the result by
 * title lookup, by reloading objects by id, or by parsing text with the resulting schema.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.contentstore.ContentStoreFactory;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.DatabaseTimer;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.IHighlightingSchemasManager;
import com.welvitro.highlighting.ILexemePatternDataAccess;
import com.welvitro.highlighting.LexemeType;
import com.welvitro.linecount.StrictLinesCounter;

class HighlightingSchemasManagerTest
{
    /**
     * Builds the engine in the order it needs: the database type is set from the timed connection
     * before its engine implementation is fetched, and upgrading the data store afterwards leaves
     * the built-in schemas the first test expects.
     */
    private static Engine newEngine() throws Exception
    {
        final Connection connection = DatabaseTimer.wrap( DatabaseSupport.newEmbeddedDatabase() );
        DatabaseManager.initializeDatabaseType( connection );
        final DatabaseEngineImplementation impl = DatabaseManager.getDatabaseType().getEngineImpl( connection, QueryExecutionMonitor.getInstance() );
        final Engine engine = new Engine.Builder( impl, ContentStoreFactory.getInstance().getObjectStore( Files.createTempDirectory( "content" ).toString() ),
                                                  new StrictLinesCounter( null, null ), new ParseLinesCache() ).getEngine();
        engine.setSaveImmediateMode( true );
        engine.upgradeDataStore( false );
        return engine;
    }

    /**
     * Linear scan returning the first schema with exactly this title, or null when none matches.
     */
    private static IHighlightingSchema byTitle( IHighlightingSchemasManager manager, String title )
    {
        for ( IHighlightingSchema schema : manager.enumSchemas() )
            if ( schema.getTitle().equals( title ) )
                return schema;
        return null;
    }

    /** Restoring the defaults brings back a changed built-in schema and keeps the user's own. */
    @Test
    void restoredDefaultsAreFoundAndHighlight() throws Exception
    {
        final Engine engine = newEngine();
        final IHighlightingSchemasManager manager = engine.getHighlightingSchemasManager();
        assertNotNull( byTitle( manager, "C++" ), "a new data store holds the built-in schemas" );
        // Restores once first so the later change starts from the built-in C++ schema.
        manager.restoreBuiltInSchemas();
        final HighlightingSchema cpp = (HighlightingSchema) byTitle( manager, "C++" );
        // Renamed and marked to override comments, then saved, so the stored built-in differs.
        cpp.setTitleRawData( "Changed" );
        cpp.setOverrideCommentPatterns( true );
        cpp.save( true );
        final IHighlightingSchema own = manager.createSchema( "Mine", true );
        assertTrue( manager.isSchemaTitleExists( "Changed" ) );

        // The second restore puts C++ back under its own title, so Changed is gone, while Mine
        // keeps its key rather than being recreated.
        manager.restoreBuiltInSchemas();
        assertFalse( manager.isSchemaTitleExists( "Changed" ) );
        assertTrue( manager.isSchemaTitleExists( "Mine" ) );
        assertEquals( own.getKey(), byTitle( manager, "Mine" ).getKey() );

        // C++ takes C's comments and keywords as well as its own
        final IHighlightingSchema restored = byTitle( manager, "C++" );
        assertEquals( "C", restored.getParentSchema().getTitle() );
        final List<String> kinds = new ArrayList<String>();
        final String text = "/* c */ int x = nullptr; // end";
        // Each parse point becomes its type and matched text; x, = and ; produce none, so four
        // points remain in order.
        for ( ParsePoint point : FileTypeUtils.parseContent( restored, text ) )
            kinds.add( point.type + ":" + point.substring( text ) );
        assertEquals( List.of( "COMMENT:/* c */", "KEYWORD:int", "KEYWORD:nullptr", "COMMENT:// end" ), kinds );

        // a file's schema comes from its extension, in any case; a name without one has none
        assertEquals( "C++", FileTypeUtils.getHighlightingSchema( manager, "src/lib/list.HPP" ).getTitle() );
        // The dot in build.d belongs to a folder, so Makefile has no extension and no schema.
        assertNull( FileTypeUtils.getHighlightingSchema( manager, "build.d/Makefile" ) );
    }

    /** A pattern made for a schema is found by its id, counts as the schema's own, and goes with it. */
    @Test
    void patternsBelongToTheirSchema() throws Exception
    {
        final Engine engine = newEngine();
        final IHighlightingSchemasManager manager = engine.getHighlightingSchemasManager();
        final HighlightingSchema parent = (HighlightingSchema) manager.createSchema( "Parent", true );
        // The pattern is made for Parent's id as a string pattern, given a title, a quoted-text
        // regex and case-insensitive matching, and saved through its concrete class.
        final ILexemePatternDataAccess data = manager.createLexemePattern( parent.getId(), LexemeType.STRING, false );
        data.setTitleRawData( "Quoted" );
        data.setRegExRawData( "\"[^\"]*\"" );
        data.setCaseInsensitiveEnabled( true );
        ( (LexemePattern) data ).save( true );
        final HighlightingSchema child = (HighlightingSchema) manager.createSchema( "Child", true );
        // The child points at its parent by key, not by id.
        child.setParentSchemaGuidRawData( parent.getKey() );
        child.save( true );

        // Reloading by id shows the flag was stored and dotAll stays off when never set.
        final LexemePattern loaded = engine.loadEngineObjectById( LexemePattern.class, ( (LexemePattern) data ).getId() );
        assertTrue( loaded.getCaseInsensitiveEnabled() );
        assertFalse( loaded.getDotAllEnabled() );
        // The child sees the parent's one string pattern while owning none.
        assertEquals( 1, child.getStringPatterns().size() );
        assertTrue( child.getOwnStringPatterns().isEmpty() );
        // Overriding, even unsaved, hides inherited patterns.
        child.setOverrideStringPatterns( true );
        assertTrue( child.getStringPatterns().isEmpty() );

        // Deleting the parent also deletes its patterns and leaves the child without a resolvable
        // parent.
        parent.delete();
        assertNull( engine.loadEngineObjectById( LexemePattern.class, loaded.getId() ) );
        assertNull( child.getParentSchema() );
    }

    /** A disconnected copy can be changed without touching the stored schema, and is never saved. */
    @Test
    void disconnectedCopyIsNotSaved() throws Exception
    {
        final Engine engine = newEngine();
        final HighlightingSchema schema = (HighlightingSchema) engine.getHighlightingSchemasManager().createSchema( "Stored", true );
        // Edits to the copy stay on it, and the reload below confirms nothing reached the
        // database.
        final HighlightingSchema copy = (HighlightingSchema) schema.disconnectedCopy();
        copy.setTitleRawData( "Tried" );
        assertEquals( "Stored", schema.getTitle() );
        assertThrows( IllegalStateException.class, () -> copy.save( true ) );
        assertEquals( "Stored", engine.loadEngineObjectById( HighlightingSchema.class, schema.getId() ).getTitle() );
    }
}
