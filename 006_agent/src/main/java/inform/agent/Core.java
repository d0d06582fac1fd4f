package inform.agent;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The agent's shared services.
 */
public class Core {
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
        return lastId.updateAndGet(last -> Math.max(last + 1, now));
    }

    public static class MountFS {
        /**
         * An absolute file as it is, a relative one under the files root.
         */
        public File resolve(File file) {
            return file.isAbsolute() ? file : new File(Ini.filesRoot, file.getPath());
        }
    }
}
