/*
 * Function item with a fixed name that renders its operands as NAME(a,b). The arity is either read
 * from byte data or set to 0 by the second constructor, which takes a caller-chosen second value.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.ByteUtil;

class TypedNamedFunction extends ExpressionItem {
    private String name = "";

    //constructor
    public TypedNamedFunction(byte[] data, int rOffset, String name) throws Exception {
        // The arity is an int read from data starting one byte after rOffset.
        super(ByteUtil.readInt(data, rOffset + 1), 9);
        this.name = name;
    }

    public TypedNamedFunction(int type, String name) {
        // Passes 0 where the other constructors pass the arity.
        super(0, type);
        this.name = name;
    }

    @Override
    public String toText(String... operands) {
        String arguments = "";

        // Operands are joined with commas, with none after the last.
        for (int i = 0; i < operands.length; i++)
            arguments += com.aspose.diagram.support.StringHelper.format("{0}{1}", operands[i], i == operands.length - 1 ? "" : ",");

        return com.aspose.diagram.support.StringHelper.format("{0}({1})", getName(), arguments);
    }

    //properties
    protected String getName() {
        return name;
    }
}
