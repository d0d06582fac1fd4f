package com.aspose.diagram;

/** 
 Implements the shared logic that's required to work with formulas of both the
 XML and binary formatted Visio files.
*/
public abstract class ExpressionBase {

    /**
     * Filled by load(); the constructor starts it empty and a failed load leaves it empty.
     */
    private ExpressionItemList items;

    public ExpressionItemList getItems() {
        return items;
    }

    public ExpressionBase() {
        this.items = new ExpressionItemList();
    }

    public abstract void load() throws Exception;

    /** 
     Returns true if the expression consists of a single quoted item.
     
     @return <c>true</c> if single value; otherwise, <c>false</c>.
    */
    public boolean isSingleValue() {
        boolean intrinsicBooleanValue = false;

        if (this.getItems().getCount() == 1) {
            intrinsicBooleanValue = this.getItems().get2(0).isQuoted();
        }
        return intrinsicBooleanValue;
    }

    /** 
     Builds the expression tree.
     
     @return The expression tree.
    */
    public ExpressionValue buildTree() {
        ValueStack stack = new ValueStack();
        ExpressionValue result = new ExpressionValue(2);
        for (ExpressionItem item : (Iterable<ExpressionItem>) getItems()) {
            ExpressionValue[] args = new ExpressionValue[item.getArity()];
            // Pops in reverse so args[0] holds the operand pushed earliest.
            for (int i = item.getArity() - 1; i >= 0; i--) {
                args[i] = stack.pop();
            }
            stack.push(item.evaluate(args));
        }
        if (stack.count() == 1) {
            result = stack.pop();
        }
        return result;
    }
}
