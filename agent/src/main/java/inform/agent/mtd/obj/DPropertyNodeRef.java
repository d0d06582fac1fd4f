/*
 * Behaves like DPropertyMetadataNode except that emptiness means only that the value is 0.
 */
package inform.agent.mtd.obj;

/**
 * A reference to a metadata node; 0 refers to none.
 */
public class DPropertyNodeRef extends DPropertyMetadataNode
{
	public DPropertyNodeRef(DProperty object, String name, int propOptions)
	{
		super(object, name, propOptions);
	}

	@Override
	public boolean isEmpty()
	{
		return value == 0;
	}
}
