/*
 * An array property that always carries option 16, whatever options its caller passes. Without an
 * item factory, loading script items and assigning both fall back to DObject. With one, every item
 * is built through the factory with this array as its owner, both from script values and when
 * copying another array.
 */
package inform.agent.mtd.obj;

import java.util.function.Function;

/**
 * A list of unnamed items (option 16). Default, under option 2, while it holds no item. An array
 * given the constructor of its items builds them from script values and copies them on assign.
 */
public class DArray extends DObject
{
	public DArray(DProperty object, String name)
	{
		this(object, name, 0);
	}

	public DArray(DProperty object, String name, int propOptions)
	{
		this(object, name, propOptions, null);
	}

	public DArray(DProperty object, String name, int propOptions, Function<DArray, ? extends DProperty> itemFactory)
	{
		// The OR keeps the caller's options and adds 16. For example, 2 becomes 18.
		super(object, name, propOptions | 16);
		this.itemFactory = itemFactory;
	}

	@Override
	public boolean isDefault()
	{
		// Both conditions are needed: without option 2, even an empty array is not default.
		return checkPropOptions(2) && properties.isEmpty();
	}

	@Override
	public DProperty loadScriptArrayItem(Object value)
	{
		if (itemFactory == null)
			return super.loadScriptArrayItem(value);
		// The factory supplies a fresh item, which then takes the script value.
		DProperty item = itemFactory.apply(this);
		item.loadScriptValue(value);
		return item;
	}

	@Override
	protected void doAssign(DItem source)
	{
		if (itemFactory == null)
		{
			super.doAssign(source);
			return;
		}
		// When the type check fails, nothing is copied. Otherwise each source item is copied into
		// a fresh factory item rather than shared, and appended after any items already present.
		if (checkAssignType(source, getClass()))
			for (DProperty sourceItem : ((DArray) source).properties)
			{
				DProperty item = itemFactory.apply(this);
				item.assign(sourceItem);
				properties.add(item);
			}
	}

	private final Function<DArray, ? extends DProperty> itemFactory;
}
