/*
 * NamedFunction subtype whose constructor fixes number 8 and name _UCON_SIMPLE.
 */
package com.aspose.diagram;

class UconSimpleConstant extends NamedFunction
{

	public UconSimpleConstant()
	{
		super(8, "_UCON_SIMPLE");
	}
}
