/*
 * Holds an administrator's version-control configuration and decides which reported servers belong
 * to it. matches tests a server's five connection values against the configuration's five optional
 * regular expressions. recalculateScmConfigMappings runs that test for every Scm over all
 * configurations ordered by id, and saves each result. Patterns are kept compiled in memory and
 * stored as their source text, so reading compiles them again. Setters only change fields; nothing
 * reaches the table until write runs, which inserts on the first save and otherwise updates every
 * column but the system token.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import com.welvitro.beans.ScmOptions;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmMatchingPatterns;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmMatchingPatterns;

/**
 * A version-control server the administrator configured (table scmconfig): its title, system,
 * options, and the patterns that map the connection values client tools report (Scm) to it.
 */
public class ScmConfig extends EngineObjectBase implements IScmConfigInfo
{
    static final String COLUMNS = "c.scmconfig_id, c.scmconfig_title, c.scmconfig_scmsystem, c.scmconfig_options, c.scmconfig_patterna, "
                                  + "c.scmconfig_patternb, c.scmconfig_patternc, c.scmconfig_patternd, c.scmconfig_patterne, "
                                  + "c.scmconfig_allowattach, c.scmconfig_enforceaccess";

    private Integer id;
    private String title;
    private final IScmSystem scmSystem;
    private ScmOptions configuration;
    private IScmMatchingPatterns scmMatchingPatterns;
    private boolean allowAttachFromServer;
    private boolean enforceAccessPermission;

