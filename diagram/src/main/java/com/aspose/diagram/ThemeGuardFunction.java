/*
 * Named formula function THEMEGUARD, built by passing 1 and "THEMEGUARD" to NamedFunction.
 */
package com.aspose.diagram;

/**
 * Class ThemeGuardFunction.
 */
class ThemeGuardFunction extends NamedFunction
{
	public ThemeGuardFunction()
	{
	    super(1, "THEMEGUARD");
	}
}
