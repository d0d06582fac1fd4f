/*
 * Passes the number 2 and the name HUEDIFF to NamedFunction.
 */
package com.aspose.diagram;

class HueDiffFunction extends NamedFunction
{
	public HueDiffFunction()
	{
		super(2, "HUEDIFF");
	}
}
