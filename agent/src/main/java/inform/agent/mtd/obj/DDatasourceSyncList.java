/*
 * Adds no behaviour of its own; the 1 passed to the parent constructor is its only difference.
 */
package inform.agent.mtd.obj;

/**
 * Datasources of a launched node kept in step with datasources of this form; stored as
 * {@link DParameterSyncList} is, under the inner tag 1.
 */
public class DDatasourceSyncList extends DParameterSyncList
{
	public DDatasourceSyncList(DProperty object, String name)
	{
		super(object, name, 1);
	}
}
