/*
 * Moves one user row between JDBC and plain fields. read builds an instance from the row at a
 * ResultSet's cursor by column name. bind fills a prepared statement with every column but the id,
 * in the order COLUMNS lists them. VALUE_PARAMETERS gives the matching "?" list for an INSERT.
 * Yes/no settings are stored as one-character strings compared with Engine.CHAR_Y. Times are
 * written and read as UTC time stamps through setTimestamp and toDate, which Version and
 * UserVersionAction reuse. The fields are package-private, so other classes of the package read
 * and set them directly.
 */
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
public class UserData implements IEngineObjectData<User>
{
    static final String TABLE = "user";
    /**
     * The order here is a contract: read looks columns up by name, but bind and VALUE_PARAMETERS
     * depend on the position of each column. A new column must therefore go into COLUMNS, read and
     * bind at the same place. VALUE_PARAMETERS drops the leading "user_id, " and turns each run of
     * non-comma characters into "?", so "user_login, user_name" becomes "?,?". That gives 44
     * placeholders, one for each parameter bind sets.
     */
    static final String COLUMNS = "user_id, user_login, user_name, user_email, user_guid, user_passwordhash, user_active, user_admin, "
                                  + "user_creationdate, user_lastlogin, user_lastlogout, user_lastactivity, user_firstname, user_lastname, user_phone, "
                                  + "user_department, user_timezone, user_notificationlevel, user_notificationwait, user_notificationsendto, "
                                  + "user_copypreference, user_canchildgroups, user_canremotesystems, user_caneditlinks, user_caneditchecklists, "
                                  + "user_caneditcustomfields, user_caneditroles, user_canedittemplates, user_tutorials, user_ignorewhitespace, user_ignorecase, "
                                  + "user_ignoreseqnum, user_nextpagescroll, user_commentlocationlinks, "
                                  + "user_dateformat, user_timeformat, user_diffviewermode, user_diffviewerscale, user_scmconsolidation, user_themekey, user_jiraproject, "
                                  + "user_compactview, "
                                  + "user_versionorder, user_captionitems, user_preferredview";
    /** A parameter for each column but the id, for an INSERT. */
    static final String VALUE_PARAMETERS = COLUMNS.substring( "user_id, ".length() ).replaceAll( "[^,]+", "?" );

    /**
     * Not bound by bind. read always fills it, and through getInt an SQL NULL would read as 0.
     */
    Integer id;
    String login;
    /**
     * These initial values are the defaults of an instance that read has not filled: empty name,
     * email and phone; active and tutorials on; minimal notification level; wait and send-to set
     * to ANY; every permission and comparison option off. read overwrites each of them.
     */
    String name = "";
    String email = "";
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
    String phone = "";
    String department;
    String timeZone;
    int notificationLevel = User.NotificationLevel.NOTIFICATION_MINIMAL.getValue();
    int notificationWait = User.NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_ANY.getValue();
    int notificationSendTo = User.NotificationWaitSendToLevel.NOTIFICATION_WAIT_SENDTO_ANY.getValue();
    /**
     * Integer rather than int, so an SQL NULL survives the round trip: read keeps it as null and
     * bind writes NULL back.
     */
    Integer copyPreference;
    boolean canCreateChildGroups;
    boolean canCreateRemoteSystems;
    boolean canEditAutomaticLinks;
    boolean canEditChecklists;
    boolean canEditCustomFields;
    boolean canEditRoles;
    boolean canEditTemplates;
    boolean tutorials = true;
    boolean ignoreWhitespace;
    boolean ignoreCapitalization;
    boolean ignoreSequenceNumber;
    boolean nextPageScrollMode;
    boolean commentLocationLinks;
    String dateFormatPattern;
    String timeFormatPattern;
    String diffViewerMode;
    String diffViewerScale;
    String scmConsolidation;
    String webUIThemeKey;
    String jiraDefaultProject;
    String compactView;
    String versionOrder;
    String preferredView;
    /**
     * Nullable like copyPreference; bind writes it through setObject, which handles null itself.
     */
    Integer captionItems;

