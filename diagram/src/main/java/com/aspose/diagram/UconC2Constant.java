/*
 * NamedFunction subtype whose constructor fixes number 2 and name _UCON_C2.
 */
package com.aspose.diagram;

class UconC2Constant extends NamedFunction
{

	public UconC2Constant()
	{
		super(2, "_UCON_C2");
	}
}
