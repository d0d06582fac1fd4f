/*
 * Script object carrying only a database's numeric id, fixed at construction, and its class name.
 */
package inform.agent.scripts;

import org.mozilla.javascript.ScriptableObject;

/**
 * A database as scripts see it: the script object of a database node.
 */
public class Database extends ScriptableObject {
    private final double id;

    public Database(double id) {
        this.id = id;
    }

    public double getId() {
        return id;
    }

    @Override
    public String getClassName() {
        return "Database";
    }
}
