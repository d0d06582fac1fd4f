/*
 * Immutable holder of a metadata node's id, name and type code; subclasses read these directly
 * through the protected final fields.
 */
package inform.agent.mtd.nodes;

/**
 * A metadata node: an object of the metadata tree (form, table, report, …) with its id, name and
 * node type.
 */
public class Node {
    protected final double id;
    protected final String name;
    protected final int type;

    public Node(double id, String name, int type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public double getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
