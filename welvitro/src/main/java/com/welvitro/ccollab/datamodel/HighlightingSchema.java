/*
 * Holds one schema row in memory: it is read from a result set whose columns follow COLUMNS,
 * changed through the raw-data setters, and written back by write as an INSERT or an UPDATE
 * depending on whether it has an id yet. The parent schema is stored only as a key, and it is
 * looked up again through a new HighlightingSchemasManager each time it is needed. Keywords and
 * patterns are merged up the parent chain. Patterns themselves live in table lexemepattern and are
 * fetched per type on every call, never cached. delete removes the schema's patterns before the
 * schema row.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.welvitro.ccollab.datamodel.client.IHasId;
import com.welvitro.highlighting.IBaseLexicalInfoInternal;
import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.IHighlightingSchemaDataAccess;
import com.welvitro.highlighting.ILexemePattern;
import com.welvitro.highlighting.LexemeType;

/**
 * A syntax highlighting schema (table highlightingschema). What it reports as its keywords and
 * patterns includes those of its parent schema, one kind at a time, unless it overrides that kind;
 * the raw data and the own patterns are its own alone.
 */
public class HighlightingSchema extends EngineObjectBase
    implements IHighlightingSchema, IHighlightingSchemaDataAccess, IBaseLexicalInfoInternal, IHasId
{
    /**
     * The order of these columns must match the indices 1 to 17 that the ResultSet constructor
     * reads; the alias s matches the "FROM highlightingschema s" in the manager's query.
     */
    static final String COLUMNS = "s.highlightingschema_id, s.highlightingschema_guid, s.highlightingschema_title, s.highlightingschema_description, "
                                  + "s.highlightingschema_casesensitive, s.highlightingschema_extensions, s.highlightingschema_keywords, "
                                  + "s.highlightingschema_extrakeywordchars, s.highlightingschema_parentguid, s.highlightingschema_innerguid, "
                                  + "s.highlightingschema_overridekeywords, s.highlightingschema_overridecommentpatterns, "
                                  + "s.highlightingschema_overrideconstantpatterns, s.highlightingschema_overridefunctionalpatterns, "
                                  + "s.highlightingschema_overrideinnerpatterns, s.highlightingschema_overridekeywordpatterns, "
                                  + "s.highlightingschema_overridestringpatterns";

    /** What separates keywords in the raw data. */
    private static final String KEYWORD_SEPARATORS = "\\r?\\n|\\r|;|,|\\s+";

    /**
     * Stays null until write inserts the row; write, delete and patternsOf all branch on that
     * null.
     */
    private Integer id;
    /**
     * Final, and written only by the INSERT, so it serves as the stable key that getKey returns
     * and that parent and inner references store.
     */
    private final String guid;
    private String title;
    private String description;
    private boolean caseSensitive;
    private String extensions;
    private String keywords;
    private String extraKeywordChars;
    private String parentGuid;
    private String innerGuid;
    private boolean overrideKeywords;
    private boolean overrideCommentPatterns;
    private boolean overrideConstantPatterns;
    private boolean overrideFunctionalPatterns;
    private boolean overrideInnerPatterns;
    private boolean overrideKeywordPatterns;
    private boolean overrideStringPatterns;

    HighlightingSchema( Engine engine, String guid, String title )
    {
        super( engine );
        this.guid = guid;
        this.title = title;
        // Defaults make keywords and extra characters empty rather than null, so getKeywords can
        // split them and getExtraKeywordChars can build on them without null checks.
        this.caseSensitive = true;
        this.keywords = "";
        this.extraKeywordChars = "";
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    HighlightingSchema( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.guid = rs.getString( 2 );
        this.title = rs.getString( 3 );
        this.description = rs.getString( 4 );
        // The flag columns are text; only the exact string form of Engine.CHAR_Y reads as true,
        // and null or any other value reads as false.
        this.caseSensitive = flag( rs.getString( 5 ) );
        this.extensions = rs.getString( 6 );
        // A null column becomes "", which keeps the same non-null rule that the setters enforce.
        this.keywords = StringUtils.defaultString( rs.getString( 7 ) );
        this.extraKeywordChars = StringUtils.defaultString( rs.getString( 8 ) );
        this.parentGuid = rs.getString( 9 );
        this.innerGuid = rs.getString( 10 );
        this.overrideKeywords = flag( rs.getString( 11 ) );
        this.overrideCommentPatterns = flag( rs.getString( 12 ) );
        this.overrideConstantPatterns = flag( rs.getString( 13 ) );
        this.overrideFunctionalPatterns = flag( rs.getString( 14 ) );
        this.overrideInnerPatterns = flag( rs.getString( 15 ) );
        this.overrideKeywordPatterns = flag( rs.getString( 16 ) );
        this.overrideStringPatterns = flag( rs.getString( 17 ) );
    }

    private static boolean flag( String stored )
    {
        // Returns false for null, because equals is called on the constant and not on the stored
        // value.
        return Engine.CHAR_Y.toString().equals( stored );
    }

    private static String flag( boolean value )
    {
        // The inverse of flag(String): write stores only the string forms of CHAR_Y and CHAR_N, so
        // a value written and read back keeps its value.
        return ( value ? Engine.CHAR_Y : Engine.CHAR_N ).toString();
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    @Override
    public String getKey()
    {
        return guid;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public IHighlightingSchema getParentSchema()
    {
        // A blank key gives null. Any other key runs a fresh query each call, and a key with no
        // matching row also gives null.
        return StringUtils.isBlank( parentGuid ) ? null : new HighlightingSchemasManager( getEngine() ).schemaByKey( parentGuid );
    }

    @Override
    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    /** The own keywords, then (unless overridden) the parent's that are not among them. */
    @Override
    public List<String> getKeywords()
    {
        // Example: keywords "if, else;for\nif" splits into "if", "", "else", "for", "if"; the
        // empty token from ", " and the second "if" are skipped, leaving [if, else, for]. The
        // contains check compares exactly, whatever isCaseSensitive says.
        final List<String> result = new ArrayList<String>();
        for ( String keyword : keywords.split( KEYWORD_SEPARATORS ) )
            if ( !keyword.isEmpty() && !result.contains( keyword ) )
                result.add( keyword );
        // When overrideKeywords is set, the parent is never fetched. Otherwise parent.getKeywords
        // recurses, so a grandparent's keywords come in too unless the parent overrides.
        final IHighlightingSchema parent = overrideKeywords ? null : getParentSchema();
        if ( parent != null )
            for ( String keyword : parent.getKeywords() )
                if ( !result.contains( keyword ) )
                    result.add( keyword );
        return result;
    }

    /** The own extra keyword characters, then the parent's that are not among them. */
    @Override
    public String getExtraKeywordChars()
    {
        // No override flag is consulted here. Own "_" and parent "$_" give "_$", because each
        // parent character is appended only if it is not already present.
        final StringBuilder result = new StringBuilder( extraKeywordChars );
        final IHighlightingSchema parent = getParentSchema();
        if ( parent != null )
            for ( char c : parent.getExtraKeywordChars().toCharArray() )
                if ( result.indexOf( String.valueOf( c ) ) < 0 )
                    result.append( c );
        return result.toString();
    }

    /**
     * Own patterns come first. The parent adds its own patterns and then follows its own override
     * flag for the same type, so the chain stops at the first schema that overrides that type.
     * Unlike keywords, duplicates are not removed. The cast holds because getParentSchema only
     * returns what schemaByKey yields.
     */
    private Collection<ILexemePattern> patterns( LexemeType type, boolean override )
    {
        final Collection<ILexemePattern> result = ownPatterns( type );
        final HighlightingSchema parent = override ? null : (HighlightingSchema) getParentSchema();
        if ( parent != null )
            result.addAll( parent.patterns( type, parent.isOverride( type ) ) );
        return result;
    }

    /**
     * Maps a type to its override field; the default branch covers STRING and any other type.
     */
    private boolean isOverride( LexemeType type )
    {
        switch ( type )
        {
            case COMMENT:
                return overrideCommentPatterns;
            case CONSTANT:
                return overrideConstantPatterns;
            case FUNCTIONAL:
                return overrideFunctionalPatterns;
            case INNER:
                return overrideInnerPatterns;
            case KEYWORD:
                return overrideKeywordPatterns;
            default:
                return overrideStringPatterns;
        }
    }

    private Collection<ILexemePattern> ownPatterns( LexemeType type )
    {
        // The result is copied into a new list, so the addAll in patterns fills a list owned by
        // this call. A schema that has not been saved gets an empty list, since patternsOf returns
        // one without querying.
        return new ArrayList<ILexemePattern>( new HighlightingSchemasManager( getEngine() ).patternsOf( this, type ) );
    }

    @Override
    public Collection<ILexemePattern> getCommentPatterns()
    {
        // Each merged getter passes this schema's own flag for its type, so the top-level schema
        // decides whether its parent is consulted at all.
        return patterns( LexemeType.COMMENT, overrideCommentPatterns );
    }

    @Override
    public Collection<ILexemePattern> getStringPatterns()
    {
        return patterns( LexemeType.STRING, overrideStringPatterns );
    }

    @Override
    public Collection<ILexemePattern> getKeywordPatterns()
    {
        return patterns( LexemeType.KEYWORD, overrideKeywordPatterns );
    }

    @Override
    public Collection<ILexemePattern> getConstantPatterns()
    {
        return patterns( LexemeType.CONSTANT, overrideConstantPatterns );
    }

    @Override
    public Collection<ILexemePattern> getFunctionalPatterns()
    {
        return patterns( LexemeType.FUNCTIONAL, overrideFunctionalPatterns );
    }

    @Override
    public Collection<ILexemePattern> getInnerPatterns()
    {
        return patterns( LexemeType.INNER, overrideInnerPatterns );
    }

    @Override
    public Collection<ILexemePattern> getOwnCommentPatterns()
    {
        // Own getters never consult the parent and ignore the override flags.
        return ownPatterns( LexemeType.COMMENT );
    }

    @Override
    public Collection<ILexemePattern> getOwnConstantPatterns()
    {
        return ownPatterns( LexemeType.CONSTANT );
    }

    @Override
    public Collection<ILexemePattern> getOwnFunctionalPatterns()
    {
        return ownPatterns( LexemeType.FUNCTIONAL );
    }

    @Override
    public Collection<ILexemePattern> getOwnInnerPatterns()
    {
        return ownPatterns( LexemeType.INNER );
    }

    @Override
    public Collection<ILexemePattern> getOwnKeywordPatterns()
    {
        return ownPatterns( LexemeType.KEYWORD );
    }

    @Override
    public Collection<ILexemePattern> getOwnStringPatterns()
    {
        return ownPatterns( LexemeType.STRING );
    }

    @Override
    public void setTitleRawData( String title )
    {
        // The raw-data setters change only memory; nothing reaches the table until save leads to
        // write.
        this.title = title;
    }

    @Override
    public void setDescriptionRawData( String description )
    {
        this.description = description;
    }

    @Override
    public void setCaseSensitiveRawData( boolean caseSensitive )
    {
        this.caseSensitive = caseSensitive;
    }

    @Override
    public String getExtensionsRawData()
    {
        return extensions;
    }

    @Override
    public void setExtensionsRawData( String extensions )
    {
        this.extensions = extensions;
    }

    @Override
    public String getKeywordsRawData()
    {
        return keywords;
    }

    @Override
    public void setKeywordsRawData( String keywords )
    {
        // null becomes "" so that getKeywords can always split it.
        this.keywords = StringUtils.defaultString( keywords );
    }

    @Override
    public String getExtraKeywordCharsRawData()
    {
        return extraKeywordChars;
    }

    @Override
    public void setExtraKeywordCharsRawData( String extraKeywordChars )
    {
        this.extraKeywordChars = StringUtils.defaultString( extraKeywordChars );
    }

    @Override
    public String getParentSchemaGuidRawData()
    {
        return parentGuid;
    }

    @Override
    public void setParentSchemaGuidRawData( String parentKey )
    {
        // Only the key is stored; it is not checked against any row, and getParentSchema resolves
        // it on each read.
        this.parentGuid = parentKey;
    }

    @Override
    public String getInnerSchemaGuidRawData()
    {
        return innerGuid;
    }

    @Override
    public void setInnerSchemaGuidRawData( String innerKey )
    {
        this.innerGuid = innerKey;
    }

    @Override
    public boolean isOverrideKeywords()
    {
        return overrideKeywords;
    }

    @Override
    public void setOverrideKeywords( boolean override )
    {
        // Like the other override setters, this takes effect on the next merged read, without a
        // save, because the getters read the fields directly.
        this.overrideKeywords = override;
    }

    @Override
    public boolean isOverrideCommentPatterns()
    {
        return overrideCommentPatterns;
    }

    @Override
    public void setOverrideCommentPatterns( boolean override )
    {
        this.overrideCommentPatterns = override;
    }

    @Override
    public boolean isOverrideConstantPatterns()
    {
        return overrideConstantPatterns;
    }

    @Override
    public void setOverrideConstantPatterns( boolean override )
    {
        this.overrideConstantPatterns = override;
    }

    @Override
    public boolean isOverrideFunctionalPatterns()
    {
        return overrideFunctionalPatterns;
    }

    @Override
    public void setOverrideFunctionalPatterns( boolean override )
    {
        this.overrideFunctionalPatterns = override;
    }

    @Override
    public boolean isOverrideInnerPatterns()
    {
        return overrideInnerPatterns;
    }

    @Override
    public void setOverrideInnerPatterns( boolean override )
    {
        this.overrideInnerPatterns = override;
    }

    @Override
    public boolean isOverrideKeywordPatterns()
    {
        return overrideKeywordPatterns;
    }

    @Override
    public void setOverrideKeywordPatterns( boolean override )
    {
        this.overrideKeywordPatterns = override;
    }

    @Override
    public boolean isOverrideStringPatterns()
    {
        return overrideStringPatterns;
    }

    @Override
    public void setOverrideStringPatterns( boolean override )
    {
        this.overrideStringPatterns = override;
    }

    /** Deletes the schema and its patterns at once. */
    public void delete()
    {
        // An unsaved schema has no rows, so nothing is run.
        if ( id == null )
            return;
        // Both statements use the engine's connection. Patterns are deleted before the schema row,
        // so no pattern row is left pointing at a removed schema id.
        try ( PreparedStatement patterns = getEngine().getImplData().getConnection().prepareStatement(
                  "DELETE FROM lexemepattern WHERE lexemepattern_schemaid = ?" );
              PreparedStatement schema = getEngine().getImplData().getConnection().prepareStatement(
                  "DELETE FROM highlightingschema WHERE highlightingschema_id = ?" ) )
        {
            patterns.setInt( 1, id );
            patterns.executeUpdate();
            schema.setInt( 1, id );
            schema.executeUpdate();
        }
        catch ( SQLException e )
        {
            // SQLException is wrapped in the unchecked DataModelException, with this schema's
            // toString in the message.
            throw new DataModelException( "Could not delete " + this + ": " + e.getMessage(), e );
        }
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // Both statements share parameters 1 to 15 in the same column order. The 16th is the guid
        // for INSERT and the id for the UPDATE's WHERE, so the guid is never changed once it is
        // inserted.
        final String sql = id == null
            ? "INSERT INTO highlightingschema (highlightingschema_title, highlightingschema_description, highlightingschema_casesensitive, "
              + "highlightingschema_extensions, highlightingschema_keywords, highlightingschema_extrakeywordchars, highlightingschema_parentguid, "
              + "highlightingschema_innerguid, highlightingschema_overridekeywords, highlightingschema_overridecommentpatterns, "
              + "highlightingschema_overrideconstantpatterns, highlightingschema_overridefunctionalpatterns, highlightingschema_overrideinnerpatterns, "
              + "highlightingschema_overridekeywordpatterns, highlightingschema_overridestringpatterns, highlightingschema_guid) "
              + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            : "UPDATE highlightingschema SET highlightingschema_title = ?, highlightingschema_description = ?, highlightingschema_casesensitive = ?, "
              + "highlightingschema_extensions = ?, highlightingschema_keywords = ?, highlightingschema_extrakeywordchars = ?, "
              + "highlightingschema_parentguid = ?, highlightingschema_innerguid = ?, highlightingschema_overridekeywords = ?, "
              + "highlightingschema_overridecommentpatterns = ?, highlightingschema_overrideconstantpatterns = ?, "
              + "highlightingschema_overridefunctionalpatterns = ?, highlightingschema_overrideinnerpatterns = ?, "
              + "highlightingschema_overridekeywordpatterns = ?, highlightingschema_overridestringpatterns = ? WHERE highlightingschema_id = ?";
        // Generated keys are requested for both statements but read only after an INSERT.
        try ( PreparedStatement statement = connection.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) )
        {
            statement.setString( 1, title );
            statement.setString( 2, description );
            statement.setString( 3, flag( caseSensitive ) );
            statement.setString( 4, extensions );
            statement.setString( 5, keywords );
            statement.setString( 6, extraKeywordChars );
            statement.setString( 7, parentGuid );
            statement.setString( 8, innerGuid );
            statement.setString( 9, flag( overrideKeywords ) );
            statement.setString( 10, flag( overrideCommentPatterns ) );
            statement.setString( 11, flag( overrideConstantPatterns ) );
            statement.setString( 12, flag( overrideFunctionalPatterns ) );
            statement.setString( 13, flag( overrideInnerPatterns ) );
            statement.setString( 14, flag( overrideKeywordPatterns ) );
            statement.setString( 15, flag( overrideStringPatterns ) );
            if ( id == null )
                statement.setString( 16, guid );
            else
                statement.setInt( 16, id );
            statement.executeUpdate();
            // Storing the generated id makes every later write an UPDATE of the same row.
            if ( id == null )
                try ( ResultSet keys = statement.getGeneratedKeys() )
                {
                    keys.next();
                    id = keys.getInt( 1 );
                }
        }
    }

    @Override
    public String toString()
    {
        // Shows the id once the schema is saved and the guid before that, e.g. "highlighting
        // schema 7 (Java)".
        return "highlighting schema " + ( id != null ? id : guid ) + " (" + title + ")";
    }
}
