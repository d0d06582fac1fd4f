package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

/**
 * Stand-in (stubs/converters) for a run of text (w:r) in the commercial word-processing library's
 * document tree; the code of a field is a run too.
 */
public class Run extends Node
{
	Run( XmlObject xml )
	{
		super( xml );
	}

	@Override
	public int getNodeType()
	{
		return NodeTypes.RUN;
	}

	@Override
	int visit( DocumentVisitor visitor )
	{
		return visitor.visitRun( this );
	}
}
