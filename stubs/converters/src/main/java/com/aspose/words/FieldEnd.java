package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

/**
 * Stand-in (stubs/converters) for the field mark of the commercial word-processing library that
 * ends a field.
 */
public class FieldEnd extends FieldChar
{
	FieldEnd( XmlObject xml )
	{
		super( xml );
	}

	@Override
	public int getNodeType()
	{
		return NodeTypes.FIELD_END;
	}

	@Override
	int visit( DocumentVisitor visitor )
	{
		return visitor.visitFieldEnd( this );
	}
}
