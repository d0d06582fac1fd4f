/*
 * Named formula function THEME, built by passing 1 and "THEME" to NamedFunction.
 */
package com.aspose.diagram;

/**
 * Class ThemeFunction.
 */
class ThemeFunction extends NamedFunction
{
	public ThemeFunction()
	{
	    super(1, "THEME");
	}
}
