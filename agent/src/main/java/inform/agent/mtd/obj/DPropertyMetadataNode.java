/*
 * A double-valued node id whose only addition to DPropertyDouble is its text comment, which comes
 * from the engine's node lookup.
 */
package inform.agent.mtd.obj;

import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.Node;

/**
 * The id of a metadata node (a double); its text comment names the node when the engine knows it.
 */
public class DPropertyMetadataNode extends DPropertyDouble
{
	public DPropertyMetadataNode(DProperty object, String name, int propOptions)
	{
		super(object, name, propOptions);
	}

	public DPropertyMetadataNode(DProperty object, String name, int propOptions, double defaultValue)
	{
		super(object, name, propOptions, defaultValue);
	}

	@Override
	protected String getComment()
	{
		// A value of 0 skips the lookup, and a null node gives no comment, so text output still
		// works for ids the engine does not know.
		Node node = (value != 0) ? MtdEngine.getNode(value) : null;
		return (node != null) ? node.getName() : null;
	}
}
