package com.welvitro.ccollab.datamodel;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;

/**
 * One row of table user.
 */
public class UserData
{
    static final String TABLE = "user";
    static final String COLUMNS = "user_id, user_login, user_name, user_email, user_guid, user_passwordhash, user_active, user_admin, "
                                  + "user_creationdate, user_lastlogin, user_lastlogout, user_lastactivity, user_firstname, user_lastname, user_phone, "
                                  + "user_department, user_timezone, user_notificationlevel, user_notificationwait, user_notificationsendto, "
                                  + "user_copypreference";

    Integer id;
    String login;
    String name;
    String email;
    String guid;
    String passwordHash;
    boolean active = true;
    boolean administrator;
    Date creationDate;
    Date lastLogin;
    Date lastLogout;
    Date lastActivity;
    String firstName;
    String lastName;
    String phone;
    String department;
    String timeZone;
    int notificationLevel = User.NotificationLevel.NOTIFICATION_MINIMAL.getValue();
    int notificationWait = User.NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_ANY.getValue();
    int notificationSendTo = User.NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_ANY.getValue();
    Integer copyPreference;

    /** Reads the row at the result set's cursor (columns as COLUMNS lists them). */
    static UserData read( ResultSet rs ) throws SQLException
    {
        final UserData data = new UserData();
        data.id = rs.getInt( "user_id" );
        data.login = rs.getString( "user_login" );
        data.name = rs.getString( "user_name" );
        data.email = rs.getString( "user_email" );
        data.guid = rs.getString( "user_guid" );
        data.passwordHash = rs.getString( "user_passwordhash" );
        data.active = Engine.CHAR_Y == rs.getString( "user_active" ).charAt( 0 );
        data.administrator = Engine.CHAR_Y == rs.getString( "user_admin" ).charAt( 0 );
        data.creationDate = toDate( rs.getTimestamp( "user_creationdate", DatabaseEngineImplementation.utcCalendar() ) );
        data.lastLogin = toDate( rs.getTimestamp( "user_lastlogin", DatabaseEngineImplementation.utcCalendar() ) );
        data.lastLogout = toDate( rs.getTimestamp( "user_lastlogout", DatabaseEngineImplementation.utcCalendar() ) );
        data.lastActivity = toDate( rs.getTimestamp( "user_lastactivity", DatabaseEngineImplementation.utcCalendar() ) );
        data.firstName = rs.getString( "user_firstname" );
        data.lastName = rs.getString( "user_lastname" );
        data.phone = rs.getString( "user_phone" );
        data.department = rs.getString( "user_department" );
        data.timeZone = rs.getString( "user_timezone" );
        data.notificationLevel = rs.getInt( "user_notificationlevel" );
        data.notificationWait = rs.getInt( "user_notificationwait" );
        data.notificationSendTo = rs.getInt( "user_notificationsendto" );
        data.copyPreference = (Integer) rs.getObject( "user_copypreference" );
        return data;
    }

    /** Binds every column but the id, from parameter 1 on; returns the next parameter index. */
    int bind( PreparedStatement statement ) throws SQLException
    {
        int i = 1;
        statement.setString( i++, login );
        statement.setString( i++, name );
        statement.setString( i++, email );
        statement.setString( i++, guid );
        statement.setString( i++, passwordHash );
        statement.setString( i++, String.valueOf( active ? Engine.CHAR_Y : Engine.CHAR_N ) );
        statement.setString( i++, String.valueOf( administrator ? Engine.CHAR_Y : Engine.CHAR_N ) );
        setTimestamp( statement, i++, creationDate );
        setTimestamp( statement, i++, lastLogin );
        setTimestamp( statement, i++, lastLogout );
        setTimestamp( statement, i++, lastActivity );
        statement.setString( i++, firstName );
        statement.setString( i++, lastName );
        statement.setString( i++, phone );
        statement.setString( i++, department );
        statement.setString( i++, timeZone );
        statement.setInt( i++, notificationLevel );
        statement.setInt( i++, notificationWait );
        statement.setInt( i++, notificationSendTo );
        if ( copyPreference == null )
            statement.setNull( i++, Types.INTEGER );
        else
            statement.setInt( i++, copyPreference );
        return i;
    }

    /** Binds the date as a UTC time stamp, or NULL. */
    static void setTimestamp( PreparedStatement statement, int index, Date date ) throws SQLException
    {
        if ( date == null )
            statement.setNull( index, Types.TIMESTAMP );
        else
            statement.setTimestamp( index, toTimestamp( date ), DatabaseEngineImplementation.utcCalendar() );
    }

    static Date toDate( Timestamp timestamp )
    {
        return timestamp == null ? null : new Date( timestamp.getTime() );
    }

    static Timestamp toTimestamp( Date date )
    {
        return date == null ? null : new Timestamp( date.getTime() );
    }
}
