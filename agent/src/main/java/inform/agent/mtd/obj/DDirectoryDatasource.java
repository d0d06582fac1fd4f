/*
 * Passes node type 4 and the script constructor name MtdForm.directoryDatasource to DDatasource,
 * and adds nothing else.
 */
package inform.agent.mtd.obj;

/**
 * A datasource over a directory (node type 4).
 */
public class DDirectoryDatasource extends DDatasource
{
	public DDirectoryDatasource(DProperty object, DDatamodelNode parent)
	{
		super(object, 4, parent, "MtdForm.directoryDatasource");
	}
}
