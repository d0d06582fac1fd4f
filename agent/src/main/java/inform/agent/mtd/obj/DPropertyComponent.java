/*
 * An integer property naming a component of the enclosing container. Its text form is the number
 * followed by a comment describing the component found with that id.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;

/**
 * Компонент данной формы
 */
@SuppressWarnings({"UnusedDeclaration"})
public class DPropertyComponent extends DPropertyInt
{
	/**
	 * Конструктор проперти
	 * @param object Владелец
	 * @param name Имя
	 */
	public DPropertyComponent(DProperty object, String name)
	{
		super(object, name, 32770, 0);
	}

	@Override
	public int storeTextContent(int textOptions, StringBuilder out, int level, boolean needComma)
	{
		DComponentContainer componentContainer = null;
		// Climbs owners until one is a container or is a component owned by a container. If none
		// is found, no comment is added.
		for (DProperty object = this.object; object != null; object = object.object)
		{
			if (object instanceof DComponentContainer)
			{
				componentContainer = (DComponentContainer) object;
				break;
			} else if (object instanceof DComponent)
			{
				DComponent owner = ((DComponent) object).getOwner();
				if (owner instanceof DComponentContainer)
				{
					componentContainer = (DComponentContainer) owner;
					break;
				}
			}
		}

		// The base writes the number without its comma, so the comment lands before the comma
		// added below.
		super.storeTextContent(textOptions, out, level, false);
		NonVisualComponent component = (componentContainer != null)
				? componentContainer.findComponent(value, componentClass) : null;
		if (component != null)
		{
			out.append("/*").append(component.getDescription());
			if (!Strings.isVoid(component.scriptName.value))
				out.append(" [").append(component.scriptName.value).append(']');
			out.append("*/");
		}
		addComma(out, needComma);

		return 1;
	}

	protected Class componentClass = null;
}
