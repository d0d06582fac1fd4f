/*
 * NamedFunction subtype whose constructor fixes number 7 and name _ELLIPSE_ECC.
 */
package com.aspose.diagram;

class EllipseEccentricityConstant extends NamedFunction
{

	public EllipseEccentricityConstant()
	{
		super(7, "_ELLIPSE_ECC");
	}
}