    /** Reads the row at the result set's cursor (columns as COLUMNS lists them). */
    static UserData read( ResultSet rs ) throws SQLException
    {
        final UserData data = new UserData();
        data.id = rs.getInt( "user_id" );
        data.login = rs.getString( "user_login" );
        data.name = rs.getString( "user_name" );
        data.email = rs.getString( "user_email" );
        // Trimmed of surrounding whitespace. read requires this column to be non-NULL.
        data.guid = rs.getString( "user_guid" ).trim();
        data.passwordHash = rs.getString( "user_passwordhash" );
        // A flag is true only when its first character equals Engine.CHAR_Y; any other character
        // reads as false. Each flag column must be non-NULL and non-empty for charAt(0) to work.
        data.active = Engine.CHAR_Y == rs.getString( "user_active" ).charAt( 0 );
        data.administrator = Engine.CHAR_Y == rs.getString( "user_admin" ).charAt( 0 );
        // Read with the UTC calendar that setTimestamp also writes with, so a stored value maps
        // back to the same instant whatever the JVM's default time zone is.
        data.creationDate = toDate( rs.getTimestamp( "user_creationdate", DatabaseEngineImplementation.utcCalendar() ) );
        data.lastLogin = toDate( rs.getTimestamp( "user_lastlogin", DatabaseEngineImplementation.utcCalendar() ) );
        data.lastLogout = toDate( rs.getTimestamp( "user_lastlogout", DatabaseEngineImplementation.utcCalendar() ) );
        data.lastActivity = toDate( rs.getTimestamp( "user_lastactivity", DatabaseEngineImplementation.utcCalendar() ) );
        data.firstName = rs.getString( "user_firstname" );
        data.lastName = rs.getString( "user_lastname" );
        data.phone = rs.getString( "user_phone" );
        data.department = rs.getString( "user_department" );
        data.timeZone = rs.getString( "user_timezone" );
        // getInt returns 0 for an SQL NULL, so a missing notification setting reads as 0, not as
        // the field's default.
        data.notificationLevel = rs.getInt( "user_notificationlevel" );
        data.notificationWait = rs.getInt( "user_notificationwait" );
        data.notificationSendTo = rs.getInt( "user_notificationsendto" );
        // The driver must return an Integer for this column, or the cast throws a
        // ClassCastException; NULL comes back as null.
        data.copyPreference = (Integer) rs.getObject( "user_copypreference" );
        data.canCreateChildGroups = Engine.CHAR_Y == rs.getString( "user_canchildgroups" ).charAt( 0 );
        data.canCreateRemoteSystems = Engine.CHAR_Y == rs.getString( "user_canremotesystems" ).charAt( 0 );
        data.canEditAutomaticLinks = Engine.CHAR_Y == rs.getString( "user_caneditlinks" ).charAt( 0 );
        data.canEditChecklists = Engine.CHAR_Y == rs.getString( "user_caneditchecklists" ).charAt( 0 );
        data.canEditCustomFields = Engine.CHAR_Y == rs.getString( "user_caneditcustomfields" ).charAt( 0 );
        data.canEditRoles = Engine.CHAR_Y == rs.getString( "user_caneditroles" ).charAt( 0 );
        data.canEditTemplates = Engine.CHAR_Y == rs.getString( "user_canedittemplates" ).charAt( 0 );
        data.tutorials = Engine.CHAR_Y == rs.getString( "user_tutorials" ).charAt( 0 );
        data.ignoreWhitespace = Engine.CHAR_Y == rs.getString( "user_ignorewhitespace" ).charAt( 0 );
        data.ignoreCapitalization = Engine.CHAR_Y == rs.getString( "user_ignorecase" ).charAt( 0 );
        data.ignoreSequenceNumber = Engine.CHAR_Y == rs.getString( "user_ignoreseqnum" ).charAt( 0 );
        data.nextPageScrollMode = Engine.CHAR_Y == rs.getString( "user_nextpagescroll" ).charAt( 0 );
        data.commentLocationLinks = Engine.CHAR_Y == rs.getString( "user_commentlocationlinks" ).charAt( 0 );
        data.dateFormatPattern = rs.getString( "user_dateformat" );
        data.timeFormatPattern = rs.getString( "user_timeformat" );
        data.diffViewerMode = rs.getString( "user_diffviewermode" );
        data.diffViewerScale = rs.getString( "user_diffviewerscale" );
        data.scmConsolidation = rs.getString( "user_scmconsolidation" );
        data.webUIThemeKey = rs.getString( "user_themekey" );
        data.jiraDefaultProject = rs.getString( "user_jiraproject" );
        data.compactView = rs.getString( "user_compactview" );
        data.versionOrder = rs.getString( "user_versionorder" );
        data.captionItems = (Integer) rs.getObject( "user_captionitems" );
        data.preferredView = rs.getString( "user_preferredview" );
        return data;
    }

