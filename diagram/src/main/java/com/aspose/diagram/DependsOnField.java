/*
 * Passes the bytes, index and name DEPENDSON to TypedNamedFunction's constructor.
 */
package com.aspose.diagram;

class DependsOnField extends TypedNamedFunction{
    public DependsOnField(byte[] bytes, int index) throws Exception{
        super(bytes, index, "DEPENDSON");
    }

}
