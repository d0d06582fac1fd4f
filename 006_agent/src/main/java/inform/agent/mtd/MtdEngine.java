package inform.agent.mtd;

import inform.agent.mtd.nodes.ServerNode;

/**
 * The metadata engine.
 */
public class MtdEngine {
    private static volatile ServerNode serverNode;

    /**
     * Makes the node the server's own, as the agent does when it starts.
     */
    public static void setServerNode(ServerNode node) {
        serverNode = node;
    }

    public static ServerNode serverNode() {
        return serverNode;
    }
}
