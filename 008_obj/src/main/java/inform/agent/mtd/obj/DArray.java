package inform.agent.mtd.obj;

/**
 * A list of unnamed items (option 16). Default, under option 2, while it holds no item.
 */
public class DArray extends DObject
{
	public DArray(DProperty object, String name)
	{
		this(object, name, 0);
	}

	public DArray(DProperty object, String name, int propOptions)
	{
		super(object, name, propOptions | 16);
	}

	@Override
	public boolean isDefault()
	{
		return checkPropOptions(2) && properties.isEmpty();
	}
}
