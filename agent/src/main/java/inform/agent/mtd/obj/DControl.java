/*
 * A control whose script name is kept under the property name "name"; DForm stores it as tag 2 of
 * the control's part.
 */
package inform.agent.mtd.obj;

/**
 * A control of a form: a component with a place on it, known to scripts by its name.
 */
public class DControl extends DComponent
{
	public DControl(DProperty object, String name, int propOptions)
	{
		super(object, name, propOptions);
	}

	/**
	 * The Java field is scriptName, but the property is named "name".
	 */
	protected final DPropertyString scriptName = new DPropertyString(this, "name", 2097154);
}
