/*
 * Named formula function TONE, built by passing 2 and "TONE" to NamedFunction.
 */
package com.aspose.diagram;

/**
 * Class ToneFunction.
 */
class ToneFunction extends NamedFunction
{
	public ToneFunction()
	{
	    super(2, "TONE");
	}
}
