package com.aspose.diagram;

class AcosFunction implements Evaluable
{
	public AcosFunction()
	{
	}

	/** 
	 Evaluates the arccosine of a number. 
	 
	 @param args The arguments of the function.
	 @return The arccosine of the argument
	*/
	@Override
	public double evaluate(double[] args, int nargs)
	{
		// Only args[0] is read and nargs is ignored, so callers must check accepts first.
		// Math.acos returns NaN outside -1..1.
		return Math.acos(args[0]);
	}

	/** 
	 Whether it accepts the given number of arguments.
	 
	 @param nargs The number of arguments.
	 @return <c>true</c> for exactly one argument.
	*/
	@Override
	public boolean accepts(int nargs)
	{
		return nargs == 1;
	}

	/** 
	 Returns string representation.
	*/
	@Override
	public String toString()
	{
		return "acos(x)"; //$NON-NLS-1$
	}
}
