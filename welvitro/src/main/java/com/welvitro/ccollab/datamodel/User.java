/*
 * Wraps one stored user row (a UserData) for the engine: setters change fields of that one shared
 * object in memory, and getters turn stored ints and enum names back into enums, falling back to a
 * default when the stored value is null or unknown. Nothing reaches the database until write runs,
 * which inserts the row (and takes the generated id) the first time and updates it by id after
 * that. The log-in, activity and log-out methods also go through the licence manager and the
 * active-user counter, and they set the times that isLoggedIn and getIdleTime read. The remaining
 * methods ask the Engine for the groups, reviews, subscriptions, themes and templates linked to
 * this user.
 */
package com.welvitro.ccollab.datamodel;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemesManager;
import com.welvitro.utils.Hashing;
import java.util.List;
import com.welvitro.ccollab.datamodel.client.VersionOrder;
import com.welvitro.ccollab.html.diffviewer.DiffViewerCaptionItem;

/**
 * A user account: login, name, e-mail, password and rights.
 */
public class User extends EngineObjectBase implements IDropDownItem
{
    /**
     * Used for the warning when a log-in gets no licence seat and for the info line on each
     * log-out.
     */
    private static final Log LOG = LogFactory.getLog( User.class );

    /** Which e-mail notifications the user wants. */
    public enum NotificationLevel
    {
        /**
         * The ints are what data.notificationLevel holds, so changing one would make stored rows
         * read as another level or as the fallback.
         */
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
            // A linear scan over the three constants; an unknown stored int gives null, which
            // getNotificationPreference turns into NOTIFICATION_MINIMAL.
            for ( NotificationLevel level : values() )
                if ( level.value == value )
                    return level;
            return null;
        }

