/*
 * Named formula function TITLE, built by passing 0 and "TITLE" to NamedFunction.
 */
package com.aspose.diagram;

/**
 * Class TitleFunction.
 */
class TitleFunction extends NamedFunction
{
	public TitleFunction()
	{
	    super(0, "TITLE");
	}
}
