/*
 * Loads and saves the single stored row of starting settings for a version-control system, looked
 * up by the system's token. loadInstance always returns an object. When the table has no row for
 * the token, that object has no id, empty options and access enforcement off. Its first write then
 * inserts the row and records the generated id, so later writes update the row instead. The
 * options travel as text through ScmOptions.fromStoredText and toStoredText, and the enforcement
 * flag travels as the engine's CHAR_Y or CHAR_N.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.welvitro.beans.ScmOptions;
import com.welvitro.scm.IScmSystem;

/**
 * The settings a version-control system's new configurations start from (table
 * scmconfigtemplate, one row per system); they leave out what names one server.
 */
public class ScmConfigTemplate extends EngineObjectBase implements IScmConfigInfo
{
    /**
     * Null until the row exists; write uses it to choose between INSERT and UPDATE.
     */
    private Integer id;
    /**
     * Final, so a template never moves to another system, and write's UPDATE leaves the token
     * column as it was inserted.
     */
    private final IScmSystem scmSystem;
    private ScmOptions configuration;
    private boolean enforceAccessPermission;

    private ScmConfigTemplate( Engine engine, IScmSystem scmSystem )
    {
        super( engine );
        this.scmSystem = scmSystem;
        // Starts with empty options so that a template without a stored row still hands out a
        // non-null configuration.
        this.configuration = new ScmOptions();
    }

    /** The system's template: the stored one, else a new one with empty options (not yet saved). */
    public static ScmConfigTemplate loadInstance( IScmSystem scmSystem, Engine engine )
    {
        final ScmConfigTemplate template = new ScmConfigTemplate( engine, scmSystem );
        try ( PreparedStatement query = engine.getImplData().getConnection().prepareStatement(
            "SELECT scmconfigtemplate_id, scmconfigtemplate_options, scmconfigtemplate_enforceaccess FROM scmconfigtemplate "
            + "WHERE scmconfigtemplate_scmsystem = ?" ) )
        {
            // The token is the lookup key; the system's name only appears in the error message and
            // in toString.
            query.setString( 1, scmSystem.getToken() );
            try ( ResultSet rs = query.executeQuery() )
            {
                // Only the first matching row is read; with none, the constructor's defaults stay
                // and id remains null.
                if ( rs.next() )
                {
                    template.id = rs.getInt( 1 );
                    template.configuration = ScmOptions.fromStoredText( rs.getString( 2 ) );
                    // Only a stored value equal to CHAR_Y turns enforcement on; null or any other
                    // text reads as off.
                    template.enforceAccessPermission = Engine.CHAR_Y.toString().equals( rs.getString( 3 ) );
                }
            }
        }
        catch ( SQLException e )
        {
            // The checked SQLException is wrapped in DataModelException, which this method throws
            // without declaring it.
            throw new DataModelException( "Could not read the " + scmSystem.getName() + " template: " + e.getMessage(), e );
        }
        return template;
    }

    @Override
    public Integer getId()
    {
        return id;
    }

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
        return true;
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // Computed once for both branches, so insert and update store the same encoding that
        // loadInstance compares against.
        final String flag = ( enforceAccessPermission ? Engine.CHAR_Y : Engine.CHAR_N ).toString();
        if ( id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO scmconfigtemplate (scmconfigtemplate_scmsystem, scmconfigtemplate_options, scmconfigtemplate_enforceaccess) VALUES (?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS ) )
            {
                insert.setString( 1, scmSystem.getToken() );
                insert.setString( 2, configuration.toStoredText() );
                insert.setString( 3, flag );
                insert.executeUpdate();
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    // The generated key becomes the id, so the same object takes the UPDATE branch
                    // from then on and writing twice never inserts twice.
                    keys.next();
                    id = keys.getInt( 1 );
                }
            }
        }
        else
        {
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE scmconfigtemplate SET scmconfigtemplate_options = ?, scmconfigtemplate_enforceaccess = ? WHERE scmconfigtemplate_id = ?" ) )
            {
                update.setString( 1, configuration.toStoredText() );
                update.setString( 2, flag );
                update.setInt( 3, id );
                update.executeUpdate();
            }
        }
    }

    @Override
    public String toString()
    {
        return scmSystem.getName() + " template";
    }
}
