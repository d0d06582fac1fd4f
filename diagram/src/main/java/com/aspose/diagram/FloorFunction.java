/*
 * Defines the FLOOR item, which TypedNamedFunction builds from formula bytes at the given offset.
 */
package com.aspose.diagram;

class FloorFunction extends TypedNamedFunction {

    public FloorFunction(byte[] data, int offset) throws Exception {
        super(data, offset, "FLOOR");
    }
}
