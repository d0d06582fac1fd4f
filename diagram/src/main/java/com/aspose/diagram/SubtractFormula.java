/*
 * Binary expression node that evaluates left first, then right, and returns left minus right; its
 * symbol is "-".
 */
package com.aspose.diagram;

class SubtractFormula extends LinkedNode
{
	public SubtractFormula(ExpressionNode left, ExpressionNode right)
	{
		super(left, right);
	}

	@Override
	public double evaluate(EvalContext context, FunctionRegistry functionRegistry)
	{
		return left.evaluate(context, functionRegistry) - right.evaluate(context, functionRegistry);
	}

	@Override
	public String getSymbol()
	{
		return "-";
	}
}
