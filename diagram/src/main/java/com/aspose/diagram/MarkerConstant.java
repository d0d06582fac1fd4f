/*
 * NamedFunction subtype whose constructor fixes number 1 and name _MARKER.
 */
package com.aspose.diagram;

class MarkerConstant extends NamedFunction
{

	public MarkerConstant()
	{
		super(1, "_MARKER");
	}
}
