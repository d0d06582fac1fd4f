/*
 * Resolves its target like FormulaReference but always prints GetVal(...) around it, ignoring the
 * selector; a target text Width gives GetVal(Width).
 */
package com.aspose.diagram;

import com.aspose.diagram.support.StringHelper;

class ValueFormulaReference extends FormulaReference
{
    public ValueFormulaReference(byte[] data, int startIndex, ObjectFieldRefFactory context) throws Exception
    {
        super(data, startIndex, context);
    }

    @Override
    public String toText(String... aRefSelector) throws Exception
    {
        return StringHelper.format("{0}({1})", new Object[] { "GetVal", getTarget().toText() });
    }
}
