package com.aspose.diagram;

import com.aspose.diagram.compat.system.StringFormatter;

/**
 * Resolves the target like FormulaReference but always prints GetVal(target), whatever the kind
 * byte.
 */
class ValueFormulaReference extends FormulaReference
{
    public ValueFormulaReference(byte[] data, int startIndex, ObjectFieldRefFactory context) throws Exception
    {
        super(data, startIndex, context);
    }

    @Override
    public String toText(String... aRefSelector) throws Exception
    {
        return StringFormatter.format("{0}({1})", new Object[] { "GetVal", getTarget().toText() });
    }
}
