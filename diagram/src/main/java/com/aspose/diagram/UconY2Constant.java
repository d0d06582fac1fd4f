/*
 * NamedFunction subtype whose constructor fixes number 8 and name _UCON_Y2.
 */
package com.aspose.diagram;

class UconY2Constant extends NamedFunction
{

	public UconY2Constant()
	{
		super(8, "_UCON_Y2");
	}
}
