/*
 * Holds a datamodel node's children. Each child is the DDatamodelNode object the script built, so
 * script items are not copied. Assigning from another list rebuilds every node through the owner's
 * datamodel.
 */
package inform.agent.mtd.obj;

/**
 * The child nodes of a datamodel node. In DSL text the datasources are built with their MtdForm
 * constructors and listed by name; assigning them to a node of a datamodel builds that datamodel's
 * own nodes.
 */
public class DDatasources extends DArray
{
	public DDatasources(DDatamodelNode owner)
	{
		super(owner, "datasources", 2);
		this.owner = owner;
	}

	/**
	 * Asks each child node in list order and returns the first non-null answer. Items that are not
	 * datamodel nodes are skipped, and the result is null when no child answers.
	 */
	public DDatamodelNode find(int uid)
	{
		for (DProperty p : properties)
			if (p instanceof DDatamodelNode)
			{
				DDatamodelNode node = ((DDatamodelNode) p).find(uid);
				if (node != null)
					return node;
			}
		return null;
	}

	/**
	 * Takes a node that the script built (MtdForm.datasource and the like).
	 */
	@Override
	public DProperty loadScriptArrayItem(Object obj)
	{
		// Any other script value is rejected with an exception that names this array.
		if (!(obj instanceof DDatamodelNode))
			throw new IllegalArgumentException("A datasource (MtdForm.datasource) is expected in " + name);
		return (DDatamodelNode) obj;
	}

	@Override
	protected void doAssign(DItem source)
	{
		if (checkAssignType(source, getClass()))
			for (DProperty p : ((DDatasources) source).properties)
			{
				DDatamodelNode sourceNode = (DDatamodelNode) p;
				// The copy is created by the owner's datamodel with the source's node type and
				// this list's owner as parent, so it belongs to this datamodel and not the
				// source's. It is then assigned from the source node and appended after any
				// existing items.
				DDatamodelNode node = owner.getDatamodel().createNode(sourceNode.nodeType.value, owner);
				node.assign(sourceNode);
				properties.add(node);
			}
	}

	protected final DDatamodelNode owner;
}
