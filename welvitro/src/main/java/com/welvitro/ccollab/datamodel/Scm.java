/*
 * Stores a version-control server as client tools reported it: a system token and five connection
 * values, plus an optional link to an ScmConfig. A new Scm rebuilds the parameters it is given,
 * and a read one rebuilds them from columns 3 to 7. write inserts everything on the first save.
 * After that it updates only the configuration link, because provider and connection values are
 * final. ScmConfig.recalculateScmConfigMappings sets that link and saves it.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;

/**
 * A version-control server as client tools identify it (table scm): the system's token (provider)
 * and the connection values A to E, mapped to the administrator's configuration it matches, if any.
 */
public class Scm extends EngineObjectBase
{
    static final String COLUMNS = "s.scm_id, s.scm_provider, s.scm_configa, s.scm_configb, s.scm_configc, s.scm_configd, s.scm_confige, "
                                  + "s.scm_scmconfigid";

    private Integer id;
    private final String provider;
    private final IScmConnectionParameters connectionParams;
    private Integer scmConfigId;

    Scm( Engine engine, IScmSystem scmSystem, IScmConnectionParameters connectionParams )
    {
        super( engine );
        this.provider = scmSystem.getToken();
        // Rebuilt from the caller's value list with the same fromList that the reading constructor
        // uses, so both paths hold parameters built the same way.
        this.connectionParams = ScmConnectionParameters.fromList( connectionParams.asList() );
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    Scm( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.provider = rs.getString( 2 );
        // The five columns configa to confige are added in order A to E.
        final List<String> values = new ArrayList<String>( 5 );
        for ( int i = 3; i <= 7; i++ )
            values.add( rs.getString( i ) );
        this.connectionParams = ScmConnectionParameters.fromList( values );
        // getInt returns 0 for SQL NULL, so wasNull is what keeps an unmapped server at null
        // instead of config id 0.
        final int config = rs.getInt( 8 );
        this.scmConfigId = rs.wasNull() ? null : Integer.valueOf( config );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    /** The token of the version-control system. */
    public String getProvider()
    {
        return provider;
    }

    /** The system of the token; null when this server has no back end for it. */
    public IScmSystem getScmSystem()
    {
        return ScmUtils.getScmSystemFromToken( provider );
    }

    public IScmConnectionParameters getConnectionParams()
    {
        return connectionParams;
    }

    /** The system's name and the connection values there are, e.g. "Git: https://example.com/repo.git". */
    public String getTitle()
    {
        final IScmSystem system = getScmSystem();
        final List<String> values = new ArrayList<String>();
        for ( String value : connectionParams.asList() )
            if ( value != null )
                values.add( value );
        // Null values are dropped before joining. With no values the title is the name alone, and
        // with an unknown token the raw provider replaces the name.
        return ( system == null ? provider : system.getName() ) + ( values.isEmpty() ? "" : ": " + String.join( ", ", values ) );
    }

    /** The configuration this server is mapped to, null if none. */
    public ScmConfig getScmConfig()
    {
        // Loaded through the engine by id on each call; only the id is kept here.
        return scmConfigId == null ? null : getEngine().loadEngineObjectById( ScmConfig.class, scmConfigId );
    }

    /** Maps this server to the configuration (null: to none); save to keep it. */
    public void setScmConfig( ScmConfig scmConfig )
    {
        // Only the id is taken, so a configuration that is still unsaved has a null id and maps to
        // none.
        this.scmConfigId = scmConfig == null ? null : scmConfig.getId();
    }

    /** Whether this server is mapped to the configuration. */
    public boolean isAssociatedWith( ScmConfig scmConfig )
    {
        // Compares the Integer ids with equals; false when either side is null.
        return scmConfig != null && scmConfigId != null && scmConfigId.equals( scmConfig.getId() );
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        if ( id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO scm (scm_provider, scm_configa, scm_configb, scm_configc, scm_configd, scm_confige, scm_scmconfigid) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
            {
                insert.setString( 1, provider );
                // Requires asList to hold at least five entries; value i is bound at parameter i +
                // 2, that is 2 to 6.
                for ( int i = 0; i < 5; i++ )
                    insert.setString( i + 2, connectionParams.asList().get( i ) );
                setConfigId( insert, 7 );
                insert.executeUpdate();
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
        }
        else
        {
            // Only the mapping can change after the insert, so the update touches scm_scmconfigid
            // alone.
            try ( PreparedStatement update = connection.prepareStatement( "UPDATE scm SET scm_scmconfigid = ? WHERE scm_id = ?" ) )
            {
                setConfigId( update, 1 );
                update.setInt( 2, id );
                update.executeUpdate();
            }
        }
    }

    private void setConfigId( PreparedStatement statement, int index ) throws SQLException
    {
        // An unmapped server is bound as SQL NULL with an integer type rather than 0, which the
        // reading constructor turns back into null.
        if ( scmConfigId == null )
            statement.setNull( index, Types.INTEGER );
        else
            statement.setInt( index, scmConfigId );
    }

    @Override
    public String toString()
    {
        return "version control server " + ( id != null ? id : "(new)" ) + " (" + getTitle() + ")";
    }
}
