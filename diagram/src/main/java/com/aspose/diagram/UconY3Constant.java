/*
 * NamedFunction subtype whose constructor fixes number 9 and name _UCON_Y3.
 */
package com.aspose.diagram;

class UconY3Constant extends NamedFunction
{

	public UconY3Constant()
	{
		super(9, "_UCON_Y3");
	}
}
