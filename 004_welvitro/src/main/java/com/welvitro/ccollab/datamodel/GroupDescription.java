package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A group of users (table groupdescription): its title, where it came from (a directory or single
 * sign-on sync names its distinguished name) and whether it is active.
 */
public class GroupDescription extends EngineObjectBase
{
    /** How a group came to be. */
    public enum GroupType
    {
        /** The built-in group of every user. */
        ALL_USERS,
        /** Made by a synchronization. */
        SYNC,
        /** Made by an administrator or a synchronization that names its directory entry. */
        ADMIN
    }

    /** The system the group is kept in step with. */
    public enum GroupSource
    {
        NONE,
        LDAP,
        SAML,
        REMOTE_SYSTEM
    }

    static final String COLUMNS = "g.groupdescription_id, g.groupdescription_guid, g.groupdescription_title, g.groupdescription_type, "
                                  + "g.groupdescription_source, g.groupdescription_ldapdn, g.groupdescription_active";

    private Integer id;
    private final String guid;
    private String title;
    private final GroupType type;
    private GroupSource source;
    private String ldapDN;
    private boolean active;

    GroupDescription( Engine engine, String guid, GroupType type )
    {
        super( engine );
        this.guid = guid;
        this.title = "";
        this.type = type;
        this.source = GroupSource.NONE;
        this.active = true;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    GroupDescription( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.guid = rs.getString( 2 ).trim();
        this.title = rs.getString( 3 );
        this.type = GroupType.valueOf( rs.getString( 4 ) );
        this.source = GroupSource.valueOf( rs.getString( 5 ) );
        this.ldapDN = rs.getString( 6 );
        this.active = Engine.CHAR_Y.toString().equals( rs.getString( 7 ) );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public String getGuid()
    {
        return guid;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public GroupType getType()
    {
        return type;
    }

    public GroupSource getSource()
    {
        return source;
    }

    public void setSource( GroupSource source )
    {
        this.source = source;
    }

    /** The distinguished name of the directory entry the group is synchronized with, null if none. */
    public String getLdapDN()
    {
        return ldapDN;
    }

    public void setLdapDN( String ldapDN )
    {
        this.ldapDN = ldapDN;
    }

    public boolean isActive()
    {
        return active;
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        if ( id == null )
        {
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO groupdescription (groupdescription_guid, groupdescription_title, groupdescription_type, groupdescription_source, "
                + "groupdescription_ldapdn, groupdescription_active) VALUES (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
            {
                insert.setString( 1, guid );
                insert.setString( 2, title );
                insert.setString( 3, type.name() );
                insert.setString( 4, source.name() );
                insert.setString( 5, ldapDN );
                insert.setString( 6, ( active ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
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
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE groupdescription SET groupdescription_title = ?, groupdescription_source = ?, groupdescription_ldapdn = ?, "
                + "groupdescription_active = ? WHERE groupdescription_id = ?" ) )
            {
                update.setString( 1, title );
                update.setString( 2, source.name() );
                update.setString( 3, ldapDN );
                update.setString( 4, ( active ? Engine.CHAR_Y : Engine.CHAR_N ).toString() );
                update.setInt( 5, id );
                update.executeUpdate();
            }
        }
    }

    @Override
    public String toString()
    {
        return "group " + ( id != null ? id : guid ) + " (" + title + ")";
    }}
