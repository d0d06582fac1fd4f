package inform.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of a request that the agent runs: the log lines the client reads while it runs.
 */
public class ServerSideHost {
    private final List<String> log = new ArrayList<>();

    public synchronized void putRequestStateLog(String line) {
        log.add(line);
    }
}
