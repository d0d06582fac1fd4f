/*
 * Defines the FORMATEX item, which TypedNamedFunction builds from formula bytes at the given
 * offset.
 */
package com.aspose.diagram;

class FormatExFunction extends TypedNamedFunction {

    public FormatExFunction(byte[] data, int offset) throws Exception {
        super(data, offset, "FORMATEX");
    }
}
