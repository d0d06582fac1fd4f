/*
 * Passes the bytes, index and name DATA1 to TypedNamedFunction's constructor.
 */
package com.aspose.diagram;

class Data1Field extends TypedNamedFunction{
    public Data1Field(byte[] bytes, int index) throws Exception{
        super(bytes, index, "DATA1");
    }

}
