/*
 * Looks up a user on demand. Each call builds a fresh UsersTable on the engine's server
 * descriptor, with no caching.
 */
package inform.agent.mtd.nodes;

import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.UsersTable;

/**
 * Users of the server, read from the users table when asked for.
 */
public class VirtualUser {
    /**
     * The user with the id, or null when the users table has none.
     */
    public static UserNode getUser(double userId) throws Exception {
        // Passing a null connection makes UsersTable open and close a connection for this one
        // query.
        return new UsersTable(MtdEngine.serverNode().descriptor()).selectUser(null, userId);
    }
}
