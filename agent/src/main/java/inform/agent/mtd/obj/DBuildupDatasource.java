/*
 * Passes node type 5 and the script constructor name MtdForm.buildupDatasource to DDatasource, and
 * adds nothing else.
 */
package inform.agent.mtd.obj;

/**
 * A datasource that builds its rows up from other datasources (node type 5).
 */
public class DBuildupDatasource extends DDatasource
{
	public DBuildupDatasource(DProperty object, DDatamodelNode parent)
	{
		super(object, 5, parent, "MtdForm.buildupDatasource");
	}
}
