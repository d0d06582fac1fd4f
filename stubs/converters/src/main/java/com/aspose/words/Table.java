package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

/**
 * Stand-in (stubs/converters) for a table (w:tbl) of the commercial word-processing library's
 * document tree; its children are the paragraphs of its cells, row by row.
 */
public class Table extends CompositeNode
{
	Table( XmlObject xml )
	{
		super( xml );
	}

	@Override
	public int getNodeType()
	{
		return NodeTypes.TABLE;
	}

	@Override
	int visit( DocumentVisitor visitor )
	{
		int result = visitor.visitTableStart( this );
		// a table the visitor removed is not entered
		return result != 0 || parent == null ? result : visitChildren( visitor );
	}
}
