/*
 * Passes the bytes, index and name DATA2 to TypedNamedFunction's constructor.
 */
package com.aspose.diagram;

class Data2Field extends TypedNamedFunction{
    public Data2Field(byte[] bytes, int index) throws Exception{
        super(bytes, index, "DATA2");
    }

}
