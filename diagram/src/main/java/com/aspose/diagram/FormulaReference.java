/*
 * Parses a formula reference at offset and resolves its target once, in the constructor. The byte
 * after offset picks the kind: 4 gives a shape reference, 0 a name reference, and any other value
 * a field, object field or sheet reference depending on the 32-bit value at offset+7. toText
 * prints the target's text as is when that byte is 0 and wraps it in GetRef(...) otherwise.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.ByteUtil;

class FormulaReference extends ExpressionItem
{

    private ExpressionItem target;
    
    private ObjectFieldRefFactory context;
    
    private byte[] data;
    
    private int offset;

    public FormulaReference(byte[] data, int startIndex, ObjectFieldRefFactory context) throws Exception
    {
        super(18);
        this.data = data;
        this.offset = startIndex;
        this.context = context;

        resolveTarget();
    }
    
    @Override
    public String toText(String... aRefSelector) throws Exception
    {
        if (data[offset + 1] == 0)
        {
            return getTarget().toText();
        }

        return "GetRef(" + getTarget().toText() + ")";
    }

    protected ExpressionItem getTarget()
    {
        return target;
    }

    private void resolveTarget() throws Exception
    {
        if ((data[offset + 1] & 0xff) == 4)
        {
            target = new ShapeReference(data, offset, context);
        }
        else if (data[offset + 1] == 0)
        {
            int trailerAndOffset7Len = ByteUtil.toInt32(data, offset + 7);
            target = new NameReference(data, offset + 7 - 1, trailerAndOffset7Len, context);
        }
        else
        {
            int trailerAndOffset7Len = ByteUtil.toInt32(data, offset + 7);
            if (trailerAndOffset7Len == 0)
            {
                // A zero value at offset+7 means a field reference: read from offset+6 when the
                // context has a current object, else built by the factory from offset+10.
                if (context.getContext().getCurrentObject() != null)
                    target = new FieldReference(data, offset + 7 - 1, context);
                else
                    target = context.createObjectFieldRef(data, offset + 11 - 1);
            }
            else
            {
                target = new SheetReference(data, offset + 7 - 1, trailerAndOffset7Len, context);
            }
        }
    }
}
