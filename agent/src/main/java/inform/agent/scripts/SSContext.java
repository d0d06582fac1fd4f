/*
 * Keeps a list of the executables open in one context, guarded by the object's lock, plus a link
 * to the enclosing context. Executables add and remove themselves through the package-private open
 * and close.
 */
package inform.agent.scripts;

import java.util.ArrayList;
import java.util.List;

/**
 * The context of server-side scripts: the executables that are open in it, inside the context
 * that opened it.
 */
public class SSContext {
    private final SSContext parent;
    private final List<GenericServerSideExecutable> executables = new ArrayList<>();

    public SSContext(SSContext parent) {
        this.parent = parent;
    }

    public SSContext getParent() {
        return parent;
    }

    synchronized void open(GenericServerSideExecutable executable) {
        executables.add(executable);
    }

    synchronized void close(GenericServerSideExecutable executable) {
        executables.remove(executable);
    }

    /**
     * The executables that are open and not closed yet.
     */
    public synchronized List<GenericServerSideExecutable> getExecutables() {
        // Returns a copy taken under the lock, so callers can iterate while other threads open or
        // close executables.
        return new ArrayList<>(executables);
    }
}
