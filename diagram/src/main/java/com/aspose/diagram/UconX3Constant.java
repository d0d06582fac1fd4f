/*
 * NamedFunction subtype whose constructor fixes number 9 and name _UCON_X3.
 */
package com.aspose.diagram;

class UconX3Constant extends NamedFunction
{

	public UconX3Constant()
	{
		super(9, "_UCON_X3");
	}
}
