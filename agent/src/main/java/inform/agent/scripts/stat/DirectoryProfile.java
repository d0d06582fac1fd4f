package inform.agent.scripts.stat;

/**
 * One directory read by a profiled script run, and the module that read it.
 */
public record DirectoryProfile(double nodeId, double moduleId) {
}
