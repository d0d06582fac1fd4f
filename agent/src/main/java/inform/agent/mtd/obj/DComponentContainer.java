/*
 * The lookup contract that properties use to resolve ids. DForm answers it by searching its own
 * component and control lists, and passes datasource and parameter lookups on to its datamodel.
 */
package inform.agent.mtd.obj;

/**
 * A component that other components belong to: properties find their container through it, and
 * through it the components, controls, datasources and parameters they refer to by id.
 */
public abstract class DComponentContainer extends DComponent
{
	public DComponentContainer(DProperty object, String name, int propOptions)
	{
		super(object, name, propOptions);
	}

	/**
	 * The component with the id (and of the class, when one is given), or null.
	 */
	public abstract NonVisualComponent findComponent(int id, Class cls);

	/**
	 * DForm returns null when no control has the id.
	 */
	public abstract DControl findControl(int id);

	public abstract DDatasource findDatasource(int uid);

	public abstract DParameter findParameter(int id);
}
