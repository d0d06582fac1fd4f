/*
 * Expression-tree call node: each argument child is evaluated in order into a reused buffer, the
 * registry picks the function matching the name and argument count, and the result is negated when
 * inverse is set.
 */
package com.aspose.diagram;

class FunctionNode extends FormulaExpression {
    /**
     * Child nodes, in call order.
     */
    private NodeList arguments = new NodeList(1);
    /**
     * Scratch buffer refilled on each evaluation and sized to the list's capacity, so it can be
     * longer than the argument count.
     */
    private double[] argumentValues = new double[1];

    public FunctionNode(String s, boolean inverse) {
        super(s, inverse);
    }

    public void addArgument(ExpressionNode argument) {
        insertArgument(argument, arguments.size());
    }

    /**
     * Registers the argument as a child and as a positional argument, and points its parent back
     * to this node.
     */
    public void insertArgument(ExpressionNode argument, int index) {
        super.attachChild(argument);

        // Capacity is compared before and after insertion to detect growth; the new buffer starts
        // empty, which is enough because evaluate overwrites it.
        int xi = arguments.capacity();
        arguments.insert(argument, index);
        int xf = arguments.capacity();

        // keep the value buffer as large as the argument list
        if (xi != xf)
            argumentValues = new double[xf];

        argument.parent = this;
    }

    public int getArgumentCount() {
        return arguments.size();
    }

    public ExpressionNode getArgument(int n) {
        return (ExpressionNode) arguments.get(n);
    }

    @Override
    public double evaluate(EvalContext context, FunctionRegistry functionRegistry) {
        int argumentCount = arguments.size();
        double p;

        for (int k = 0; k < argumentCount; k++) {
            ExpressionNode n = getArgument(k);
            argumentValues[k] = n.evaluate(context, functionRegistry);
        }

        // Lookup uses both the name and the argument count.
        Evaluable function = functionRegistry.find(functionName, argumentCount);
        // The count is passed because the buffer may hold stale slots beyond it.
        p = function.evaluate(argumentValues, argumentCount);
        return inverse ? -p : p;
    }
}
