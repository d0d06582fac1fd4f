/*
 * Passes the number 0 and the name HYPERLINKBASE to NamedFunction.
 */
package com.aspose.diagram;

class HyperlinkBaseFunction extends NamedFunction
{
	public HyperlinkBaseFunction()
	{
		super(0, "HYPERLINKBASE");
	}
}
