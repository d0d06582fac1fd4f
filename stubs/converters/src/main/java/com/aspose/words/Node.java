package com.aspose.words;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

/**
 * Stand-in (stubs/converters) for a node of the commercial word-processing library's document
 * tree: one element of the WordprocessingML that Apache POI reads. Removing or moving a node
 * changes that XML.
 */
public abstract class Node
{
	final XmlObject xml;
	CompositeNode parent;

	Node( XmlObject xml )
	{
		this.xml = xml;
	}

	/**
	 * The kind of node, one of the NodeTypes constants.
	 */
	public abstract int getNodeType();

	/**
	 * Visits this node; 0 goes on.
	 */
	abstract int visit( DocumentVisitor visitor );

	public Node getNextSibling()
	{
		if( parent == null )
			return null;
		int index = parent.children.indexOf( this );
		return index + 1 < parent.children.size() ? parent.children.get( index + 1 ) : null;
	}

	/**
	 * Takes the node out of the document; a node already out stays out.
	 */
	public void remove()
	{
		if( parent == null )
			return;
		parent.children.remove( this );
		parent = null;
		try( XmlCursor cursor = xml.newCursor() )
		{
			cursor.removeXml();
		}
	}
}
