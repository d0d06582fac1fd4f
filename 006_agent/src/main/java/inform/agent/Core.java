package inform.agent;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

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
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            return cx;
        }
    };
}
