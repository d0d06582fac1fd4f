/*
 * Expression item built from an arity alone, always passing 1 as the second argument.
 */
package com.aspose.diagram;

class BasicFunction extends ExpressionItem {
    public BasicFunction(int arity) {
        super(arity, 1);
    }
}
