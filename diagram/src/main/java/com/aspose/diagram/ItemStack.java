/*
 * ArrayDeque of expression items; count is simply its size.
 */
package com.aspose.diagram;

import java.util.ArrayDeque;

/**
 * Stack of the operand items that are waiting while a formula text is read.
 */
class ItemStack extends ArrayDeque<ExpressionItem> {

    public int count() {
        return size();
    }
}
