/*
 * Passes the bytes, index and name DATEVALUE to TypedNamedFunction's constructor.
 */
package com.aspose.diagram;

class DateValueField extends TypedNamedFunction{
    public DateValueField(byte[] bytes, int index) throws Exception{
        super(bytes, index, "DATEVALUE");
    }

}
