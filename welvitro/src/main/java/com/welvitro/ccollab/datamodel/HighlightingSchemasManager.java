/*
 * Reads and creates schemas and patterns through the engine's connection, with one new prepared
 * statement for each query, and turns every SQLException into a DataModelException. Schemas are
 * built row by row from HighlightingSchema.COLUMNS and patterns from LexemePattern.COLUMNS; the
 * single-object lookups take the first row by id order. restoreBuiltInSchemas replaces each
 * built-in schema: it deletes the old one, inserts the new schema first so that it gets an id, and
 * then inserts its patterns under that id.
 */
package com.welvitro.ccollab.datamodel;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.IHighlightingSchemasManager;
import com.welvitro.highlighting.ILexemePatternDataAccess;
import com.welvitro.highlighting.LexemeType;
import com.welvitro.utils.Hashing;

/**
 * The highlighting schemas and lexeme patterns an engine stores. The built-in schemas ship in
 * highlighting-schemas.properties beside this class; their keys are the names given there.
 */
class HighlightingSchemasManager implements IHighlightingSchemasManager
{
    /**
     * Loaded with Class.getResourceAsStream, so the name resolves relative to this class's
     * package.
     */
    private static final String BUILT_IN_SCHEMAS = "highlighting-schemas.properties";

    private final Engine engine;

    HighlightingSchemasManager( Engine engine )
    {
        this.engine = engine;
    }

