/*
 * A script object with no Java state: its values sit in ScriptableObject's own property slots.
 */
package inform.agent.scripts;

import org.mozilla.javascript.ScriptableObject;

/**
 * The parameters of a running script, by name. Scripts read them as properties of this object.
 */
public class ParametersList extends ScriptableObject {
    @Override
    public String getClassName() {
        return "ParametersList";
    }
}
