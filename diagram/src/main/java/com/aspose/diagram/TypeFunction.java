/*
 * Formula function TYPE; passes the buffer and offset on to TypedNamedFunction with that name.
 */
package com.aspose.diagram;

/**
 * Class TypeFunction.
 */
class TypeFunction extends TypedNamedFunction
{
	public TypeFunction(byte[] buffer, int offset) throws Exception
	{
	    super(buffer, offset, "TYPE");
	}
}
