package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

/**
 * Stand-in (stubs/converters) for the field mark of the commercial word-processing library that
 * starts a field (its code follows).
 */
public class FieldStart extends FieldChar
{
	FieldStart( XmlObject xml )
	{
		super( xml );
	}

	@Override
	public int getNodeType()
	{
		return NodeTypes.FIELD_START;
	}

	@Override
	int visit( DocumentVisitor visitor )
	{
		return visitor.visitFieldStart( this );
	}
}
