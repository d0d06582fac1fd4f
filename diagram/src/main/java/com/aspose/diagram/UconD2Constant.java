/*
 * NamedFunction subtype whose constructor fixes number 2 and name _UCON_D2.
 */
package com.aspose.diagram;

class UconD2Constant extends NamedFunction
{

	public UconD2Constant()
	{
		super(2, "_UCON_D2");
	}
}
