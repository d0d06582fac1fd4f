/*
 * Named formula function TANH, built by passing 1 and "TANH" to NamedFunction.
 */
package com.aspose.diagram;

/**
 * Class TanhFunction.
 */
class TanhFunction extends NamedFunction
{
	public TanhFunction()
	{
	    super(1, "TANH");
	}
}
