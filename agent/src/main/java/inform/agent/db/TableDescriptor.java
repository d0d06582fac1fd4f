/*
 * A registry of table descriptions keyed by node id, filled by the constructor itself: creating a
 * TableDescriptor is what makes getIfExists find it. The registry is a ConcurrentHashMap, so
 * descriptions can be registered and looked up from several threads.
 */
package inform.agent.db;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The description of a table node: its fields and whether it keeps periodic (dated) values.
 * Described tables are known by their node id.
 */
public class TableDescriptor {
    private static final Map<Double, TableDescriptor> tables = new ConcurrentHashMap<>();

    private final double nodeId;
    private final boolean hasPeriodicStorage;
    private final Map<Integer, FieldDescriptor> fields = new LinkedHashMap<>();

    /**
     * Describes the table node and makes the description known under the node id.
     */
    public TableDescriptor(double nodeId, boolean hasPeriodicStorage, FieldDescriptor... fields) {
        this.nodeId = nodeId;
        this.hasPeriodicStorage = hasPeriodicStorage;
        for (FieldDescriptor field : fields) {
            // A later field with the same id replaces the earlier one but keeps its position in
            // the order.
            this.fields.put(field.getId(), field);
        }
        // A second descriptor for the same node id replaces the first in the registry.
        tables.put(nodeId, this);
    }

    /**
     * The description of the table node, or null when the table is not described.
     */
    public static TableDescriptor getIfExists(double nodeId) {
        return tables.get(nodeId);
    }

    public boolean isHasPeriodicStorage() {
        return hasPeriodicStorage;
    }

    /**
     * The field with the id, or null.
     */
    public FieldDescriptor getFieldDescriptor(int fieldId) {
        return fields.get(fieldId);
    }
}
