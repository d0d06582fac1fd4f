/*
 * Passes the bytes, index and name DATETIME to TypedNamedFunction's constructor.
 */
package com.aspose.diagram;

class DateTimeField extends TypedNamedFunction{
    public DateTimeField(byte[] bytes, int index) throws Exception{
        super(bytes, index, "DATETIME");
    }

}
