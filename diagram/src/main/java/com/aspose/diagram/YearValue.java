/*
 * TypedNamedFunction subtype named YEAR, built from a byte buffer at a start offset.
 */
package com.aspose.diagram;

class YearValue extends TypedNamedFunction
{

	public YearValue(byte[] buffer, int start) throws Exception
	{
		super(buffer, start, "YEAR");
	}
}
