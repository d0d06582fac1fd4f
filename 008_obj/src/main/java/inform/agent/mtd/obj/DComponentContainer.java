package inform.agent.mtd.obj;

/**
 * A component that other components belong to: properties find their container through it.
 */
public class DComponentContainer extends DComponent
{
	public DComponentContainer(DProperty object, String name, int propOptions)
	{
		super(object, name, propOptions);
	}
}
