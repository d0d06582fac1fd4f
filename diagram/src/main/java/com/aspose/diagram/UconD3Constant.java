/*
 * NamedFunction subtype whose constructor fixes number 2 and name _UCON_D3.
 */
package com.aspose.diagram;

class UconD3Constant extends NamedFunction
{

	public UconD3Constant()
	{
		super(2, "_UCON_D3");
	}
}
