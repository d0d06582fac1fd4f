/*
 * Passes the bytes, index and name DAY to TypedNamedFunction's constructor.
 */
package com.aspose.diagram;

class DayField extends TypedNamedFunction{
    public DayField(byte[] bytes, int index) throws Exception{
        super(bytes, index, "DAY");
    }

}
