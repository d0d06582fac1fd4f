package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

/**
 * Stand-in (stubs/converters) for the field mark of the commercial word-processing library that
 * separates a field's code from its result.
 */
public class FieldSeparator extends FieldChar
{
	FieldSeparator( XmlObject xml )
	{
		super( xml );
	}

	@Override
	public int getNodeType()
	{
		return NodeTypes.FIELD_SEPARATOR;
	}

	@Override
	int visit( DocumentVisitor visitor )
	{
		return visitor.visitFieldSeparator( this );
	}
}
