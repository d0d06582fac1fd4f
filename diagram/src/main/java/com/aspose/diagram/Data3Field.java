/*
 * Passes the bytes, index and name DATA3 to TypedNamedFunction's constructor.
 */
package com.aspose.diagram;

class Data3Field extends TypedNamedFunction{
    public Data3Field(byte[] bytes, int index) throws Exception{
        super(bytes, index, "DATA3");
    }

}
