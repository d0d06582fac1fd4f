/*
 * ArrayDeque of expression values; count is simply its size.
 */
package com.aspose.diagram;

import java.util.ArrayDeque;

/**
 * Stack of the operand values while an expression tree is evaluated.
 */
class ValueStack extends ArrayDeque<ExpressionValue> {

    public int count() {
        return size();
    }
}
