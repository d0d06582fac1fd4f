/*
 * Base type for sources of JDBC connections; subclasses decide where a connection comes from.
 */
package inform.agent.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out the database connections of the agent.
 */
public abstract class AbstractConnectionManager {
    public abstract Connection getConnection() throws SQLException;
}
