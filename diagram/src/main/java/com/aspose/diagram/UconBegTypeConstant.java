/*
 * NamedFunction subtype whose constructor fixes number 5 and name _UCON_BEGTYP.
 */
package com.aspose.diagram;

class UconBegTypeConstant extends NamedFunction
{

	public UconBegTypeConstant()
	{
		super(5, "_UCON_BEGTYP");
	}
}
