/*
 * Named formula function TAN, built by passing 1 and "TAN" to NamedFunction.
 */
package com.aspose.diagram;

/**
 * Class TanFunction.
 */
class TanFunction extends NamedFunction
{
	public TanFunction()
	{
	    super(1, "TAN");
	}
}
