/*
 * Formula function TEXTWIDTH; passes the buffer and offset on to TypedNamedFunction with that
 * name.
 */
package com.aspose.diagram;

/**
 * Class TextWidthFunction.
 */
class TextWidthFunction extends TypedNamedFunction
{
	public TextWidthFunction(byte[] buffer, int offset) throws Exception
	{
	    super(buffer, offset, "TEXTWIDTH");
	}
}
