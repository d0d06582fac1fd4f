package com.welvitro.ccollab.datamodel;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.welvitro.utils.Hashing;

/**
 * A user account: login, name, e-mail, password and rights.
 */
public class User extends EngineObjectBase
{
    private static final Log LOG = LogFactory.getLog( User.class );

    private final UserData data;

    User( Engine engine, UserData data )
    {
        super( engine );
        this.data = data;
    }

    @Override
    public Integer getId()
    {
        return data.id;
    }

    public String getLogin()
    {
        return data.login;
    }

    public void setLogin( String login )
    {
        data.login = login;
    }

    /** The full name, null when none is given. */
    public String getRealName()
    {
        return data.name;
    }

    public void setRealName( String name )
    {
        data.name = name;
    }

    /** The full name, or the login when the user has none. */
    public String getDisplayName()
    {
        return data.name == null || data.name.trim().isEmpty() ? data.login : data.name;
    }

    public String getEmail()
    {
        return data.email;
    }

    public void setEmail( String email )
    {
        data.email = email;
    }

    public String getGuid()
    {
        return data.guid;
    }

    public void setGuid( String guid )
    {
        data.guid = guid;
    }

    public boolean isActive()
    {
        return data.active;
    }

    public void setActive( boolean active )
    {
        data.active = active;
    }

    public boolean isAdministrator()
    {
        return data.administrator;
    }

    public void setIsAdministrator( boolean administrator )
    {
        data.administrator = administrator;
    }

    /** The MD5 digest (hex) of the password, "" when the user has no password. */
    public String getPasswordHash()
    {
        return data.passwordHash == null ? "" : data.passwordHash;
    }

    /** Keeps the password's digest; null or "" removes the password. */
    public void setPasswordPlainText( String password )
    {
        data.passwordHash = password == null || password.isEmpty() ? null : Hashing.getMD5( password.getBytes( StandardCharsets.UTF_8 ) );
    }

    public Date getLastLogin()
    {
        return data.lastLogin;
    }

    public void setLastLogin( Date lastLogin )
    {
        data.lastLogin = lastLogin;
    }

    public Date getLastLogout()
    {
        return data.lastLogout;
    }

    /** Records that the user is logged out now, for the reason given (logged). */
    public void setLastLogout( String reason )
    {
        data.lastLogout = new Date();
        LOG.info( "User " + data.login + " logged out: " + reason );
    }

    /** When the user last did something, null if never. */
    public Date getLastActivity()
    {
        return data.lastActivity;
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        if ( data.id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO user (user_login, user_name, user_email, user_guid, user_passwordhash, user_active, user_admin, "
                + "user_creationdate, user_lastlogin, user_lastlogout, user_lastactivity) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
            {
                data.bind( insert );
                insert.executeUpdate();
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    keys.next();
                    data.id = keys.getInt( 1 );
                }
            }
        }
        else
        {
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE user SET user_login = ?, user_name = ?, user_email = ?, user_guid = ?, user_passwordhash = ?, user_active = ?, "
                + "user_admin = ?, user_creationdate = ?, user_lastlogin = ?, user_lastlogout = ?, user_lastactivity = ? WHERE user_id = ?" ) )
            {
                update.setInt( data.bind( update ), data.id );
                update.executeUpdate();
            }
        }
    }

    @Override
    public String toString()
    {
        return data.login;
    }
}