    private List<HighlightingSchema> findSchemas( String condition, Object value )
    {
        // The condition is appended after the alias s and must hold at most one placeholder. A
        // null value binds nothing, so a condition with a placeholder must not be passed with
        // null. Rows come back in ascending id order.
        final List<HighlightingSchema> result = new ArrayList<HighlightingSchema>();
        final String sql = "SELECT " + HighlightingSchema.COLUMNS + " FROM highlightingschema s" + condition + " ORDER BY s.highlightingschema_id";
        try ( PreparedStatement query = engine.getImplData().getConnection().prepareStatement( sql ) )
        {
            if ( value != null )
                query.setObject( 1, value );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    result.add( new HighlightingSchema( engine, rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw new DataModelException( "Could not read the highlighting schemas: " + e.getMessage(), e );
        }
        return result;
    }

    private static <T> T first( List<T> found )
    {
        // Because the queries sort by id, this returns the lowest-id match, or null when there is
        // none.
        return found.isEmpty() ? null : found.get( 0 );
    }

    /** The schema with the key, null if none. */
    HighlightingSchema schemaByKey( String key )
    {
        return first( findSchemas( " WHERE s.highlightingschema_guid = ?", key ) );
    }

    HighlightingSchema schemaById( Integer id )
    {
        return first( findSchemas( " WHERE s.highlightingschema_id = ?", id ) );
    }

    private List<LexemePattern> findPatterns( String condition, Object... values )
    {
        final List<LexemePattern> result = new ArrayList<LexemePattern>();
        // WHERE is always added, so the condition must not be empty. Values are bound in the order
        // given, starting at parameter 1.
        final String sql = "SELECT " + LexemePattern.COLUMNS + " FROM lexemepattern p WHERE " + condition + " ORDER BY p.lexemepattern_id";
        try ( PreparedStatement query = engine.getImplData().getConnection().prepareStatement( sql ) )
        {
            for ( int i = 0; i < values.length; i++ )
                query.setObject( i + 1, values[ i ] );
            try ( ResultSet rs = query.executeQuery() )
            {
                while ( rs.next() )
                    result.add( new LexemePattern( engine, rs ) );
            }
        }
        catch ( SQLException e )
        {
            throw new DataModelException( "Could not read the lexeme patterns: " + e.getMessage(), e );
        }
        return result;
    }

    /** The schema's own patterns of the type, in the order they were made. */
    List<LexemePattern> patternsOf( HighlightingSchema schema, LexemeType type )
    {
        // An unsaved schema has no pattern rows; it gets a new mutable list without a query.
        if ( schema.getId() == null )
            return new ArrayList<LexemePattern>();
        // The type is matched by its enum name, so renaming a LexemeType constant would stop
        // stored rows from matching.
        return findPatterns( "p.lexemepattern_schemaid = ? AND p.lexemepattern_type = ?", schema.getId(), type.name() );
    }

    LexemePattern patternById( Integer id )
    {
        return first( findPatterns( "p.lexemepattern_id = ?", id ) );
    }

    @Override
    public Collection<IHighlightingSchema> enumSchemas()
    {
        // Copied only to widen the element type; the list holds every schema, ordered by id.
        return new ArrayList<IHighlightingSchema>( findSchemas( "", null ) );
    }

    @Override
    public boolean isSchemaTitleExists( String title )
    {
        // An exact match on the stored title; no trimming or case folding is done.
        return !findSchemas( " WHERE s.highlightingschema_title = ?", title ).isEmpty();
    }

    @Override
    public IHighlightingSchema createSchema( String title, boolean save )
    {
        // A new guid from Hashing becomes the key. With save false, the schema stays unsaved and
        // has no id until it is saved.
        final HighlightingSchema schema = new HighlightingSchema( engine, Hashing.getGuid(), title );
        if ( save )
            schema.save( true );
        return schema;
    }

    @Override
    public ILexemePatternDataAccess createLexemePattern( int schemaId, LexemeType type, boolean save )
    {
        final LexemePattern pattern = new LexemePattern( engine, schemaId, type );
        if ( save )
            pattern.save( true );
        return pattern;
    }

    @Override
    public void restoreBuiltInSchemas()
    {
        final Properties builtIn = new Properties();
        try ( InputStream in = HighlightingSchemasManager.class.getResourceAsStream( BUILT_IN_SCHEMAS ) )
        {
            // A missing resource is turned into an IOException, so it reaches the caller as the
            // same DataModelException as a read failure.
            if ( in == null )
                throw new IOException( "missing " + BUILT_IN_SCHEMAS );
            builtIn.load( in );
        }
        catch ( IOException e )
        {
            throw new DataModelException( "Could not read the built-in highlighting schemas: " + e.getMessage(), e );
        }
        // The property "schemas" lists keys separated by whitespace; each key is also the guid
        // that the rebuilt schema gets.
        for ( String key : builtIn.getProperty( "schemas" ).trim().split( "\\s+" ) )
        {
            final HighlightingSchema old = schemaByKey( key );
            // Deleting by key also removes the old patterns, and the new insert gives the schema a
            // new id.
            if ( old != null )
                old.delete();
            final HighlightingSchema schema = new HighlightingSchema( engine, key, builtIn.getProperty( key + ".title" ) );
            schema.setDescriptionRawData( builtIn.getProperty( key + ".description" ) );
            schema.setExtensionsRawData( builtIn.getProperty( key + ".extensions" ) );
            // Only the exact value "N" turns case sensitivity off; a missing property leaves the
            // schema case-sensitive.
            schema.setCaseSensitiveRawData( !"N".equals( builtIn.getProperty( key + ".casesensitive" ) ) );
            schema.setParentSchemaGuidRawData( builtIn.getProperty( key + ".parent" ) );
            schema.setKeywordsRawData( builtIn.getProperty( key + ".keywords" ) );
            schema.setExtraKeywordCharsRawData( builtIn.getProperty( key + ".extrakeywordchars" ) );
            // Saving before the patterns are built is needed because each pattern takes
            // schema.getId(), which only the insert sets.
            schema.save( true );
            for ( LexemeType type : LexemeType.values() )
            {
                String definition;
                // Reads key.TYPE.1, key.TYPE.2 and so on until the first missing number, so with
                // .1, .2 and .4 defined, .4 is never read.
                for ( int i = 1; ( definition = builtIn.getProperty( key + "." + type.name() + "." + i ) ) != null; i++ )
                {
                    // The limit of 3 keeps any further "|" in the regex: "Alt||x|y" gives title
                    // "Alt", flags "" and regex "x|y".
                    final String[] parts = definition.split( "\\|", 3 );
                    final LexemePattern pattern = new LexemePattern( engine, schema.getId(), type );
                    pattern.setTitleRawData( parts[ 0 ] );
                    pattern.setFlags( flags( parts[ 1 ] ) );
                    pattern.setRegExRawData( parts[ 2 ] );
                    pattern.save( true );
                }
            }
        }
    }

    /** The Pattern flags of the comma-separated names (e.g. "DOTALL,MULTILINE"). */
    private static int flags( String names )
    {
        // Each name is looked up as a static field of java.util.regex.Pattern and OR-ed in.
        // "DOTALL,MULTILINE" gives Pattern.DOTALL | Pattern.MULTILINE. "" splits to a single blank
        // name, which is skipped, giving 0.
        int flags = 0;
        for ( String name : names.split( "," ) )
        {
            if ( name.trim().isEmpty() )
                continue;
            try
            {
                flags |= Pattern.class.getField( name.trim() ).getInt( null );
            }
            catch ( NoSuchFieldException | IllegalAccessException e )
            {
                // An unknown name, such as "DOTAL", fails the whole restore at this point, leaving
                // the schemas already written in place.
                throw new IllegalArgumentException( "no regular expression flag " + name, e );
            }
        }
        return flags;
    }
}
