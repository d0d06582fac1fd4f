/*
 * Formula function TYPEDESC; passes the buffer and offset on to TypedNamedFunction with that name.
 */
package com.aspose.diagram;

/**
 * Class TypeDescFunction.
 */
class TypeDescFunction extends TypedNamedFunction
{
	public TypeDescFunction(byte[] buffer, int offset) throws Exception
	{
	    super(buffer, offset, "TYPEDESC");
	}
}