    /** A new configuration of the system, with the options (unsaved). */
    ScmConfig( Engine engine, IScmSystem scmSystem, ScmOptions configuration )
    {
        super( engine );
        // An empty title rather than null, and five null patterns, so a new configuration matches
        // no server by pattern until patterns are set.
        this.title = "";
        this.scmSystem = scmSystem;
        this.configuration = configuration;
        this.scmMatchingPatterns = new ScmMatchingPatterns( null, null, null, null, null );
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    ScmConfig( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.title = rs.getString( 2 );
        // An unknown token leaves scmSystem null; write reads the token only on insert, so a
        // loaded configuration with an unknown token can still be updated.
        this.scmSystem = ScmUtils.getScmSystemFromToken( rs.getString( 3 ) );
        this.configuration = ScmOptions.fromStoredText( rs.getString( 4 ) );
        // Each stored text is compiled again; an invalid stored expression makes Pattern.compile
        // throw PatternSyntaxException, and the row cannot be read.
        this.scmMatchingPatterns = new ScmMatchingPatterns( pattern( rs.getString( 5 ) ), pattern( rs.getString( 6 ) ), pattern( rs.getString( 7 ) ),
                                                            pattern( rs.getString( 8 ) ), pattern( rs.getString( 9 ) ) );
        // Only the exact Y text counts as true, the same rule as Role.flag.
        this.allowAttachFromServer = Engine.CHAR_Y.toString().equals( rs.getString( 10 ) );
        this.enforceAccessPermission = Engine.CHAR_Y.toString().equals( rs.getString( 11 ) );
    }

    private static Pattern pattern( String text )
    {
        return text == null ? null : Pattern.compile( text );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    /** The system of the configuration; null when this server has no back end for its stored token. */
    @Override
    public IScmSystem getScmSystem()
    {
        return scmSystem;
    }

    @Override
    public ScmOptions getConfiguration()
    {
        return configuration;
    }

    @Override
    public void setConfiguration( ScmOptions configuration )
    {
        this.configuration = configuration;
    }

    public IScmMatchingPatterns getScmMatchingPatterns()
    {
        return scmMatchingPatterns;
    }

    public void setScmMatchingPatterns( IScmMatchingPatterns scmMatchingPatterns )
    {
        this.scmMatchingPatterns = scmMatchingPatterns;
    }

    /** Whether users may attach this server's changelists from the web pages. */
    public boolean isAllowAttachFromServer()
    {
        return allowAttachFromServer;
    }

    public void setAllowAttachFromServer( boolean allowAttachFromServer )
    {
        this.allowAttachFromServer = allowAttachFromServer;
    }

    @Override
    public boolean isEnforceAccessPermission()
    {
        return enforceAccessPermission;
    }

    @Override
    public void setEnforceAccessPermission( boolean enforceAccessPermission )
    {
        this.enforceAccessPermission = enforceAccessPermission;
    }

    @Override
    public boolean isTemplate()
    {
        return false;
    }

    /**
     * Whether the connection values belong to this configuration: it has at least one pattern, and
     * each of its patterns matches the whole of its value (a missing value counts as empty).
     */
    boolean matches( IScmConnectionParameters parameters )
    {
        // Index i of this array pairs with index i of the value list, A to E.
        final Pattern[] patterns = { scmMatchingPatterns.getPatternA(), scmMatchingPatterns.getPatternB(), scmMatchingPatterns.getPatternC(),
                                     scmMatchingPatterns.getPatternD(), scmMatchingPatterns.getPatternE() };
        final List<String> values = parameters.asList();
        boolean any = false;
        for ( int i = 0; i < patterns.length; i++ )
        {
            // A null pattern puts no constraint on its value.
            if ( patterns[i] == null )
                continue;
            any = true;
            // With values ["git", null] and pattern B ".*", B sees "" and matches; a pattern B of
            // "x.*" would fail on it.
            final String value = i < values.size() && values.get( i ) != null ? values.get( i ) : "";
            if ( !patterns[i].matcher( value ).matches() )
                return false;
        }
        // With no patterns at all the result is false, so a configuration without patterns never
        // claims a server here.
        return any;
    }

    /**
     * Maps each server configuration that client tools reported (Scm) to the configuration of its
     * system whose patterns it matches (the oldest one when several do), else to the configuration
     * without patterns it was attached from, or to none; saved at once.
     */
    public static void recalculateScmConfigMappings( Engine engine )
    {
        final List<ScmConfig> configs = engine.scmConfigsFind( null, null );
        // Sorting by id makes the break below pick the configuration with the lowest id when
        // several match.
        configs.sort( Comparator.comparing( ScmConfig::getId ) );
        for ( Scm scm : engine.scmFind( null ) )
        {
            ScmConfig match = null;
            for ( ScmConfig config : configs )
            {
                // Systems compare with ==, so only the very same IScmSystem instance counts as the
                // same system.
                if ( config.getScmSystem() == scm.getScmSystem() && config.matches( scm.getConnectionParams() ) )
                {
                    match = config;
                    break;
                }
            }
            // no pattern maps a server to a configuration without patterns: an attach from it did (RpcGwtServlet)
            final ScmConfig attachedFrom = scm.getScmConfig();
            // The previous mapping is kept only when nothing matched and that configuration has
            // all five patterns null; a previous configuration whose patterns no longer match is
            // dropped.
            if ( match == null && attachedFrom != null && attachedFrom.scmMatchingPatterns.getPatternA() == null
                 && attachedFrom.scmMatchingPatterns.getPatternB() == null && attachedFrom.scmMatchingPatterns.getPatternC() == null
                 && attachedFrom.scmMatchingPatterns.getPatternD() == null && attachedFrom.scmMatchingPatterns.getPatternE() == null )
                match = attachedFrom;
            // A null match clears the mapping.
            scm.setScmConfig( match );
            // Each server is saved as soon as its mapping is decided, including servers whose
            // mapping did not change.
            scm.save( true );
        }
    }

    /** Removes the configuration at once; the Scm rows mapped to it are mapped to none. */
    public void delete()
    {
        // An unsaved configuration has no row, so this returns without touching the database.
        if ( id == null )
            return;
        try ( PreparedStatement delete = getEngine().getImplData().getConnection().prepareStatement(
            "DELETE FROM scmconfig WHERE scmconfig_id = ?" ) )
        {
            delete.setInt( 1, id );
            delete.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw new DataModelException( "Could not delete " + this + ": " + e.getMessage(), e );
        }
    }

    private static String text( Pattern pattern )
    {
        // An absent pattern stays null, so write stores SQL NULL and reading gives null back, not
        // an empty pattern.
        return pattern == null ? null : pattern.pattern();
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // Parameters 1 to 9 are the same in both forms; the tenth is the system token on insert
        // and the id on update, so the stored system never changes after insert.
        final String sql = id == null
            ? "INSERT INTO scmconfig (scmconfig_title, scmconfig_options, scmconfig_patterna, scmconfig_patternb, scmconfig_patternc, "
              + "scmconfig_patternd, scmconfig_patterne, scmconfig_allowattach, scmconfig_enforceaccess, scmconfig_scmsystem) "
              + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            : "UPDATE scmconfig SET scmconfig_title = ?, scmconfig_options = ?, scmconfig_patterna = ?, scmconfig_patternb = ?, "
              + "scmconfig_patternc = ?, scmconfig_patternd = ?, scmconfig_patterne = ?, scmconfig_allowattach = ?, "
              + "scmconfig_enforceaccess = ? WHERE scmconfig_id = ?";
        // Generated keys are requested only for the insert, the one case that reads them.
        try ( PreparedStatement statement = id == null ? connection.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) : connection.prepareStatement( sql ) )
        {
            statement.setString( 1, title );
            // configuration must be set before writing; its stored text is what
            // ScmOptions.fromStoredText reads back.
            statement.setString( 2, configuration.toStoredText() );
            statement.setString( 3, text( scmMatchingPatterns.getPatternA() ) );
            statement.setString( 4, text( scmMatchingPatterns.getPatternB() ) );
            statement.setString( 5, text( scmMatchingPatterns.getPatternC() ) );
            statement.setString( 6, text( scmMatchingPatterns.getPatternD() ) );
            statement.setString( 7, text( scmMatchingPatterns.getPatternE() ) );
            statement.setString( 8, ( allowAttachFromServer ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
            statement.setString( 9, ( enforceAccessPermission ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
            if ( id == null )
                statement.setString( 10, scmSystem.getToken() );
            else
                statement.setInt( 10, id );
            statement.executeUpdate();
            if ( id == null )
            {
                try ( ResultSet keys = statement.getGeneratedKeys() )
                {
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
        }
    }

    @Override
    public String toString()
    {
        return "version control configuration " + ( id != null ? id : "(new)" ) + " (" + title + ")";
    }
}
