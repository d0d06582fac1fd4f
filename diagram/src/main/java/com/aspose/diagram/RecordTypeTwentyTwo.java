/*
 * A SimpleFieldRef whose only own behavior is reporting field key 22.
 */
package com.aspose.diagram;

class RecordTypeTwentyTwo extends SimpleFieldRef
{

    public RecordTypeTwentyTwo(byte[] data, int startIndex, SimpleFieldsFactory context)
    {
        super(data, startIndex, context);
    }
    
    @Override
    protected int getFieldKey()
    {
        return 22;
    }
}
