/*
 * Stores a boolean with a default and reads and writes it in tagged and text form. Options 4096
 * and 8192 turn the tag into a presence flag: its appearance means true or false respectively, and
 * it is written only for that value.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

/**
 * Логическая проперти
 */
@SuppressWarnings({"UnusedDeclaration"})
public class DPropertyBool extends DProperty
{
	/**
	 * Проперти с ложным значением по умолчанию
	 * @param object Владелец
	 * @param name Имя
	 * @param propOptions Опции
	 */
	public DPropertyBool(DProperty object, String name, int propOptions)
	{
		this(object, name, propOptions, false);
	}

	/**
	 * Конструктор проперти
	 * @param object Владелец
	 * @param name Имя
	 * @param propOptions Опции
	 * @param defaultValue Значение по умолчанию
	 */
	public DPropertyBool(DProperty object, String name, int propOptions, boolean defaultValue)
	{
		super(object, name, propOptions);
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}

	public boolean getValue()
	{
		return this.value;
	}

	public void setValue(boolean value)
	{
		this.value = value;
	}

	public void assignValue(Object value)
	{
		this.value = ValueCaster.toBoolean(value);
	}

	@Override
	public boolean isDefault()
	{
		// Only bit 2 lets a value count as default. Without it every storable value is written.
		return checkPropOptions(2) && this.value == this.defaultValue;
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// For presence-flag options the tag's payload is not read; reaching this call is itself
		// the value.
		if (checkPropOptions(4096))
			this.value = true;
		else if (checkPropOptions(8192))
			this.value = false;
		else
			this.value = in.getBoolean();
	}

	@Override
	protected void doAssign(DItem source)
	{
		if (checkAssignType(source, getClass()))
			this.value = ((DPropertyBool) source).value;
	}

	@Override
	public void loadScriptValue(Object obj)
	{
		value = ValueCaster.toBoolean(obj);
	}

	@Override
	public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException
	{
		// Example with options 4098 and default false: true is not default and writes an empty
		// tag. false is default and writes nothing, so a load that never sees the tag keeps false.
		if (!isStorable() || isDefault()) return;
		if (checkPropOptions(4096))
		{
			if (value)
				out.putEmpty(tag);
		} else if (checkPropOptions(8192))
		{
			if (!value)
				out.putEmpty(tag);
		} else
			out.putBool(tag, value);
	}

	@Override
	public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
	{
		addComma(textContentAddProp(textOptions, out, level, name, value), needComma);
		return 1;
	}

	protected boolean value,
	defaultValue;
}
