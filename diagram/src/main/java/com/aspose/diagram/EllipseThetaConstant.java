/*
 * NamedFunction subtype whose constructor fixes number 6 and name _ELLIPSE_THETA.
 */
package com.aspose.diagram;

class EllipseThetaConstant extends NamedFunction
{

	public EllipseThetaConstant()
	{
		super(6, "_ELLIPSE_THETA");
	}
}
