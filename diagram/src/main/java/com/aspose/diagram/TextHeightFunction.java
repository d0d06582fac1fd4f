/*
 * Named formula function TEXTHEIGHT, built by passing 2 and "TEXTHEIGHT" to NamedFunction.
 */
package com.aspose.diagram;

/**
 * Class TextHeightFunction.
 */
class TextHeightFunction extends NamedFunction
{
	public TextHeightFunction()
	{
	    super(2, "TEXTHEIGHT");
	}
}
