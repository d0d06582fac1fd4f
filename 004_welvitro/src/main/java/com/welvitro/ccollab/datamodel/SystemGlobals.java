package com.welvitro.ccollab.datamodel;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;
import com.welvitro.utils.Hashing;

/**
 * The server's settings, kept as key/value rows in table systemglobals; a setting that was never
 * set has its default. Setters write at once. The folder of the file-content store is set from
 * the web application's configuration at start and kept for the JVM.
 */
public class SystemGlobals
{
    private static final String KEY_LOGIN_TICKET_TTL_SECONDS = "loginTicketTtlSeconds";
    private static final String KEY_URL_EXTERNAL = "urlExternal";
    private static final String KEY_INSTANCE_ID = "instanceId";
    private static final String KEY_INSTANCE_INFO = "instanceInfo";

    /** Login tickets live 30 days unless an administrator sets otherwise. */
    static final int DEFAULT_LOGIN_TICKET_TTL_SECONDS = 30 * 24 * 3600;

    private static volatile File contentCache = new File( System.getProperty( "java.io.tmpdir" ), "content-cache" );
    private static volatile File webserver = new File( System.getProperty( "java.io.tmpdir" ), "webserver" );

    private final Engine engine;
    private final Map<String, String> values = new HashMap<String, String>();

    /** Reads every setting through the engine's connection. */
    SystemGlobals( Engine engine, Connection connection ) throws SQLException
    {
        this.engine = engine;
        try ( Statement statement = connection.createStatement();
              ResultSet rs = statement.executeQuery( "SELECT systemglobals_key, systemglobals_value FROM systemglobals" ) )
        {
            while ( rs.next() )
                values.put( rs.getString( 1 ), engine.getImplData().getDialect().convertSqlToString( rs.getObject( 2 ) ) );
        }
    }

    /** The folder of the file-content store. */
    public static File getContentCache()
    {
        return contentCache;
    }

    public static void setContentCache( String path )
    {
        contentCache = new File( path );
    }

    /** The folder of the files the server publishes under /webserver. */
    public static File getWebserver()
    {
        return webserver;
    }

    public static void setWebserver( String path )
    {
        webserver = new File( path );
    }

    private String get( String key )
    {
        return values.get( key );
    }

    private void set( String key, String value )
    {
        try
        {
            final Connection connection = engine.getImplData().getConnection();
            try ( PreparedStatement delete = connection.prepareStatement( "DELETE FROM systemglobals WHERE systemglobals_key = ?" ) )
            {
                delete.setString( 1, key );
                delete.executeUpdate();
            }
            if ( value != null )
            {
                try ( PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO systemglobals (systemglobals_key, systemglobals_value) VALUES (?, ?)" ) )
                {
                    insert.setString( 1, key );
                    insert.setString( 2, value );
                    insert.executeUpdate();
                }
            }
        }
        catch ( SQLException e )
        {
            throw new DataModelException( "Could not save setting " + key, e );
        }
        if ( value == null )
            values.remove( key );
        else
            values.put( key, value );
    }

    /** Seconds a new login ticket lives; 0 for tickets that never expire. */
    public int getLoginTicketTtlSeconds()
    {
        return NumberUtils.parseInteger( get( KEY_LOGIN_TICKET_TTL_SECONDS ), DEFAULT_LOGIN_TICKET_TTL_SECONDS );
    }

    public void setLoginTicketTtlSeconds( int seconds )
    {
        set( KEY_LOGIN_TICKET_TTL_SECONDS, Integer.toString( seconds ) );
    }

    /**
     * The URL under which users reach the server, "" when none is set; with orEngineUrl, an unset
     * URL falls back to the one the engine's request came in on (when known).
     */
    public String getUrlExternal( boolean orEngineUrl )
    {
        final String url = get( KEY_URL_EXTERNAL );
        if ( url != null && !url.isEmpty() )
            return url;
        if ( orEngineUrl && engine.getExternalUrl() != null )
            return engine.getExternalUrl();
        return "";
    }

    public void setUrlExternal( String url )
    {
        set( KEY_URL_EXTERNAL, url == null || url.trim().isEmpty() ? null : url.trim() );
    }

    /**
     * Registers this server as the one using the database: stores a new random instance id with
     * the description of the server, and returns the id. A server that later finds another id
     * stored knows that another server has taken the database over.
     */
    public String generateInstanceId( String instanceInfo )
    {
        final String instanceId = Hashing.getGuid();
        set( KEY_INSTANCE_ID, instanceId );
        set( KEY_INSTANCE_INFO, instanceInfo );
        return instanceId;
    }

    /** The id of the server that last registered itself, null if none did. */
    public String getInstanceId()
    {
        return get( KEY_INSTANCE_ID );
    }

    /** The description of the server that last registered itself, "" if none did. */
    public String getInstanceInfo()
    {
        return Strings.nullToEmpty( get( KEY_INSTANCE_INFO ) );
    }
}
