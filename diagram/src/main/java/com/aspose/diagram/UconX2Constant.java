/*
 * NamedFunction subtype whose constructor fixes number 8 and name _UCON_X2.
 */
package com.aspose.diagram;

class UconX2Constant extends NamedFunction
{

	public UconX2Constant()
	{
		super(8, "_UCON_X2");
	}
}
