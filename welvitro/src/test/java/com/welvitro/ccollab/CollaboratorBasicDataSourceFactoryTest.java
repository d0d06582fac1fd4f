/*
 * Checks that CollaboratorBasicDataSourceFactory turns an encoded pool password from a JNDI
 * Reference back into plain text, and that the pool then logs in to an in-memory HSQLDB database.
 * The helper builds the Reference the way a container would pass a resource entry. The test first
 * sets the database user's password through a pool with an empty password, then tries each
 * encoding in turn.
 */
package com.welvitro.ccollab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.junit.jupiter.api.Test;

class CollaboratorBasicDataSourceFactoryTest
{
    /** The resource jdbc/collabserver as Tomcat hands its context.xml entry to the factory. */
    private static BasicDataSource dataSource( String password ) throws Exception
    {
        final Reference resource = new Reference( DataSource.class.getName(), CollaboratorBasicDataSourceFactory.class.getName(), null );
        resource.add( new StringRefAddr( "driverClassName", "org.hsqldb.jdbc.JDBCDriver" ) );
        resource.add( new StringRefAddr( "url", "jdbc:hsqldb:mem:factorytest" ) );
        resource.add( new StringRefAddr( "username", "SA" ) );
        resource.add( new StringRefAddr( "password", password ) );
        // Calls the factory directly with no name or context. The cast relies on it returning a
        // BasicDataSource.
        return (BasicDataSource) new CollaboratorBasicDataSourceFactory().getObjectInstance( resource, null, null, null );
    }

    @Test
    void encodedPoolPasswordsAreDecodedAndThePoolConnects() throws Exception
    {
        // the embedded database's administrator gets a password, then the pool logs in with it encoded
        try ( Connection setup = dataSource( "" ).getConnection(); Statement statement = setup.createStatement() )
        {
            // From here on, every pool must supply s3cret to connect, so a wrongly decoded
            // password fails at getConnection.
            statement.execute( "ALTER USER SA SET PASSWORD 's3cret'" );
        }
        // Built by hand: the "$1$" prefix followed by the Base64 text of the UTF-8 bytes.
        final String base64 = "$1$" + Base64.getEncoder().encodeToString( "s3cret".getBytes( StandardCharsets.UTF_8 ) );
        final String aes256 = CollaboratorBasicDataSourceFactory.encodeDataSourcePassword( "s3cret", "aes256" );
        // The aes256 result is expected to carry the "$3$" prefix. The aes128 result is checked
        // only by its round trip.
        assertTrue( aes256.startsWith( "$3$" ), aes256 );
        // The plain "s3cret" with no prefix must pass through unchanged.
        for ( String encoded : new String[] { base64, aes256, CollaboratorBasicDataSourceFactory.encodeDataSourcePassword( "s3cret", "aes128" ), "s3cret" } )
        {
            final BasicDataSource pool = dataSource( encoded );
            // getPassword already shows the decoded text, so decoding happens in the factory and
            // not at connect time.
            assertEquals( "s3cret", pool.getPassword() );
            try ( Connection connection = pool.getConnection() )
            {
                assertTrue( connection.isValid( 1 ) );
            }
            // Each pool is closed before the next one is built on the same database.
            pool.close();
        }
    }
}
