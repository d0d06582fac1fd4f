package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/converters) for a node list of the commercial word-processing library: the nodes
 * that getChildNodes found.
 */
public class NodeCollection
{
	private final List<Node> nodes;

	NodeCollection( List<Node> nodes )
	{
		this.nodes = new ArrayList<>( nodes );
	}

	/**
	 * Removes every node of the list from the document.
	 */
	public void clear()
	{
		for( Node node : nodes )
			node.remove();
		nodes.clear();
	}
}
