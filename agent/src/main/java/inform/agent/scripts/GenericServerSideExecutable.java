/*
 * Fixes the life cycle shared by all executables: the constructor builds a nested SSContext and
 * registers the executable in it, and close() removes it again, so each construction needs a
 * matching close(). The fields are set once here and only read afterwards, and every service a
 * script reaches is left to the subclasses.
 */
package inform.agent.scripts;

import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.utils.DirectoryRowsetCacheKey;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.stat.DirectoryProfile;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A server-side executable: the script object that runs a script of a metadata node for a request.
 * It is open in its own script context (inside the parent's) from construction to close(); the
 * services that its scripts reach (transactions, databases, datasources, parameters, constants,
 * components, profiling) are given by each kind of executable.
 */
public abstract class GenericServerSideExecutable extends ScriptableObject {
    /**
     * A context of its own, made for each executable and nested in the caller's, so the chain of
     * parents follows the chain of callers.
     */
    protected final SSContext ssContext;
    protected final int kind;
    protected final double nodeId;
    protected final ServerSideHost ssHost;
    protected final Task parentTask;

    /**
     * @param parentContext the context of the caller, or null
     * @param kind the kind of executable (10 is a DSL text)
     * @param nodeId the metadata node whose script runs
     * @param ssHost the host of the request, which takes the log
     * @param parentTask the task that runs this one, or null
     */
    protected GenericServerSideExecutable(SSContext parentContext, int kind, double nodeId, ServerSideHost ssHost, Task parentTask) {
        // The context is made before anything is registered; a null parent gives a context with no
        // enclosing one.
        this.ssContext = new SSContext(parentContext);
        this.kind = kind;
        this.nodeId = nodeId;
        this.ssHost = ssHost;
        this.parentTask = parentTask;
        // Registration runs last here, but still inside the superclass constructor, so a
        // subclass's own fields are not yet set when the context first lists this executable.
        ssContext.open(this);
    }

    /**
     * The task that runs this one, or null (an executable that is a {@link Task} answers with it).
     */
    public Task getParentTask() {
        return parentTask;
    }

    /**
     * Closes the executable: it leaves its script context.
     */
    public void close() {
        // Removes this executable from its own context; a second close() finds nothing to remove
        // and leaves the list unchanged.
        ssContext.close(this);
    }

    public abstract void commitTransaction();

    public abstract void startTransaction();

    public abstract void rollbackTransaction();

    public abstract void save() throws Exception;

    public abstract Object createDatasource(double tableId, double searchId);

    public abstract Scriptable createSqlStatement(double connectionID);

    public abstract Scriptable createCallableStatement(double connectionID);

    public abstract AbstractConnectionManager getDBManager();

    public abstract Database getDatabase(double dbId);

    public abstract ParametersList getParameters();

    public abstract Constants getConstants();

    public abstract byte[] getConstantsContent();

    public abstract DirectoryRowset getDirectoryRowset(DirectoryRowsetCacheKey cacheKey);

    public abstract void setDatasourceProfile();

    public abstract boolean isDatasourceProfile();

    public abstract DatasourceProfile addDatasourceProfile(int uid, double nodeId, double filterId, double moduleId);

    public abstract DirectoryProfile addDirectory(double nodeId, double moduleId);

    public abstract String getProfile();

    public abstract ComponentList getComponents();
}
