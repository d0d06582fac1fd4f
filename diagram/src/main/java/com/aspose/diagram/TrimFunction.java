/*
 * Named formula function TRIM, built by passing 1 and "TRIM" to NamedFunction.
 */
package com.aspose.diagram;

/**
 * Class TrimFunction.
 */
class TrimFunction extends NamedFunction
{
	public TrimFunction()
	{
	    super(1, "TRIM");
	}
}
