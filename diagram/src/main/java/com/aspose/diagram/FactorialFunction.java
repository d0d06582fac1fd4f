/*
 * Returns the factorial of the single value, truncated to int, as a double.
 */
package com.aspose.diagram;

class FactorialFunction implements Evaluable {

    public FactorialFunction() {}

    @Override
    public double evaluate(double[] values, int valueCount) {
        int flag = (int) values[0];
        double flag2 = 1.0;

        // For example, 4.7 truncates to 4 and yields 4*3*2 = 24. Zero or negative input skips the
        // loop and returns 1.
        for (int i = flag; i > 1; i--) {
            flag2 *= i;
        }
        return (flag2);
    }

    @Override
    public boolean accepts(int valueCount) {
        return valueCount == 1;
    }

    @Override
    public String toString() {
        return "fact(n)";
    }
}
