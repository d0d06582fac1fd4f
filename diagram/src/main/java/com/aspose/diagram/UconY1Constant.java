/*
 * NamedFunction subtype whose constructor fixes number 10 and name _UCON_Y1.
 */
package com.aspose.diagram;

class UconY1Constant extends NamedFunction
{

	public UconY1Constant()
	{
		super(10, "_UCON_Y1");
	}
}
