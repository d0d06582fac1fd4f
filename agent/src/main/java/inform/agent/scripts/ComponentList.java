/*
 * Has no members beyond its class name; scripts see only the properties put on it.
 */
package inform.agent.scripts;

import org.mozilla.javascript.ScriptableObject;

/**
 * The components of a form, by script name. Scripts read them as properties of this object.
 */
public class ComponentList extends ScriptableObject {
    @Override
    public String getClassName() {
        return "ComponentList";
    }
}
