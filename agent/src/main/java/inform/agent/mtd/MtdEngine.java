/*
 * Holds the metadata nodes in a process-wide map by id and the server node in a volatile field,
 * both filled by callers; appendNodeNameForLog and throwDetailError turn a node id into readable
 * error detail.
 */
package inform.agent.mtd;

import inform.adt.InformException;
import inform.agent.mtd.nodes.Node;
import inform.agent.mtd.nodes.ServerNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The metadata engine: the nodes of the metadata tree by id, and the server's own node.
 */
public class MtdEngine {
    private static final Map<Double, Node> nodes = new ConcurrentHashMap<>();
    private static volatile ServerNode serverNode;

    /**
     * Makes a node known to the engine (or replaces the one with its id).
     */
    public static void putNode(Node node) {
        nodes.put(node.getId(), node);
    }

    /**
     * The node with the id, or null when the engine has none.
     */
    public static Node getNode(double id) {
        return nodes.get(id);
    }

    /**
     * Appends the node's name and id for a log or error detail: Узел "Name" (id 15), or only the
     * id of a node the engine does not know.
     */
    public static StringBuilder appendNodeNameForLog(StringBuilder out, double id) {
        Node node = getNode(id);
        out.append("Узел ");
        if (node != null)
            out.append('"').append(node.getName()).append("\" ");
        // Whole ids print without a fraction: 15.0 gives "(id 15)" and 15.5 gives "(id 15.5)".
        return out.append("(id ").append(id == Math.rint(id) ? Long.toString((long) id) : Double.toString(id)).append(')');
    }

    /**
     * Throws an error about the node with the id; the node's name goes in the detail.
     */
    public static void throwDetailError(String message, double id) {
        // Always throws, though declared void; a caller that must not continue needs its own
        // return or throw after the call to satisfy the compiler.
        throw new InformException(message).detail(appendNodeNameForLog(new StringBuilder(), id).toString());
    }

    /**
     * Makes the node the server's own, as the agent does when it starts.
     */
    public static void setServerNode(ServerNode node) {
        serverNode = node;
    }

    public static ServerNode serverNode() {
        // null until setServerNode has been called.
        return serverNode;
    }
}