        /** The level of the name (any case), null if none has it. */
        public static NotificationLevel fromLevel( String name )
        {
            // equalsIgnoreCase is false for a null argument, so a null name falls through and
            // returns null instead of throwing.
            for ( NotificationLevel level : values() )
                if ( level.level.equalsIgnoreCase( name ) )
                    return level;
            return null;
        }
    }

    /** What a participant who clicks "Wait" or "Send To" waits for by default; one per activity type. */
    public enum NotificationWaitSendToLevel
    {
        /**
         * The ints are what data.notificationWait and data.notificationSendTo hold; both getters
         * fall back to NOTIFICATION_WAIT_SENDTO_ANY for any other value.
         */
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
            // Matching is by the activity type's constant name, so "poke" or "POKE" both find
            // NOTIFICATION_WAIT_SENDTO_POKE.
            for ( NotificationWaitSendToLevel level : values() )
                if ( level.activityType.name().equalsIgnoreCase( name ) )
                    return level;
            return null;
        }
    }

    /** Whether the author of a review gets copies of its notifications. */
    public enum CopyType
    {
        /**
         * The ints are stored in data.copyPreference, where null means the user never chose.
         */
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

    /**
     * Package-visible defaults: used when the user's pattern is unset (null) and as the fallback
     * pair when the combined pattern is rejected.
     */
    static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    static final String DEFAULT_TIME_FORMAT = "HH:mm";

    /**
     * The one backing row: every setter writes here, write persists it, and refreshActivity
     * replaces only its three time fields.
     */
    private final UserData data;

    /**
     * Package-private, so only code in this package (the engine) wraps a UserData in a User.
     */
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

    /**
     * Gives the user the login, unless it is blank or another user has it.
     *
     * @return whether the login was taken
     */
    public boolean setLogin( String login )
    {
        // Whitespace-only logins are refused as well as empty ones, e.g. "   " returns false and
        // leaves the login unchanged.
        if ( login == null || login.trim().isEmpty() )
            return false;
        // The user who already holds the login may be this same user, so setting the current login
        // again succeeds; the change is only in memory until write.
        final User holder = getEngine().userByLogin( login );
        if ( holder != null && !holder.equals( this ) )
            return false;
        data.login = login;
        return true;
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

    /** The user's id, as lists of users submit it. */
    @Override
    public String getValue()
    {
        // For a user not yet written the id is null, and String.valueOf on a null Integer gives
        // the text "null".
        return String.valueOf( data.id );
    }

    @Override
    public String getHelpText()
    {
        return null;
    }

    /** The full name, or the login when the user has none. */
    @Override
    public String getDisplayName()
    {
        // A name of only spaces counts as none, e.g. name " " with login "jdoe" displays "jdoe".
        return data.name == null || data.name.trim().isEmpty() ? data.login : data.name;
    }

    /** The email address, empty when the user has none (the pages test its length). */
    public String getEmail()
    {
        return data.email == null ? "" : data.email;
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

    /** Whether the user administers at least one group. */
    public static boolean isGroupAdmin( User user )
    {
        // Static, and only forwards to the engine, which answers from its group data.
        return user.getEngine().isGroupAdmin( user );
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
        // The password is turned into UTF-8 bytes first, so the digest of a non-ASCII password
        // doesn't depend on the platform's default charset.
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
        // Setting the log-out time after the log-in time is what makes isLoggedIn turn false; the
        // seat is released at once, but the time is only saved with the next write.
        data.lastLogout = new Date();
        ActiveUserCounterSingleton.getInstance().release( this );
        LOG.info( "User " + data.login + " logged out: " + reason );
    }

    /** When the user last did something; the epoch (1970) if never, which the users page shows as never logged in. */
    public Date getLastActivity()
    {
        // A new Date is built on each call, so callers may change what they get without touching
        // the user.
        return data.lastActivity == null ? new Date( 0 ) : data.lastActivity;
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // A null id means the row was never inserted; after the insert below it holds the
        // generated key, so later writes take the update branch.
        if ( data.id == null )
        {
            // The column list without its leading "user_id, " lets the database assign the id;
            // bind fills the placeholders in the order of those columns, e.g. "user_id, login,
            // name" becomes "login, name".
            try ( PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO user (" + UserData.COLUMNS.substring( "user_id, ".length() ) + ") VALUES (" + UserData.VALUE_PARAMETERS + ")",
                Statement.RETURN_GENERATED_KEYS ) )
            {
                data.bind( insert );
                insert.executeUpdate();
                try ( ResultSet keys = insert.getGeneratedKeys() )
                {
                    // Only the first generated key is read; it becomes data.id so that getId and
                    // getValue report it from now on.
                    keys.next();
                    data.id = keys.getInt( 1 );
                }
            }
        }
        else
        {
            // Each comma becomes " = ?," and the last column gets " = ?", e.g. "user_id, login,
            // name" gives "UPDATE user SET login = ?, name = ? WHERE user_id = ?".
            try ( PreparedStatement update = connection.prepareStatement(
                "UPDATE user SET " + UserData.COLUMNS.substring( "user_id, ".length() ).replace( ",", " = ?," ) + " = ? WHERE user_id = ?" ) )
            {
                // bind returns the index after the last placeholder it filled, which is the WHERE
                // parameter, so the id is set there.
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
        // The zone is stored as its ID string; TimeZone.getTimeZone gives GMT for an ID it doesn't
        // know.
        return data.timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone( data.timeZone );
    }

    public void setTimeZone( TimeZone timeZone )
    {
        // Null clears the choice, so getTimeZone goes back to the server's default zone.
        data.timeZone = timeZone == null ? null : timeZone.getID();
    }

    public NotificationLevel getNotificationPreference()
    {
        final NotificationLevel level = NotificationLevel.fromValue( data.notificationLevel );
        // Both a never-stored and an unknown value read as NOTIFICATION_MINIMAL.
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
        // An unknown stored int also gives null, the same as never chosen.
        return data.copyPreference == null ? null : CopyType.getEnumeration( data.copyPreference );
    }

    public void setCopyPreference( CopyType copyType )
    {
        data.copyPreference = copyType == null ? null : copyType.getValue();
    }

    /** Whether the user logged in and hasn't logged out (or been logged out) since. */
    public boolean isLoggedIn()
    {
        // Log-in at 10:00 with log-out at 09:00 is logged in; log-out at 10:05 is not; equal times
        // are not logged in, because before is false for them.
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
     * licence in force has no seat left, the refusal is recorded (see
     * Engine.getLicenseCountReachedForDaysInterval); the log-in is recorded all the same unless
     * failWithoutSeat, and the user
     * isn't counted as logged in to this server; administrators always get in (to install a
     * licence).
     *
     * @throws DataModelException with the reason when failWithoutSeat and the licence gives a
     *             user who is no administrator no seat
     */
    public void setLastLogin( String source, boolean failWithoutSeat )
    {
        // The licence manager returns null when the user gets a seat, else the text of the
        // refusal.
        final String refusal = LicenseManager.checkLicenseForUserLogin( this, source );
        if ( refusal != null )
        {
            LOG.warn( "User " + data.login + " logging in through " + source + " has no seat: " + refusal );
            // A denial is recorded only when a licence code is stored, so with no licence
            // installed a refusal is only logged.
            if ( LicenseManager.getStoredLicenseCode( getEngine() ) != null )
                getEngine().licenseDenialCreate( this );
            // Administrators go on even when failWithoutSeat is true; with failWithoutSeat false
            // every refused user goes on.
            if ( failWithoutSeat && !isSystemAdministrator() )
                throw new DataModelException( refusal, null );
        }
        // Log-in and last activity take the same instant, so getIdleTime starts at zero; nothing
        // is saved here.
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
        // The licence answer is ignored: a refusal doesn't stop the activity time from being
        // recorded.
        LicenseManager.checkLicenseForUserLogin( this, source );
        // The activity time is set before the licence check and the save, so both see the new
        // time.
        save( userAction );
    }

    /** Milliseconds since the user's last activity (or log-in), -1 if the user never did anything. */
    public long getIdleTime()
    {
        // Falls back to the log-in time; e.g. a last activity 5 minutes ago gives 300000.
        final Date last = data.lastActivity != null ? data.lastActivity : data.lastLogin;
        return last == null ? -1 : System.currentTimeMillis() - last.getTime();
    }

    /** Whether the user holds one of the floating seats of the licence in force (logged in to this server now). */
    public boolean isFloatingSeat()
    {
        // A linear scan of the ids holding floating seats; an unsaved user's null id never equals
        // one.
        for ( Integer id : LicenseCode.getFloatingSeatsInUse( getEngine() ) )
            if ( id.equals( getId() ) )
                return true;
        return false;
    }

    /** Whether the user holds one of the fixed seats of the licence in force. */
    public boolean isFixedSeat()
    {
        final LicenseCode code = LicenseManager.getStoredLicenseCode( getEngine() );
        // A licence with any floating users is treated as having no fixed seats, and with no
        // stored licence there are none either.
        if ( code == null || code.getNumFloatingUsers() > 0 )
            return false;
        for ( Integer id : LicenseCode.getFixedSeatsInUse( getEngine() ) )
            if ( id.equals( getId() ) )
                return true;
        return false;
    }

    /** Whether the user, no administrator, may create groups inside the groups the user administers. */
    public boolean canCreateChildGroups()
    {
        return data.canCreateChildGroups;
    }

    public void setCreateChildGroups( Boolean allowed )
    {
        // Boolean.TRUE.equals turns a null argument into false, so null removes the right; the
        // same pattern is used by the other Boolean setters below.
        data.canCreateChildGroups = Boolean.TRUE.equals( allowed );
    }

    /** Whether the user, no administrator, may add remote systems (repository hosts, issue trackers). */
    public boolean canCreateRemoteSystems()
    {
        return data.canCreateRemoteSystems;
    }

    public void setCreateRemoteSystems( Boolean allowed )
    {
        data.canCreateRemoteSystems = Boolean.TRUE.equals( allowed );
    }

    /** Whether the user may edit the automatic links: an administrator always, another user by the right given. */
    public boolean canEditAutomaticLinks()
    {
        // The administrator check comes first, so an administrator's own stored flag is never
        // consulted.
        return isAdministrator() || data.canEditAutomaticLinks;
    }

    public void setEditAutomaticLinks( Boolean allowed )
    {
        data.canEditAutomaticLinks = Boolean.TRUE.equals( allowed );
    }

    /** Whether the user may edit checklists: an administrator always, another user by the right given. */
    public boolean canEditChecklists()
    {
        return isAdministrator() || data.canEditChecklists;
    }

    public void setEditChecklists( Boolean allowed )
    {
        data.canEditChecklists = Boolean.TRUE.equals( allowed );
    }

    /** Whether the user may edit custom fields: an administrator always, another user by the right given. */
    public boolean canEditCustomFields()
    {
        return isAdministrator() || data.canEditCustomFields;
    }

    public void setEditCustomFields( Boolean allowed )
    {
        data.canEditCustomFields = Boolean.TRUE.equals( allowed );
    }

    /** Whether the user may edit review roles: an administrator always, another user by the right given. */
    public boolean canEditRoles()
    {
        return isAdministrator() || data.canEditRoles;
    }

    public void setEditRoles( Boolean allowed )
    {
        data.canEditRoles = Boolean.TRUE.equals( allowed );
    }

    /** Whether the user may edit review templates: an administrator always, another user by the right given. */
    public boolean canEditTemplates()
    {
        return isAdministrator() || data.canEditTemplates;
    }

    public void setEditTemplates( Boolean allowed )
    {
        data.canEditTemplates = Boolean.TRUE.equals( allowed );
    }

    /** Whether diffs ignore changes of white space. */
    public boolean getIgnoreWhitespace()
    {
        return data.ignoreWhitespace;
    }

    public void setIgnoreWhitespace( boolean value )
    {
        data.ignoreWhitespace = value;
    }

    /** Whether diffs ignore changes of case. */
    public boolean getIgnoreCapitalization()
    {
        return data.ignoreCapitalization;
    }

    public void setIgnoreCapitalization( boolean value )
    {
        data.ignoreCapitalization = value;
    }

    /** Whether diffs ignore sequence numbers (columns 73-80 of fixed-format sources). */
    public boolean getIgnoreSequenceNumber()
    {
        return data.ignoreSequenceNumber;
    }

    public void setIgnoreSequenceNumber( boolean value )
    {
        data.ignoreSequenceNumber = value;
    }

    /** Whether links to comment locations open the default version comparison. */
    public boolean getDefaultVersionCompareCommentLocationLinks()
    {
        return data.commentLocationLinks;
    }

    public void setDefaultVersionCompareCommentLocationLinks( boolean value )
    {
        data.commentLocationLinks = value;
    }

    /** Whether the diff viewer moves to the next page by scrolling. */
    public boolean isNextPageScrollMode()
    {
        return data.nextPageScrollMode;
    }

    public void setNextPageScrollMode( Boolean scroll )
    {
        data.nextPageScrollMode = Boolean.TRUE.equals( scroll );
    }

    /** Whether pages show the user their tutorial texts; new users get them. */
    public boolean wantTutorials()
    {
        return data.tutorials;
    }

    public void setTutorialMode( Boolean tutorials )
    {
        data.tutorials = Boolean.TRUE.equals( tutorials );
    }

    /** The SimpleDateFormat pattern of the dates pages show the user. */
    public String getDateFormatPattern()
    {
        // Null means the default; the setter stores null for blank patterns, so blank also reads
        // as "yyyy-MM-dd".
        return data.dateFormatPattern == null ? DEFAULT_DATE_FORMAT : data.dateFormatPattern;
    }

    public void setDateFormatPattern( String pattern )
    {
        // Blank patterns are stored as null so that the default applies, while a non-blank pattern
        // is kept as given, spaces included.
        data.dateFormatPattern = pattern == null || pattern.trim().isEmpty() ? null : pattern;
    }

    /** The SimpleDateFormat pattern of the times pages show the user. */
    public String getTimeFormatPattern()
    {
        return data.timeFormatPattern == null ? DEFAULT_TIME_FORMAT : data.timeFormatPattern;
    }

    public void setTimeFormatPattern( String pattern )
    {
        data.timeFormatPattern = pattern == null || pattern.trim().isEmpty() ? null : pattern;
    }

    /**
     * The date and time in the user's patterns and time zone; the default patterns when the
     * user's don't work.
     */
    public String getFormattedDateTime( Date date )
    {
        SimpleDateFormat format;
        try
        {
            // A date pattern and a time pattern joined by one space; a pattern with an illegal
            // letter makes SimpleDateFormat throw IllegalArgumentException.
            format = new SimpleDateFormat( getDateFormatPattern() + " " + getTimeFormatPattern() );
        }
        catch ( IllegalArgumentException e )
        {
            // The fallback replaces both patterns, even when only one of them was bad.
            format = new SimpleDateFormat( DEFAULT_DATE_FORMAT + " " + DEFAULT_TIME_FORMAT );
        }
        // The same Date shows different clock times for users in different zones; a new formatter
        // is made per call, since SimpleDateFormat is not thread-safe.
        format.setTimeZone( getTimeZone() );
        return format.format( date );
    }

    /** Which versions the diff viewer compares when it opens. */
    public DiffViewerDisplayMode getDefaultVersionPreference()
    {
        // The mode is stored by constant name; a name that no longer matches any constant reads as
        // ALL.
        return enumValue( DiffViewerDisplayMode.class, data.diffViewerMode, DiffViewerDisplayMode.ALL );
    }

    public void setDefaultVersionPreference( DiffViewerDisplayMode mode )
    {
        // Null clears the choice, and the same null-to-null mapping is used by the other enum
        // setters below.
        data.diffViewerMode = mode == null ? null : mode.name();
    }

    /** The zoom the diff viewer shows document pages at first. */
    public PagedImageDiffZoomLevel getDiffViewerDefaultScale()
    {
        return enumValue( PagedImageDiffZoomLevel.class, data.diffViewerScale, PagedImageDiffZoomLevel.DEFAULT_ZOOM_LEVEL );
    }

    public void setDiffViewerDefaultScale( PagedImageDiffZoomLevel scale )
    {
        data.diffViewerScale = scale == null ? null : scale.name();
    }

    /** How the materials of a review group the changelists of a repository. */
    public ScmConsolidationMethod getPreferredScmConsolidationMethod()
    {
        return enumValue( ScmConsolidationMethod.class, data.scmConsolidation, ScmConsolidationMethod.CONSOLIDATE_NONE );
    }

    public void setPreferredScmConsolidationMethod( ScmConsolidationMethod method )
    {
        data.scmConsolidation = method == null ? null : method.name();
    }

    /** The key of the user's theme of the web pages, null for the server's default theme. */
    public String getWebUIThemeKey()
    {
        return data.webUIThemeKey;
    }

    /** The theme the user chose, else (none chosen, or one that is gone) the default theme. */
    public IWebUITheme getWebUITheme()
    {
        final IWebUIThemesManager manager = getEngine().getWebUIThemesManager();
        // A linear search by key; a null stored key never equals a theme key, so it falls through
        // to the default theme.
        for ( IWebUITheme theme : manager.enumThemes() )
            if ( theme.getKey().equals( data.webUIThemeKey ) )
                return theme;
        return manager.getDefaultTheme();
    }

    public void setWebUIThemeKey( String key )
    {
        data.webUIThemeKey = key;
    }

    /** The issue-tracker project new issues of the user go to, null if none is chosen. */
    public String getJiraDefaultProject()
    {
        return data.jiraDefaultProject;
    }

    public void setJiraDefaultProject( String project )
    {
        data.jiraDefaultProject = project;
    }

    /** Whether the user wants the compact view of pages, or the administrator's setting. */
    public BooleanOption getCompactViewSetting()
    {
        return BooleanOption.fromString( data.compactView );
    }

    public void setCompactView( BooleanOption option )
    {
        // DEFAULT is stored as null, the same as no choice, so only an explicit choice is kept in
        // the row.
        data.compactView = option == null || option == BooleanOption.DEFAULT ? null : option.getValue();
    }

    /**
     * A case-sensitive scan by constant name instead of Enum.valueOf, so an unknown or null name
     * gives the default rather than an exception.
     */
    private static <E extends Enum<E>> E enumValue( Class<E> type, String name, E defaultValue )
    {
        if ( name != null )
            for ( E constant : type.getEnumConstants() )
                if ( constant.name().equals( name ) )
                    return constant;
        return defaultValue;
    }

    /**
     * Whether the user, no administrator, administers remote systems: users may be allowed to
     * (setting remoteSystemUserAdminsEnabled) and this user may create them.
     */
    public boolean isRemoteSystemsAdmin()
    {
        // Both must hold: the right on this user and the server-wide setting; either one false
        // gives false.
        return canCreateRemoteSystems() && getEngine().getSystemGlobals().getRemoteSystemUserAdminsEnabled();
    }

    /** Sets the default Jira project by the id of its item in the "JIRA Project" review field. */
    public void setJiraDefaultProject( int projectItemId )
    {
        // Stored as the decimal text of the item id, e.g. 42 is stored as "42".
        setJiraDefaultProject( Integer.toString( projectItemId ) );
    }

    /** The ids of the ten reviews the user worked on last, the latest first (the menu bar links the first). */
    public java.util.List<Integer> getRecentReviewIds()
    {
        // Answered by the engine for this user; nothing is cached here.
        return getEngine().recentReviewIds( this );
    }

    /** Whether the user, no administrator, has a right to manage part of the site (remote systems, links, checklists, custom fields, roles, templates). */
    public boolean isSiteManager()
    {
        // The canEdit checks are true for every administrator, so this is also true for every
        // administrator.
        return canCreateRemoteSystems() || canEditAutomaticLinks() || canEditChecklists() || canEditCustomFields() || canEditRoles()
               || canEditTemplates();
    }

    /** Takes the times of log-in, log-out and last activity from the row read anew. */
    void refreshActivity( UserData fresh )
    {
        // Only the three times are taken, so other fields changed in memory and not yet written
        // are kept.
        data.lastLogin = fresh.lastLogin;
        data.lastLogout = fresh.lastLogout;
        data.lastActivity = fresh.lastActivity;
    }

    /** Orders users by display name, ignoring case, then by login. */
    public static java.util.Comparator<User> getComparatorByDisplayName()
    {
        return new java.util.Comparator<User>()
        {
            @Override
            public int compare( User a, User b )
            {
                // Display names equal apart from case, e.g. "Ann" and "ann", are ordered by the
                // case-sensitive login.
                final int byName = String.CASE_INSENSITIVE_ORDER.compare( a.getDisplayName(), b.getDisplayName() );
                return byName != 0 ? byName : a.getLogin().compareTo( b.getLogin() );
            }
        };
    }

    /** Orders users by full name, ignoring case (users without one by login), then by login. */
    public static java.util.Comparator<User> getComparatorByRealName()
    {
        return new java.util.Comparator<User>()
        {
            @Override
            public int compare( User a, User b )
            {
                // Unlike getDisplayName, a name of only spaces counts as a name here and is
                // compared as such.
                final String nameA = a.getRealName() == null || a.getRealName().isEmpty() ? a.getLogin() : a.getRealName();
                final String nameB = b.getRealName() == null || b.getRealName().isEmpty() ? b.getLogin() : b.getRealName();
                final int byName = String.CASE_INSENSITIVE_ORDER.compare( nameA, nameB );
                return byName != 0 ? byName : a.getLogin().compareTo( b.getLogin() );
            }
        };
    }

    /** The order in which the user wants the files of a review listed; by upload when not chosen. */
    public VersionOrder getPreferredVersionOrder()
    {
        return enumValue( VersionOrder.class, data.versionOrder, VersionOrder.UPLOAD );
    }

    public void setPreferredVersionOrder( VersionOrder order )
    {
        data.versionOrder = order == null ? null : order.name();
    }

    /**
     * What the diff viewer shows as a revision's caption: the sum of the DiffViewerCaptionItem bits
     * the user chose; every item when not chosen.
     */
    public int getDiffViewerCaptionItemContent()
    {
        // A stored value is returned as is, so a stored 0 means no items, not every item.
        if ( data.captionItems != null )
            return data.captionItems;
        // With nothing stored, every item's bits are ORed together, e.g. items with bits 1, 2 and
        // 4 give 7.
        int all = 0;
        for ( DiffViewerCaptionItem item : DiffViewerCaptionItem.values() )
            all |= item.getDatabaseBitsValue();
        return all;
    }

    public void setDiffViewerCaptionItemContent( int bits )
    {
        data.captionItems = bits;
    }

    /** The user's own subscriptions, the oldest first. */
    public List<Subscription> getSubscriptions()
    {
        return getEngine().findSubscriptionsBySubscribedUser( this );
    }

    /** The user's subscription to reviews of the author, null if none. */
    public Subscription getSubscriptionForAuthor( User author )
    {
        // The author subscriptions are taken from the user's own list and the first one whose
        // author equals the given user is returned.
        for ( Subscription subscription : Subscription.getAuthorSubscriptions( getSubscriptions() ) )
            if ( author.equals( subscription.getAuthor() ) )
                return subscription;
        return null;
    }

    /** How the user's file lists show the files of a changelist's folders (PathTree.ChildrenStyle); the first style when not chosen. */
    public com.welvitro.collections.PathTree.ChildrenStyle getPreferredView()
    {
        // The default is whichever ChildrenStyle constant is declared first, so reordering that
        // enum changes it for users who never chose.
        return enumValue( com.welvitro.collections.PathTree.ChildrenStyle.class, data.preferredView,
                          com.welvitro.collections.PathTree.ChildrenStyle.values()[0] );
    }

    public void setPreferredView( com.welvitro.collections.PathTree.ChildrenStyle view )
    {
        data.preferredView = view == null ? null : view.name();
    }

    /** What the user has to do now or waits for, review by review (see ActionItem.forUser). */
    public List<ActionItem> getActionItems()
    {
        return ActionItem.forUser( this );
    }

    /**
     * The group the user's new reviews belong to unless another is chosen: the first (by title) of
     * the active groups the user is a member of that are not for reports only, null when there is
     * none.
     */
    public GroupDescription getDefaultGroupToAssociateWithReview()
    {
        // A single pass keeping the smallest title ignoring case, e.g. "beta" and "Alpha" give
        // "Alpha"; on equal titles the group found first stays.
        GroupDescription first = null;
        for ( GroupDescription group : getEngine().groupsByUser( this ) )
            if ( group.isActive() && !group.isReportingOnly() && ( first == null || group.getTitle().compareToIgnoreCase( first.getTitle() ) < 0 ) )
                first = group;
        return first;
    }

    /**
     * The template offered first for the user's new reviews: the default template of the group
     * the reviews belong to (see getDefaultGroupToAssociateWithReview) when it has one, else the
     * data model's default template (Engine.reviewTemplateGetDefault).
     */
    public ReviewTemplate getDefaultTemplate()
    {
        final GroupDescription group = getDefaultGroupToAssociateWithReview();
        final ReviewTemplate ofGroup = group == null ? null : group.getDefaultReviewTemplate();
        // The group's template wins; the engine's default is used when there is no such group or
        // it has no template.
        return ofGroup != null ? ofGroup : getEngine().reviewTemplateGetDefault();
    }

    /**
     * The reviews at work (not completed, rejected or cancelled) that the user may upload
     * changelists to: those the user created or takes part in, and with uploads restricted
     * (setting reviewUploadRestricted) those the user created or is an author of. The reviews that
     * hold a changelist with the SCM identifier (null or blank: none) come first, then the latest.
     */
    public List<Review> getReviewsCanUploadChangelists( String scmChangelistId )
    {
        final Engine engine = getEngine();
        // Read once, so the whole list follows one value of the setting.
        final boolean restricted = engine.getSystemGlobals().getReviewUploadRestricted();
        // A LinkedHashSet keeps the order the reviews were found in and drops a review that is
        // found both as created and as assigned.
        final java.util.Set<Review> candidates = new java.util.LinkedHashSet<Review>( engine.reviewsFind( 0, this, null, null, null, null ) );
        // Without restriction every assignment counts; with it only assignments whose role is an
        // author role add their review.
        for ( Assignment assignment : engine.assignmentsFind( 0, null, this ) )
            if ( !restricted || assignment.getRole().isAuthor() )
                candidates.add( assignment.getReview() );
        final java.util.Set<Review> holding = new java.util.HashSet<Review>();
        // A null or blank changelist id leaves the set empty, so the list is ordered by review
        // alone.
        if ( scmChangelistId != null && !scmChangelistId.trim().isEmpty() )
            holding.addAll( engine.reviewsFind( 0, null, scmChangelistId.trim(), null ) );
        final List<Review> result = new java.util.ArrayList<Review>();
        for ( Review review : candidates )
            if ( !review.getPhase().isTerminal() )
                result.add( review );
        // false sorts before true, so reviews holding the changelist come first; ties follow
        // Review's natural order reversed, e.g. holder A, then B and C by that reversed order.
        result.sort( java.util.Comparator.comparing( ( Review review ) -> !holding.contains( review ) )
                                         .thenComparing( java.util.Collections.reverseOrder() ) );
        return result;
    }
}
