/*
 * NamedFunction subtype whose constructor fixes number 5 and name _UCON_D1.
 */
package com.aspose.diagram;

class UconD1Constant extends NamedFunction
{

	public UconD1Constant()
	{
		super(5, "_UCON_D1");
	}
}
