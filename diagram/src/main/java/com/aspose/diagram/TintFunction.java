/*
 * Named formula function TINT, built by passing 2 and "TINT" to NamedFunction.
 */
package com.aspose.diagram;

/**
 * Class TintFunction.
 */
class TintFunction extends NamedFunction
{
	public TintFunction()
	{
	    super(2, "TINT");
	}
}
