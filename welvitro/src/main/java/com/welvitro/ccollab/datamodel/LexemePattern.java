/*
 * Persistent form of one highlighting rule: a regular expression, its type and title, and an int
 * of java.util.regex.Pattern flags that the many get/set pairs read and toggle one bit at a time.
 * Rows come in through the ResultSet constructor, which expects the columns in COLUMNS order; new
 * patterns start with no id. write inserts a new pattern and takes the generated id, and after
 * that it updates in place; delete removes the row at once. getPattern compiles the stored text
 * with the flags on every call, so edits take effect immediately.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import com.welvitro.ccollab.datamodel.client.IHasId;
import com.welvitro.highlighting.ILexemePattern;
import com.welvitro.highlighting.ILexemePatternDataAccess;
import com.welvitro.highlighting.LexemeType;

/**
 * A regular expression of a highlighting schema (table lexemepattern) that recognises one kind of
 * text, with the java.util.regex.Pattern flags it is compiled with.
 */
public class LexemePattern extends EngineObjectBase implements ILexemePattern, ILexemePatternDataAccess, IHasId
{
    /**
     * The ResultSet constructor reads these by position 1 to 7, so reordering this list means
     * changing that constructor too. The "p." prefix means any query using the list must alias
     * lexemepattern as p.
     */
    static final String COLUMNS = "p.lexemepattern_id, p.lexemepattern_schemaid, p.lexemepattern_type, p.lexemepattern_title, "
                                  + "p.lexemepattern_description, p.lexemepattern_regex, p.lexemepattern_flags";

    /**
     * Null until write inserts the row; both write and delete branch on it.
     */
    private Integer id;
    private final int schemaId;
    /**
     * Stored by enum name and read back with LexemeType.valueOf, so renaming a constant makes
     * existing rows fail to load with an IllegalArgumentException.
     */
    private final LexemeType type;
    private String title;
    private String description;
    private String regEx;
    /**
     * A bit set of Pattern flag constants, 0 for none; isFlag and setFlag each touch a single bit.
     */
    private int flags;

