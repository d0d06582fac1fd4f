/*
 * Formula function TIMEVALUE; passes the buffer and offset on to TypedNamedFunction with that
 * name.
 */
package com.aspose.diagram;

/**
 * Class TimeValueFunction.
 */
class TimeValueFunction extends TypedNamedFunction
{
	public TimeValueFunction(byte[] buffer, int offset) throws Exception
	{
	    super(buffer, offset, "TIMEVALUE");
	}
}
