/*
 * A node that can describe itself for log lines, printing whole-number ids without a fractional
 * part.
 */
package inform.agent.mtd.nodes;

/**
 * A node as the engine hands it to the code that opens it.
 */
public class BasicNode extends Node {
    public BasicNode(double id, String name, int type) {
        super(id, name, type);
    }

    /**
     * Name and id as the log shows a node: "Name" (id 15).
     */
    public String toLogString() {
        return "\"" + name + "\" (id " + formatId(id) + ")";
    }

    /**
     * For example, 15.0 equals its rint and prints as "15", while 15.5 prints as "15.5".
     */
    static String formatId(double id) {
        return id == Math.rint(id) ? Long.toString((long) id) : Double.toString(id);
    }
}