    /**
     * Builds a new pattern with no id, title "" and flags 0; description and expression stay null
     * until set.
     */
    LexemePattern( Engine engine, int schemaId, LexemeType type )
    {
        super( engine );
        this.schemaId = schemaId;
        this.type = type;
        this.title = "";
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    LexemePattern( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.schemaId = rs.getInt( 2 );
        this.type = LexemeType.valueOf( rs.getString( 3 ) );
        this.title = rs.getString( 4 );
        this.description = rs.getString( 5 );
        this.regEx = rs.getString( 6 );
        this.flags = rs.getInt( 7 );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    /** The id of the schema the pattern belongs to. */
    public int getSchemaId()
    {
        return schemaId;
    }

    public LexemeType getType()
    {
        return type;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public Pattern getPattern()
    {
        // Compiled afresh on each call, so an invalid expression shows up here as a
        // PatternSyntaxException, not at the time it is set.
        return Pattern.compile( regEx, flags );
    }

    @Override
    public String getTitleRawData()
    {
        // Returns the same field as getTitle.
        return title;
    }

    @Override
    public void setTitleRawData( String title )
    {
        this.title = title;
    }

    @Override
    public String getDescriptionRawData()
    {
        return description;
    }

    @Override
    public void setDescriptionRawData( String description )
    {
        this.description = description;
    }

    @Override
    public String getRegExRawData()
    {
        return regEx;
    }

    @Override
    public void setRegExRawData( String regEx )
    {
        this.regEx = regEx;
    }

    /** The Pattern flags the expression is compiled with. */
    int getFlags()
    {
        return flags;
    }

    void setFlags( int flags )
    {
        this.flags = flags;
    }

    private boolean isFlag( int flag )
    {
        // True when the given bit is set; every caller passes a single-bit Pattern constant.
        return ( flags & flag ) != 0;
    }

    private void setFlag( int flag, boolean enabled )
    {
        // Sets or clears only the given bit. For example, flags 2 (CASE_INSENSITIVE) with
        // MULTILINE (8) enabled gives 10, and disabling 2 after that leaves 8.
        flags = enabled ? flags | flag : flags & ~flag;
    }

    @Override
    public boolean getUnixLinesEnabled()
    {
        return isFlag( Pattern.UNIX_LINES );
    }

    @Override
    public void setUnixLinesEnabled( boolean enabled )
    {
        setFlag( Pattern.UNIX_LINES, enabled );
    }

    @Override
    public boolean getCaseInsensitiveEnabled()
    {
        return isFlag( Pattern.CASE_INSENSITIVE );
    }

    @Override
    public void setCaseInsensitiveEnabled( boolean enabled )
    {
        setFlag( Pattern.CASE_INSENSITIVE, enabled );
    }

    @Override
    public boolean getCommentsEnabled()
    {
        return isFlag( Pattern.COMMENTS );
    }

    @Override
    public void setCommentsEnabled( boolean enabled )
    {
        setFlag( Pattern.COMMENTS, enabled );
    }

    @Override
    public boolean getMultiLineEnabled()
    {
        return isFlag( Pattern.MULTILINE );
    }

    @Override
    public void setMultiLineEnabled( boolean enabled )
    {
        setFlag( Pattern.MULTILINE, enabled );
    }

    @Override
    public boolean getLiteralEnabled()
    {
        return isFlag( Pattern.LITERAL );
    }

    @Override
    public void setLiteralEnabled( boolean enabled )
    {
        setFlag( Pattern.LITERAL, enabled );
    }

    @Override
    public boolean getDotAllEnabled()
    {
        return isFlag( Pattern.DOTALL );
    }

    @Override
    public void setDotAllEnabled( boolean enabled )
    {
        setFlag( Pattern.DOTALL, enabled );
    }

    @Override
    public boolean getUnicodeCaseEnabled()
    {
        return isFlag( Pattern.UNICODE_CASE );
    }

    @Override
    public void setUnicodeCaseEnabled( boolean enabled )
    {
        setFlag( Pattern.UNICODE_CASE, enabled );
    }

    @Override
    public boolean getCanonEqEnabled()
    {
        return isFlag( Pattern.CANON_EQ );
    }

    @Override
    public void setCanonEqEnabled( boolean enabled )
    {
        setFlag( Pattern.CANON_EQ, enabled );
    }

    @Override
    public boolean getUnicodeCharacterClassEnabled()
    {
        return isFlag( Pattern.UNICODE_CHARACTER_CLASS );
    }

    @Override
    public void setUnicodeCharacterClassEnabled( boolean enabled )
    {
        setFlag( Pattern.UNICODE_CHARACTER_CLASS, enabled );
    }

    /** Deletes the pattern's row at once. */
    public void delete()
    {
        // A pattern that was never written has no row, so there is nothing to delete.
        if ( id == null )
            return;
        // Uses the engine's own connection rather than the one write receives.
        try ( PreparedStatement delete = getEngine().getImplData().getConnection().prepareStatement(
            "DELETE FROM lexemepattern WHERE lexemepattern_id = ?" ) )
        {
            delete.setInt( 1, id );
            delete.executeUpdate();
        }
        catch ( SQLException e )
        {
            // SQL failures are rethrown unchecked, naming the pattern through toString.
            throw new DataModelException( "Could not delete " + this + ": " + e.getMessage(), e );
        }
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // The first write inserts; every later write updates the same row by id.
        if ( id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO lexemepattern (lexemepattern_schemaid, lexemepattern_type, lexemepattern_title, lexemepattern_description, "
                + "lexemepattern_regex, lexemepattern_flags) VALUES (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
            {
                insert.setInt( 1, schemaId );
                insert.setString( 2, type.name() );
                insert.setString( 3, title );
                insert.setString( 4, description );
                insert.setString( 5, regEx );
                insert.setInt( 6, flags );
                insert.executeUpdate();
                // The generated key becomes id, so the next write takes the update branch instead
                // of inserting a second row.
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
        }
        else
        {
            // schemaId and type are final and are never rewritten; only title, description,
            // expression and flags change.
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE lexemepattern SET lexemepattern_title = ?, lexemepattern_description = ?, lexemepattern_regex = ?, "
                + "lexemepattern_flags = ? WHERE lexemepattern_id = ?" ) )
            {
                update.setString( 1, title );
                update.setString( 2, description );
                update.setString( 3, regEx );
                update.setInt( 4, flags );
                update.setInt( 5, id );
                update.executeUpdate();
            }
        }
    }

    @Override
    public String toString()
    {
        // A new pattern shows "(new)" in place of its id, e.g. "lexeme pattern (new) (Keywords)";
        // a written one shows e.g. "lexeme pattern 7 (Keywords)".
        return "lexeme pattern " + ( id != null ? id : "(new)" ) + " (" + title + ")";
    }
}
