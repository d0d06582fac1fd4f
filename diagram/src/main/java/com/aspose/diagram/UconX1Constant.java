/*
 * NamedFunction subtype whose constructor fixes number 10 and name _UCON_X1.
 */
package com.aspose.diagram;

class UconX1Constant extends NamedFunction
{

	public UconX1Constant()
	{
		super(10, "_UCON_X1");
	}
}
