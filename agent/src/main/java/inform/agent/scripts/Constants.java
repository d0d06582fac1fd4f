/*
 * Has no members beyond its class name; scripts see only properties put on it.
 */
package inform.agent.scripts;

import org.mozilla.javascript.ScriptableObject;

/**
 * The constants of the configuration, by name. Scripts read them as properties of this object.
 */
public class Constants extends ScriptableObject {
    @Override
    public String getClassName() {
        return "Constants";
    }
}
