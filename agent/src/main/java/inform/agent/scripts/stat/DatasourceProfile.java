package inform.agent.scripts.stat;

/**
 * One datasource of a profiled script run: its uid in the datamodel, its table node, the filter
 * and the module that opened it.
 */
public record DatasourceProfile(int uid, double nodeId, double filterId, double moduleId) {
}
