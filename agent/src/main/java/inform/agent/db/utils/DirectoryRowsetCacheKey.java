package inform.agent.db.utils;

/**
 * The key of a cached directory rowset: the directory node and the filter it was read with.
 */
public record DirectoryRowsetCacheKey(double nodeId, double filterId) {
}
