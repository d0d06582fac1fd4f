/*
 * Forms the property tree: each property names its owner, and building one with an owner calls the
 * owner's registerProperty. That method keeps an ordered list of children and, for non-array
 * owners, a by-name map. Bits in propOptions, tested through checkPropOptions, decide the array,
 * item, hex, storable, scriptable and default-skipping behaviour. Subclasses supply isDefault and
 * value input and output, and storeTextContentProperties walks the ordered list to write each
 * qualifying child as text.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Базовый класс для всех пропертей
 */
@SuppressWarnings({"UnusedDeclaration"})
public abstract class DProperty extends DItem
{
	/**
	 * Конструктор для неименованных и неинициализированных значений
	 */
	public DProperty()
	{
		this.object = null;
		this.name = null;
		this.propOptions = 0;
	}

	/**
	 * Конструктор
	 * @param object Владелец проперти
	 * @param name Имя
	 * @param propOptions Опции
	 */
	public DProperty(DProperty object, String name, int propOptions)
	{
		this.object = object;
		this.name = name;
		this.propOptions = propOptions;
		if (object != null)
			object.registerProperty(this);
	}

	// Returns the owner if it is a container, else the container of a component owner, else asks
	// the owner in turn. A property with no owner yields null.
	public DComponentContainer getComponentContainer()
	{
		if (object instanceof DComponentContainer)
			return (DComponentContainer) object;
		if (object instanceof DComponent)
		{
			DComponent owner = ((DComponent) object).getOwner();
			if (owner instanceof DComponentContainer)
				return (DComponentContainer) owner;
		}
		return (object != null) ? object.getComponentContainer() : null;
	}

	@Override
	public boolean isEmpty()
	{
		return false;
	}

	public abstract boolean isDefault();

	/**
	 * Проверяет опции
	 * @param value Проверяемые опции
	 * @return проверка пройдена (имеет все эти опции)
	 */
	public boolean checkPropOptions(int value)
	{
		// All requested bits must be set: with propOptions 4098, a value of 2 passes, while
		// 4096|8192 fails.
		return ((propOptions & value) == value);
	}

	/**
	 * Эта проперти является массивом?
	 * @return эта проперти является массивом
	 */
	public boolean isArray()
	{
		return checkPropOptions(16);
	}

	/**
	 * Эта проперти является элементом массива?
	 * @return эта проперти является элементом массива
	 */
	public boolean isItem()
	{
		return checkPropOptions(32);
	}


	public boolean isHexFormat()
	{
		return checkPropOptions(16384);
	}

	// Checks in priority order. An owner implementing PropertyVisibilityReflection decides alone;
	// otherwise bit 8 blocks storing; otherwise a linked boolean must equal storableByValue.
	public boolean isStorable()
	{
		if (object instanceof PropertyVisibilityReflection)
			return ((PropertyVisibilityReflection) object).isPropVisible(this);

		if (checkPropOptions(8))
			return false;

		if (storableBy != null)
			return storableBy.value == storableByValue;

		return true;
	}

	public void setStorable(boolean value)
	{
		if (value)
			propOptions &= ~8;
		else
			propOptions |= 8;
	}

	public boolean scriptable()
	{
		return !checkPropOptions(4);
	}

	public void setScriptable(boolean value)
	{
		if (value)
			propOptions &= ~4;
		else
			propOptions |= 4;
	}

	public void setStorableBy(DPropertyBool storableBy, boolean storableByValue)
	{
		this.storableBy = storableBy;
		this.storableByValue = storableByValue;
	}

	public void registerProperty(DProperty property)
	{
		// Items return before the name checks, so unnamed array elements never throw here. They
		// are also not added to properties.
		if (property.isItem())
			return;
		if (!isArray())
		{
			if (Strings.isVoid(property.name))
				throw new IllegalArgumentException("The property must have a name specified");
			if (propertyByName.containsKey(property.name))
				throw new IllegalArgumentException("The property \""+property.name+"\" already exists");
			propertyByName.put(property.name, property);
		}
		// Bit 1 properties go before the first property lacking bit 1, and properties without bit
		// 64 go after the last one lacking it, which keeps bit 64 ones at the end. With [A(1), B,
		// C(64)], adding plain D gives [A, B, D, C], then adding E(1) gives [A, E, B, D, C].
		if (property.checkPropOptions(1))
		{
			int count = properties.size();
			for (int index = 0; index < count; ++index)
				if (!properties.get(index).checkPropOptions(1))
				{
					properties.add(index, property);
					return;
				}
		} else if (!property.checkPropOptions(64))
		{
			for (int index = properties.size()-1; index >= 0; --index)
				if (!properties.get(index).checkPropOptions(64))
				{
					properties.add(index+1, property);
					return;
				}
		}
		properties.add(property);
	}

	public final void storeTaggedContentIf(int tag, TaggedWriter out) throws IOException
	{
		if (checkPropOptions(2) && isDefault())
			return;
		storeTaggedContentAs(tag, out);
	}

	public int storeTextContentProperties(int textOptions, StringBuilder out, int level)
	{
		ArrayList<DProperty> props = (textOptions & 1) != 0 ? new ArrayList<DProperty>() : null;
		int outputCount = 0;
		int count = 0;
		// With bit 1 in textOptions the qualifying children are gathered first. If more than one
		// qualifies and this property lacks option 256, bit 1 is cleared before they are written.
		// A child's own option 128 adds bit 1 back for that child.
		boolean forceInOneLine = checkPropOptions(256);
		for (DProperty property : properties)
		{
			if (!property.isStorable() || !property.scriptable())
				continue;
			if (property.checkPropOptions(2) && property.isDefault())
				continue;
			if (props != null)
			{
				props.add(property);
				continue;
			}
			if (count != 0)
				out.append(',');
			++count;
			outputCount += property.storeTextContent(
					textOptions|(property.checkPropOptions(128) ? 1 : 0), out, level, false);
		}
		if (props != null)
		{
			if (!forceInOneLine && props.size() > 1)
				textOptions &= ~1;
			for (DProperty property : props)
			{
				if (count != 0)
					out.append(',');
				++count;
				outputCount += property.storeTextContent(
						textOptions|(property.checkPropOptions(128) ? 1 : 0), out, level, false);
			}
		}

		// With option 256 the result is capped at 1, so three written outputs report 1.
		return forceInOneLine ? ((outputCount > 1) ? 1 : outputCount) : outputCount;
	}

	protected final DProperty object;
	protected final String name;
	protected String[] aliases = null;
	protected int propOptions;
	protected final ArrayList<DProperty> properties = new ArrayList<DProperty>();
	protected final HashMap<String, DProperty> propertyByName = new HashMap<String, DProperty>();
	private DPropertyBool storableBy = null;
	private boolean storableByValue = true;

}
