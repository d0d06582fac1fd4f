/*
 * Passes the number 1 and the name HUE to NamedFunction.
 */
package com.aspose.diagram;

class HueFunction extends NamedFunction
{
	public HueFunction()
	{
		super(1, "HUE");
	}
}
