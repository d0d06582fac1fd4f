/*
 * NamedFunction subtype whose constructor fixes number 5 and name _UCON_ENDTYP.
 */
package com.aspose.diagram;

class UconEndTypeConstant extends NamedFunction
{

	public UconEndTypeConstant()
	{
		super(5, "_UCON_ENDTYP");
	}
}
