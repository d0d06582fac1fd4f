/*
 * Mirrors the request log of a server-run host into this class's java.util.logging logger, tagged
 * with the user and role it runs as.
 */
package inform.agent.scripts;

import inform.adt.NumberConverter;
import inform.agent.ServerSideHost;

import java.util.logging.Logger;

/**
 * Tells the server's administrators what the server did on its own.
 */
public class AdminNotifier {
    private static final Logger log = Logger.getLogger(AdminNotifier.class.getName());

    /**
     * The host of a request that the server runs on its own as a given user and role: its log
     * lines go to the administrators' log as well.
     */
    public static class SSHost extends ServerSideHost {
        private final double userId;
        private final double roleId;

        public SSHost(double userId, double roleId) {
            this.userId = userId;
            this.roleId = roleId;
        }

        @Override
        public synchronized void putRequestStateLog(String line) {
            super.putRequestStateLog(line);
            log.info("[user " + NumberConverter.doubleToString(userId) + ", role " + NumberConverter.doubleToString(roleId) + "] " + line);
        }
    }
}
