/*
 * An agreement subject with no name of its own (null). It writes only its six properties, in fixed
 * tag order 1 to 6. No load override is defined here, so a change to a tag number here must be
 * matched on the reading side.
 */
package inform.agent.mtd.obj;

import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A subject of an agreement: its name, where its value comes from (datasource, component, field)
 * and whether it agrees upwards and downwards (tags 1 to 6, as DAgreementSubjList reads them).
 */
public class DAgreementSubj extends DObject
{
	public DAgreementSubj(DProperty object)
	{
		super(object, null, 32);
	}

	@Override
	public void storeTaggedContent(TaggedWriter out) throws IOException
	{
		name.storeTaggedContentAs(1, out);
		datasourceId.storeTaggedContentAs(2, out);
		componentId.storeTaggedContentAs(3, out);
		fieldId.storeTaggedContentAs(4, out);
		agreesUp.storeTaggedContentAs(5, out);
		agreesDown.storeTaggedContentAs(6, out);
	}

	protected final DPropertyString name = new DPropertyString(this, "name", 2097154);
	protected final DPropertyInt datasourceId = new DPropertyInt(this, "datasourceId", 32770);
	protected final DPropertyInt componentId = new DPropertyInt(this, "componentId", 32770);
	protected final DPropertyInt fieldId = new DPropertyInt(this, "fieldId", 32770);
	/**
	 * Both flags start false until loaded or assigned.
	 */
	protected final DPropertyBool agreesUp = new DPropertyBool(this, "agreesUp", 4098, false);
	protected final DPropertyBool agreesDown = new DPropertyBool(this, "agreesDown", 4098, false);
}
