/*
 * NamedFunction subtype whose constructor fixes number 2 and name _UCON_C3.
 */
package com.aspose.diagram;

class UconC3Constant extends NamedFunction
{

	public UconC3Constant()
	{
		super(2, "_UCON_C3");
	}
}
