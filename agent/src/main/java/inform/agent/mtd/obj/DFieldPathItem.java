/*
 * A field-path step holding only a field id; its own name is null.
 */
package inform.agent.mtd.obj;

/**
 * One step of a field path: the field (of the table reached so far) that leads on.
 */
public class DFieldPathItem extends DObject
{
	public DFieldPathItem(DProperty object)
	{
		super(object, null, 32);
	}

	protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32768);
}
