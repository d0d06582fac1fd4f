package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

/**
 * Text deleted while changes were tracked (w:del), a node of the word-processing stand-in
 * (stubs/converters) that visitors are not shown.
 */
class TrackedDeletion extends Node
{
	TrackedDeletion( XmlObject xml )
	{
		super( xml );
	}

	@Override
	public int getNodeType()
	{
		return NodeTypes.TRACKED_DELETION;
	}

	@Override
	int visit( DocumentVisitor visitor )
	{
		return 0;
	}
}
