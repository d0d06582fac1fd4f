/*
 * Passes the number 3 and the name HSL to NamedFunction.
 */
package com.aspose.diagram;

class HslFunction extends NamedFunction
{
	public HslFunction()
	{
		super(3, "HSL");
	}
}
