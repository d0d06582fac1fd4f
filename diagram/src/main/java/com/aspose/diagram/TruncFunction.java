/*
 * Named formula function TRUNC, built by passing 2 and "TRUNC" to NamedFunction.
 */
package com.aspose.diagram;

/**
 * Class TruncFunction.
 */
class TruncFunction extends NamedFunction
{
	public TruncFunction()
	{
	    super(2, "TRUNC");
	}
}
