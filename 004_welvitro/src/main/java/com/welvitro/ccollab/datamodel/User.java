package com.welvitro.ccollab.datamodel;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.utils.Hashing;

/**
 * A user account: login, name, e-mail, password and rights.
 */
public class User extends EngineObjectBase
{
    private static final Log LOG = LogFactory.getLog( User.class );

    /** Which e-mail notifications the user wants. */
    public enum NotificationLevel
    {
        NOTIFICATION_NONE( 0, "None" ),
        NOTIFICATION_MINIMAL( 1, "Minimal" ),
        NOTIFICATION_ALL( 2, "All" );

        private final int value;
        private final String level;

        NotificationLevel( int value, String level )
        {
            this.value = value;
            this.level = level;
        }

        /** How the level is stored and submitted. */
        public int getValue()
        {
            return value;
        }

        /** The level's name as pages and the JSON API show it. */
        public String getLevel()
        {
            return level;
        }

        /** The level stored as the value, null if none is. */
        public static NotificationLevel fromValue( int value )
        {
            for ( NotificationLevel level : values() )
                if ( level.value == value )
                    return level;
            return null;
        }

        /** The level of the name (any case), null if none has it. */
        public static NotificationLevel fromLevel( String name )
        {
            for ( NotificationLevel level : values() )
                if ( level.level.equalsIgnoreCase( name ) )
                    return level;
            return null;
        }
    }

    /** What a participant who clicks "Wait" or "Send To" waits for by default; one per activity type. */
    public enum NotificationWaitSendToLevel
    {
        NOTIFICATION_WAIT_SENDTO_ANY( 0, ActivityType.Any ),
        NOTIFICATION_WAIT_SENDTO_AUTHOR( 1, ActivityType.Author ),
        NOTIFICATION_WAIT_SENDTO_FILE( 2, ActivityType.File ),
        NOTIFICATION_WAIT_SENDTO_POKE( 3, ActivityType.Poke );

        private final int value;
        private final ActivityType activityType;

        NotificationWaitSendToLevel( int value, ActivityType activityType )
        {
            this.value = value;
            this.activityType = activityType;
        }

        public int getValue()
        {
            return value;
        }

        public ActivityType getActivityType()
        {
            return activityType;
        }

        /** The activity type's name, e.g. "Author". */
        public String getActivityTypeString()
        {
            return activityType.name();
        }

        public static NotificationWaitSendToLevel fromValue( int value )
        {
            for ( NotificationWaitSendToLevel level : values() )
                if ( level.value == value )
                    return level;
            return null;
        }

        /** The level of the activity type's name (any case), null if none has it. */
        public static NotificationWaitSendToLevel fromLevel( String name )
        {
            for ( NotificationWaitSendToLevel level : values() )
                if ( level.activityType.name().equalsIgnoreCase( name ) )
                    return level;
            return null;
        }
    }

    /** Whether the author of a review gets copies of its notifications. */
    public enum CopyType
    {
        REJECTED( 0 ),
        DESIRED( 1 );

        private final int value;

