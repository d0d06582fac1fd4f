/*
 * NamedFunction subtype whose constructor fixes number 5 and name _UCON_C1.
 */
package com.aspose.diagram;

class UconC1Constant extends NamedFunction
{

	public UconC1Constant()
	{
		super(5, "_UCON_C1");
	}
}
