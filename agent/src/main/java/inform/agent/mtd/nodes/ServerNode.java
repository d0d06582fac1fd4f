/*
 * Wraps the server's settings. The descriptor's fields are public and set directly, and connect
 * builds a JDBC connection from them. Nothing is cached, so every call opens a new connection.
 */
package inform.agent.mtd.nodes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The metadata node of the server itself.
 */
public class ServerNode {
    /**
     * The server's settings: its database and how its users log in.
     */
    public static class Descriptor {
        /** JDBC URL, user and password of the server's database. */
        public String dbUrl;
        public String dbUser;
        public String dbPassword;
        /** Users log in through the LDAP directory. */
        public boolean useLDAP;
        /**
         * What a user that comes from LDAP gets, as a tagged stream: 2 the id of the user record
         * that serves as template, 3 the id of a script module to run, 4 its parameter, 5 the days
         * the account stays valid.
         */
        public byte[] ldap;

        /**
         * The caller owns the returned connection and has to close it; UsersTable.run does this
         * for the connections it opens.
         */
        public Connection connect() throws SQLException {
            return DriverManager.getConnection(dbUrl, dbUser, dbPassword);
        }
    }

    private final Descriptor descriptor;

    public ServerNode(Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    public Descriptor descriptor() {
        return descriptor;
    }
}
