/*
 * NamedFunction subtype whose constructor fixes number 2 and name _UCON_GEOTYP.
 */
package com.aspose.diagram;

class UconGeoTypeConstant extends NamedFunction
{

	public UconGeoTypeConstant()
	{
		super(2, "_UCON_GEOTYP");
	}
}
