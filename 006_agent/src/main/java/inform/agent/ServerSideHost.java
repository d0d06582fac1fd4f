package inform.agent;

/**
 * The host of a server request: it shows the request's progress and log to the one who waits for it.
 */
public interface ServerSideHost {
    void putRequestStateLog(String value);
}
