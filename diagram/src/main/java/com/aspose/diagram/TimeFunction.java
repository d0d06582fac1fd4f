/*
 * Named formula function TIME, built by passing 3 and "TIME" to NamedFunction.
 */
package com.aspose.diagram;

/**
 * Class TimeFunction.
 */
class TimeFunction extends NamedFunction
{
	public TimeFunction()
	{
	    super(3, "TIME");
	}
}
