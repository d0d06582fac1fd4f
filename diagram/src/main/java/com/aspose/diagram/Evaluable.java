/*
 * A callable function: checks an argument count, then evaluates that many leading values.
 */
package com.aspose.diagram;

interface Evaluable {
    double evaluate(double[] arguments, int argumentCount);

    boolean accepts(int argumentCount);
}
