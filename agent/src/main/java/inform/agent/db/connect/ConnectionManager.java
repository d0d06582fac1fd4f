/*
 * Opens a new JDBC connection through DriverManager on every call, with the URL and credentials
 * given at construction; nothing is pooled, so each caller must close what it gets.
 */
package inform.agent.db.connect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Hands out JDBC connections to the agent's database.
 */
public class ConnectionManager {
    private final String url;
    private final String user;
    private final String password;

    public ConnectionManager(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }
}
