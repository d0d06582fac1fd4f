/*
 * A string property with the fixed options 2097154. It adds nothing to DPropertyString.
 */
package inform.agent.mtd.obj;

/**
 * The list of record operations that may be performed, as text.
 */
public class DPropertySecurity extends DPropertyString
{
	public DPropertySecurity(DProperty object, String name)
	{
		super(object, name, 2097154);
	}
}
