/*
 * Builds a TypedNamedFunction named HOUR from the given bytes and start index.
 */
package com.aspose.diagram;

class HourFunction extends TypedNamedFunction
{
	public HourFunction(byte[] data, int startIndex) throws Exception
	{
		super(data, startIndex, "HOUR");
	}
}
