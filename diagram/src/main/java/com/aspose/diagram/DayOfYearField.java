/*
 * Passes the bytes, index and name DAYOFYEAR to TypedNamedFunction's constructor.
 */
package com.aspose.diagram;

class DayOfYearField extends TypedNamedFunction{
    public DayOfYearField(byte[] bytes, int index) throws Exception{
        super(bytes, index, "DAYOFYEAR");
    }

}
