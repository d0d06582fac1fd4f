/*
 * Static services shared across the agent: its logger, the factory for JavaScript contexts, the
 * view of the file system that scripts get, and a generator of record ids.
 */
package inform.agent;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The agent's shared services.
 */
public class Core {
    public static final Logger logger = Logger.getLogger("inform.agent");

    /**
     * Makes the contexts in which the agent's JavaScript (server scripts, DSL texts) runs: the
     * ECMAScript 6 language level, so that texts may declare their objects with const.
     */
    public static final ContextFactory asmoJsContextFactory = new ContextFactory() {
        @Override
        protected Context makeContext() {
            // Every Context this factory makes passes through here, so all of them get the
            // language level.
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            return cx;
        }
    };

    /**
     * The file system that scripts see: their relative file names lie under {@link Ini#filesRoot}.
     */
    public static final MountFS mountfs = new MountFS();

    private static final AtomicLong lastId = new AtomicLong();

    /**
     * A new record id, unique in this agent and growing with time: the milliseconds since 1970
     * times 1000 plus a counter (exact in a double up to the year 2255).
     */
    public static double generateId() {
        long now = System.currentTimeMillis() * 1000;
        // The value never goes back and never repeats: two calls in one millisecond give now and
        // now + 1, and if calls outrun the clock the ids run ahead of it until it catches up.
        return lastId.updateAndGet(last -> Math.max(last + 1, now));
    }

    public static class MountFS {
        /**
         * An absolute file as it is, a relative one under the files root.
         */
        public File resolve(File file) {
            // Ini.filesRoot is read on each call, so a change to it applies to files resolved
            // later.
            return file.isAbsolute() ? file : new File(Ini.filesRoot, file.getPath());
        }
    }
}
