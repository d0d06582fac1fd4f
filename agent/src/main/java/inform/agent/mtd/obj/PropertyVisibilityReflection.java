/*
 * A single-method callback that an owner implements so that property storage can ask it about each
 * of its properties in turn.
 */
package inform.agent.mtd.obj;

/**
 * An owner that decides itself which of its properties are stored.
 */
public interface PropertyVisibilityReflection
{
	boolean isPropVisible(DProperty property);
}
