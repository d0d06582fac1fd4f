/*
 * Passes the number 1 and the name HELP to NamedFunction.
 */
package com.aspose.diagram;

class HelpFunction extends NamedFunction
{
	public HelpFunction()
	{
		super(1, "HELP");
	}
}
