package inform.agent.scripts;

/**
 * A piece of server work that runs on behalf of another one (or of the request itself).
 */
public interface Task {
    /**
     * The task that started this one, or null.
     */
    Task getParentTask();
}
