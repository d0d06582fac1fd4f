package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

/**
 * Stand-in (stubs/converters) for a node with child nodes in the commercial word-processing
 * library's document tree.
 */
public abstract class CompositeNode extends Node
{
	final List<Node> children = new ArrayList<>();

	CompositeNode( XmlObject xml )
	{
		super( xml );
	}

	void add( Node child )
	{
		child.parent = this;
		children.add( child );
	}

	public boolean hasChildNodes()
	{
		return !children.isEmpty();
	}

	public Node getLastChild()
	{
		return children.isEmpty() ? null : children.get( children.size() - 1 );
	}

	/**
	 * The nodes of the type below this one: its children, or with deep all its descendants.
	 */
	public NodeCollection getChildNodes( int nodeType, boolean deep )
	{
		List<Node> found = new ArrayList<>();
		collect( nodeType, deep, found );
		// The collection is a snapshot taken now, so nodes added or removed later do not show in
		// it, unlike the real library, whose node collections are live.
		return new NodeCollection( found );
	}

	private void collect( int nodeType, boolean deep, List<Node> found )
	{
		for( Node child : children )
		{
			if( child.getNodeType() == nodeType )
				found.add( child );
			if( deep && child instanceof CompositeNode )
				( ( CompositeNode ) child ).collect( nodeType, true, found );
		}
	}

	/**
	 * Shows the visitor this node's descendants in document order; true when the visit went to
	 * the end.
	 */
	public boolean accept( DocumentVisitor visitor )
	{
		return visit( visitor ) == 0;
	}

	/**
	 * Visits the children; those removed meanwhile are skipped, those moved here are visited too.
	 */
	int visitChildren( DocumentVisitor visitor )
	{
		for( Node child : new ArrayList<>( children ) )
		{
			if( child.parent != this )
				continue;
			int result = child.visit( visitor );
			if( result != 0 )
				return result;
		}
		return 0;
	}
}
