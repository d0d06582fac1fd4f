/*
 * SimpleFieldRef over a body buffer and offset whose field key is always 8.
 */
package com.aspose.diagram;

class FixedSizeSimpleRecord extends SimpleFieldRef
{
    public FixedSizeSimpleRecord(byte[] bodyBuffer, int offset, SimpleFieldsFactory ff)
    {
	    super(bodyBuffer, offset, ff);
    }
    
    @Override
	protected int getFieldKey()
    {
	    return 8;
    }
}
