/*
 * Base type of form parts, able to find the component it sits in.
 */
package inform.agent.mtd.obj;

/**
 * Base of form components.
 */
public class DComponent extends DObject
{
	public DComponent(DProperty object, String name, int propOptions)
	{
		super(object, name, propOptions);
	}

	/**
	 * The nearest component up the owner chain, or null.
	 */
	public DComponent getOwner()
	{
		// The walk starts at the direct owner, not at this object, and the first DComponent found
		// wins.
		for (DProperty p = object; p != null; p = p.object)
			if (p instanceof DComponent)
				return (DComponent) p;
		return null;
	}
}
