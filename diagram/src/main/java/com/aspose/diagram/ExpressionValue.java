/*
 * Wraps one int fixed at construction.
 */
package com.aspose.diagram;

/**
 * The value that evaluating an expression item yields.
 */
class ExpressionValue {

    private int value;

    public ExpressionValue(int value) {
        this.value = value;
    }
}
