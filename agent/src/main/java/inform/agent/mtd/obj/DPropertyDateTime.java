package inform.agent.mtd.obj;

import inform.adt.DateTime;
import inform.agent.db.types.ValueCaster;

import java.util.Date;

/**
 * Проперти даты и времени, хранимой как double
 */
@SuppressWarnings({"UnusedDeclaration"})
public class DPropertyDateTime extends DPropertyDouble
{
	/**
	 * Конструктор проперти
	 * @param object Владелец
	 * @param name Имя
	 * @param propOptions Опции
	 */
	public DPropertyDateTime(DProperty object, String name, int propOptions)
	{
		super(object, name, propOptions);
	}

	/**
	 * Конструктор проперти
	 * @param object Владелец
	 * @param name Имя
	 * @param propOptions Опции
	 * @param defaultValue Значение по умолчанию
	 */
	public DPropertyDateTime(DProperty object, String name, int propOptions, double defaultValue)
	{
		super(object, name, propOptions, defaultValue);
	}

	@Override
	public void loadScriptValue(Object obj)
	{
		// ValueCaster.toDate(obj).getTime() gives milliseconds since the Unix epoch, which
		// fromUnixTime turns into the stored double form.
		value = DateTime.fromUnixTime(ValueCaster.toDate(obj).getTime());
	}

	@Override
	public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
	{
		// The double is converted to a Date and back so that it can be printed as a quoted log
		// string. The result is one output entry.
		Date date = ValueCaster.toDate(value);
		addComma(addComment(addTextShiftLn(textOptions, out, level).append(name).append(": ").append('"').
						append(DateTime.toLogString(DateTime.fromUnixTime(date.getTime()))).append('"'),
						getComment()), needComma);
		return 1;
	}
}
