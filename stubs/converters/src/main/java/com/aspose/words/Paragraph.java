package com.aspose.words;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

/**
 * Stand-in (stubs/converters) for a paragraph (w:p) of the commercial word-processing library's
 * document tree; its children are its runs and field marks.
 */
public class Paragraph extends CompositeNode
{
	Paragraph( XmlObject xml )
	{
		super( xml );
	}

	@Override
	public int getNodeType()
	{
		return NodeTypes.PARAGRAPH;
	}

	@Override
	int visit( DocumentVisitor visitor )
	{
		int result = visitChildren( visitor );
		return result != 0 ? result : visitor.visitParagraphEnd( this );
	}

	/**
	 * Moves the node, with its XML, to the start of this paragraph (after its properties).
	 */
	public void prependChild( Node node )
	{
		if( node.parent != null )
			node.parent.children.remove( node );
		try( XmlCursor from = node.xml.newCursor(); XmlCursor to = xml.newCursor() )
		{
			if( to.toFirstChild() )
			{
				if( "pPr".equals( to.getName().getLocalPart() ) && !to.toNextSibling() )
				{
					to.toParent();
					to.toEndToken();
				}
			}
			else
			{
				to.toEndToken();
			}
			from.moveXml( to );
		}
		node.parent = this;
		children.add( 0, node );
	}
}
