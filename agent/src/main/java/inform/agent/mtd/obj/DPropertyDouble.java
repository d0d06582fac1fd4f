/*
 * A double property with a default, stored in tagged form only when storable and not default, and
 * written as text with an optional comment from getComment.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;

import java.io.IOException;

/**
 * Проперти с плавающим значением
 */
@SuppressWarnings({"UnusedDeclaration"})
public class DPropertyDouble extends DProperty
{
	/**
	 * Конструктор проперти
	 * @param object Владелец
	 * @param name Имя
	 * @param propOptions Опции
	 */
	public DPropertyDouble(DProperty object, String name, int propOptions)
	{
		this(object, name, propOptions, 0.0d);
	}

	/**
	 * Конструктор проперти
	 * @param object Владелец
	 * @param name Имя
	 * @param propOptions Опции
	 * @param defaultValue Значение по умолчанию
	 */
	public DPropertyDouble(DProperty object, String name, int propOptions, double defaultValue)
	{
		super(object, name, propOptions);
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}

	@Override
	public boolean isEmpty()
	{
		// Emptiness ignores the default: a property defaulting to 1.5 is empty only when the value
		// is 0.0.
		return this.value == 0.0d;
	}

	@Override
	public boolean isDefault()
	{
		// Exact equality is used, so a value that differs from the default only by rounding still
		// counts as changed and is written.
		return checkPropOptions(2) && this.value == this.defaultValue;
	}

	@Override
	public void loadTaggedContent(TaggedReader in) throws IOException
	{
		// Unlike the boolean property there are no presence-flag options, so the double payload is
		// always read.
		this.value = in.getDouble();
	}

	@Override
	protected void doAssign(DItem source)
	{
		if (checkAssignType(source, getClass()))
			this.value = ((DPropertyDouble) source).value;
	}

	@Override
	public void loadScriptValue(Object obj)
	{
		this.value = ValueCaster.toDouble(obj);
	}

	@Override
	public void storeTaggedContentAs(int tag, TaggedWriter out) throws IOException
	{
		if (isStorable() && !isDefault())
			out.putDouble(tag, value);
	}

	@Override
	public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
	{
		addComma(addComment(textContentAddProp(textOptions, out, level, name, value), getComment()),
				needComma);
		return 1;
	}

	// Returns null here; subclasses may override it to attach a comment to the text output.
	protected String getComment()
	{
		return null;
	}

	protected double value,
	defaultValue;
}
