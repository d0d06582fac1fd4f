/*
 * Function item with a fixed name and arity that renders its operands as NAME(a,b,c).
 */
package com.aspose.diagram;

class NamedFunction extends ExpressionItem {

    private String name = "";

    //constructor
    public NamedFunction(int arity, String name) {
        super(arity, 5);
        this.name = name;
    }

    @Override
    public String toText(String... operands) {
        String arguments = "";

        // A comma follows every operand except the last, so no operands render as "NAME()".
        for (int i = 0; i < operands.length; i++)
            arguments += com.aspose.diagram.support.StringHelper.format("{0}{1}", operands[i], i == operands.length - 1 ? "" : ",");

        return com.aspose.diagram.support.StringHelper.format("{0}({1})", getName(), arguments);
    }

    //properties
    protected String getName() {
        return name;
    }
}
