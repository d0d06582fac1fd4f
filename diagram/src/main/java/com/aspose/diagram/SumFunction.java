/*
 * Formula function that adds the first count values of num; accepts only calls with at least one
 * argument.
 */
package com.aspose.diagram;

class SumFunction implements Evaluable
{
	public SumFunction()
	{}
	
	@Override
	public double evaluate(double[] num, int count)
	{
	    double sum = 0;
	    for (int i = 0; i < count; i++)
	    {
	        sum += num[i];
	    }
	    return sum;
	}
	
	@Override
	public boolean accepts(int count)
	{
	    return count > 0;
	}
	
	@Override
	public String toString()
	{
	    return "sum(x1, x2, ..., xn)";
	}

}
