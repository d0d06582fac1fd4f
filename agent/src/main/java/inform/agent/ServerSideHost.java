/*
 * Fields are volatile, so a value put by one thread is seen by another that reads it. Each field
 * stands alone, with no lock tying caption, text or the progress values together, while the log
 * list is guarded by this object's monitor.
 */
package inform.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of a request that the agent runs for a client: caption, status text, instruction,
 * log lines and progress (minimum, maximum, position). The client reads it while the request runs.
 */
public class ServerSideHost {
    private volatile String caption;
    private volatile String text;
    private volatile String instruction;
    /**
     * ArrayList is not thread-safe on its own; additions go through the synchronized
     * putRequestStateLog.
     */
    private final List<String> log = new ArrayList<>();
    private volatile int progressMin;
    private volatile int progressMax;
    private volatile int progressPosition;

    public void putRequestStateCaption(String caption) {
        this.caption = caption;
    }

    public void putRequestStateText(String text) {
        this.text = text;
    }

    public void putRequestStateInstruction(String instruction) {
        this.instruction = instruction;
    }

    /**
     * Synchronized on this host, which any other access to log has to share.
     */
    public synchronized void putRequestStateLog(String line) {
        log.add(line);
    }

    public void putRequestStateProgressMin(int value) {
        progressMin = value;
    }

    public void putRequestStateProgressMax(int value) {
        progressMax = value;
    }

    public void putRequestStateProgressPosition(int value) {
        progressPosition = value;
    }

    public String getRequestStateCaption() {
        return caption;
    }

    public String getRequestStateText() {
        return text;
    }

    public int getRequestStateProgressMax() {
        return progressMax;
    }

    public int getRequestStateProgressPosition() {
        return progressPosition;
    }
}
