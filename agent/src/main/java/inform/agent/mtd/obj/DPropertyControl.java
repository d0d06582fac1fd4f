/*
 * An integer property holding a control id. In text it writes the control's script name when the
 * enclosing container finds a control with a non-empty one, and otherwise the plain number.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;

public class DPropertyControl extends DPropertyInt
{
	/**
	 * Конструктор проперти
	 * @param object Владелец
	 * @param name Имя
	 */
	public DPropertyControl(DProperty object, String name)
	{
		super(object, name, 32770, 0);
	}

	@Override
	public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
	{
		DComponentContainer componentContainer = getComponentContainer();
		DControl control = (componentContainer != null) ? componentContainer.findControl(value) : null;
		if ((control == null) || Strings.isVoid(control.scriptName.value))
			return super.storeTextContent(textOptions, out, level, needComma);
		addComma(textContentAddProp(textOptions, out, level, name,
				control.scriptName.value), needComma);
		return 1;
	}
}
