package inform.agent;

import org.apache.log4j.Logger;

/**
 * The agent's process-wide services.
 */
public class Core {
    public static final Logger logger = Logger.getLogger("inform.agent");
}
