/*
 * Named formula function THEMERESTORE, built by passing 1 and "THEMERESTORE" to NamedFunction.
 */
package com.aspose.diagram;

/**
 * Class ThemeRestoreFunction.
 */
class ThemeRestoreFunction extends NamedFunction
{
	public ThemeRestoreFunction()
	{
	    super(1, "THEMERESTORE");
	}
}
