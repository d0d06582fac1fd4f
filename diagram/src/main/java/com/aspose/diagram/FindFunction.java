/*
 * Defines the FIND item, which TypedNamedFunction builds from formula bytes at the given offset.
 */
package com.aspose.diagram;

class FindFunction extends TypedNamedFunction {

    public FindFunction(byte[] data, int offset) throws Exception {
        super(data, offset, "FIND");
    }
}
