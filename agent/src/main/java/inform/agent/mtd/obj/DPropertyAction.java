/*
 * An int property with the fixed options 32770. It adds no behaviour to DPropertyInt.
 */
package inform.agent.mtd.obj;

/**
 * The number of a standard action that a menu item runs; 0 runs none.
 */
public class DPropertyAction extends DPropertyInt
{
	public DPropertyAction(DProperty object, String name)
	{
		super(object, name, 32770);
	}
}
