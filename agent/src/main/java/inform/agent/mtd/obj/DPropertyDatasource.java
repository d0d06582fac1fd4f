/*
 * Keeps a datasource uid as an int. For DSL text, it supplies the script name of the matching
 * datasource as a comment.
 */
package inform.agent.mtd.obj;

import inform.adt.Strings;

/**
 * The uid of a datasource of the form's datamodel; its text comment is the datasource's script
 * name.
 */
public class DPropertyDatasource extends DPropertyInt
{
	public DPropertyDatasource(DProperty object, String name)
	{
		super(object, name, 32770);
	}

	@Override
	protected String getComment()
	{
		// A value of 0 means no datasource, so no lookup is made. A uid not found in the
		// container, or a datasource with a void script name, also gives no comment.
		DComponentContainer container = (value != 0) ? getComponentContainer() : null;
		DDatasource ds = (container != null) ? container.findDatasource(value) : null;
		return (ds != null && !Strings.isVoid(ds.scriptName.value)) ? ds.scriptName.value : null;
	}
}