    /** Binds every column but the id, from parameter 1 on; returns the next parameter index. */
    int bind( PreparedStatement statement ) throws SQLException
    {
        // Parameters run from 1 to 44 in COLUMNS order without the id. The method returns 45, so a
        // caller can bind further parameters from there.
        int i = 1;
        statement.setString( i++, login );
        statement.setString( i++, name );
        statement.setString( i++, email );
        statement.setString( i++, guid );
        statement.setString( i++, passwordHash );
        // Each flag is written as a one-character string of Engine.CHAR_Y or Engine.CHAR_N, the
        // form read expects.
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
        // setInt takes a primitive, so unboxing a null copyPreference would throw; a null is
        // written as an SQL NULL instead.
        if ( copyPreference == null )
            statement.setNull( i++, Types.INTEGER );
        else
            statement.setInt( i++, copyPreference );
        statement.setString( i++, String.valueOf( canCreateChildGroups ? Engine.CHAR_Y : Engine.CHAR_N ) );
        statement.setString( i++, String.valueOf( canCreateRemoteSystems ? Engine.CHAR_Y : Engine.CHAR_N ) );
        statement.setString( i++, String.valueOf( canEditAutomaticLinks ? Engine.CHAR_Y : Engine.CHAR_N ) );
        statement.setString( i++, String.valueOf( canEditChecklists ? Engine.CHAR_Y : Engine.CHAR_N ) );
        statement.setString( i++, String.valueOf( canEditCustomFields ? Engine.CHAR_Y : Engine.CHAR_N ) );
        statement.setString( i++, String.valueOf( canEditRoles ? Engine.CHAR_Y : Engine.CHAR_N ) );
        statement.setString( i++, String.valueOf( canEditTemplates ? Engine.CHAR_Y : Engine.CHAR_N ) );
        statement.setString( i++, String.valueOf( tutorials ? Engine.CHAR_Y : Engine.CHAR_N ) );
        statement.setString( i++, String.valueOf( ignoreWhitespace ? Engine.CHAR_Y : Engine.CHAR_N ) );
        statement.setString( i++, String.valueOf( ignoreCapitalization ? Engine.CHAR_Y : Engine.CHAR_N ) );
        statement.setString( i++, String.valueOf( ignoreSequenceNumber ? Engine.CHAR_Y : Engine.CHAR_N ) );
        statement.setString( i++, String.valueOf( nextPageScrollMode ? Engine.CHAR_Y : Engine.CHAR_N ) );
        statement.setString( i++, String.valueOf( commentLocationLinks ? Engine.CHAR_Y : Engine.CHAR_N ) );
        statement.setString( i++, dateFormatPattern );
        statement.setString( i++, timeFormatPattern );
        statement.setString( i++, diffViewerMode );
        statement.setString( i++, diffViewerScale );
        statement.setString( i++, scmConsolidation );
        statement.setString( i++, webUIThemeKey );
        statement.setString( i++, jiraDefaultProject );
        statement.setString( i++, compactView );
        statement.setString( i++, versionOrder );
        statement.setObject( i++, captionItems, Types.INTEGER );
        statement.setString( i++, preferredView );
        return i;
    }

    /** Binds the date as a UTC time stamp, or NULL. */
    static void setTimestamp( PreparedStatement statement, int index, Date date ) throws SQLException
    {
        // A null date is written as an SQL NULL. Any other date is written with the UTC calendar,
        // matching how read decodes it.
        if ( date == null )
            statement.setNull( index, Types.TIMESTAMP );
        else
            statement.setTimestamp( index, toTimestamp( date ), DatabaseEngineImplementation.utcCalendar() );
    }

    static Date toDate( Timestamp timestamp )
    {
        // Keeps the milliseconds since the epoch; null passes through as null.
        return timestamp == null ? null : new Date( timestamp.getTime() );
    }

    static Timestamp toTimestamp( Date date )
    {
        return date == null ? null : new Timestamp( date.getTime() );
    }
}