        CopyType( int value )
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /** The type stored as the value, null if none is. */
        public static CopyType getEnumeration( int value )
        {
            for ( CopyType type : values() )
                if ( type.value == value )
                    return type;
            return null;
        }
    }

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
        ActiveUserCounterSingleton.getInstance().release( this );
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
                "INSERT INTO user (" + UserData.COLUMNS.substring( "user_id, ".length() ) + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS ) )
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
                "UPDATE user SET " + UserData.COLUMNS.substring( "user_id, ".length() ).replace( ",", " = ?," ) + " = ? WHERE user_id = ?" ) )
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

    /** Same as isActive: an inactive user can't log in and gets no e-mail. */
    public boolean isEnabled()
    {
        return isActive();
    }

    /** Same as isAdministrator: administrators administer the whole server. */
    public boolean isSystemAdministrator()
    {
        return isAdministrator();
    }

    public String getFirstName()
    {
        return data.firstName;
    }

    public void setFirstName( String firstName )
    {
        data.firstName = firstName;
    }

    public String getLastName()
    {
        return data.lastName;
    }

    public void setLastName( String lastName )
    {
        data.lastName = lastName;
    }

    public String getPhone()
    {
        return data.phone;
    }

    public void setPhone( String phone )
    {
        data.phone = phone;
    }

    public String getDepartment()
    {
        return data.department;
    }

    public void setDepartment( String department )
    {
        data.department = department;
    }

    /** The user's time zone; the server's until the user chooses one. */
    public TimeZone getTimeZone()
    {
        return data.timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone( data.timeZone );
    }

    public void setTimeZone( TimeZone timeZone )
    {
        data.timeZone = timeZone == null ? null : timeZone.getID();
    }

    public NotificationLevel getNotificationPreference()
    {
        final NotificationLevel level = NotificationLevel.fromValue( data.notificationLevel );
        return level == null ? NotificationLevel.NOTIFICATION_MINIMAL : level;
    }

    /** Null keeps the stored level. */
    public void setNotificationPreference( NotificationLevel level )
    {
        if ( level != null )
            data.notificationLevel = level.getValue();
    }

    public NotificationWaitSendToLevel getNotificationPreferenceWait()
    {
        final NotificationWaitSendToLevel level = NotificationWaitSendToLevel.fromValue( data.notificationWait );
        return level == null ? NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_ANY : level;
    }

    /** Null keeps the stored level. */
    public void setNotificationPreferenceWait( NotificationWaitSendToLevel level )
    {
        if ( level != null )
            data.notificationWait = level.getValue();
    }

    public NotificationWaitSendToLevel getNotificationPreferenceSendTo()
    {
        final NotificationWaitSendToLevel level = NotificationWaitSendToLevel.fromValue( data.notificationSendTo );
        return level == null ? NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_ANY : level;
    }

    /** Null keeps the stored level. */
    public void setNotificationPreferenceSendTo( NotificationWaitSendToLevel level )
    {
        if ( level != null )
            data.notificationSendTo = level.getValue();
    }

    /** Whether the user wants copies of the notifications of the reviews the user created; null when never chosen. */
    public CopyType getCopyPreference()
    {
        return data.copyPreference == null ? null : CopyType.getEnumeration( data.copyPreference );
    }

    public void setCopyPreference( CopyType copyType )
    {
        data.copyPreference = copyType == null ? null : copyType.getValue();
    }

    /** Whether the user logged in and hasn't logged out (or been logged out) since. */
    public boolean isLoggedIn()
    {
        return data.lastLogin != null && ( data.lastLogout == null || data.lastLogout.before( data.lastLogin ) );
    }

    /** Whether the user has ever logged in. */
    public boolean hasLoggedInBefore()
    {
        return data.lastLogin != null;
    }

    /**
     * Records a log-in now through the source (e.g. "Web UI from 10.0.0.1") and gives the user a
     * seat of the licence; see setLastLogin(String, boolean).
     *
     * @throws DataModelException when the licence gives the user no seat
     */
    public void setLastLogin( String source )
    {
        setLastLogin( source, true );
    }

    /**
     * Records a log-in now through the source and gives the user a seat of the licence. When the
     * licence gives none, the log-in is recorded all the same unless failWithoutSeat, and the user
     * isn't counted as logged in to this server; administrators always get in (to install a
     * licence).
     *
     * @throws DataModelException with the reason when failWithoutSeat and the licence gives a
     *             user who is no administrator no seat
     */
    public void setLastLogin( String source, boolean failWithoutSeat )
    {
        final String refusal = LicenseManager.checkLicenseForUserLogin( this, source );
        if ( refusal != null )
        {
            LOG.warn( "User " + data.login + " logging in through " + source + " has no seat: " + refusal );
            if ( failWithoutSeat && !isSystemAdministrator() )
                throw new DataModelException( refusal, null );
        }
        final Date now = new Date();
        data.lastLogin = now;
        data.lastActivity = now;
    }

    /**
     * Records that the user is active now through the source, taking or keeping a seat of the
     * licence; userAction says the user did something (else a page refreshed itself) and then the
     * user is saved at once, else following the engine's save mode.
     */
    public void updateLastActivity( boolean userAction, String source )
    {
        data.lastActivity = new Date();
        LicenseManager.checkLicenseForUserLogin( this, source );
        save( userAction );
    }

    /** Milliseconds since the user's last activity (or log-in), -1 if the user never did anything. */
    public long getIdleTime()
    {
        final Date last = data.lastActivity != null ? data.lastActivity : data.lastLogin;
        return last == null ? -1 : System.currentTimeMillis() - last.getTime();
    }

    /** Whether the user holds one of the floating seats of the licence in force (logged in to this server now). */
    public boolean isFloatingSeat()
    {
        for ( Integer id : LicenseCode.getFloatingSeatsInUse( getEngine() ) )
            if ( id.equals( getId() ) )
                return true;
        return false;
    }

    /** Whether the user holds one of the fixed seats of the licence in force. */
    public boolean isFixedSeat()
    {
        final LicenseCode code = LicenseManager.getStoredLicenseCode( getEngine() );
        if ( code == null || code.getNumFloatingUsers() > 0 )
            return false;
        for ( Integer id : LicenseCode.getFixedSeatsInUse( getEngine() ) )
            if ( id.equals( getId() ) )
                return true;
        return false;
    }
}
