/*
 * Fixed-name GRAVITY function item whose arity is read from byte data.
 */
package com.aspose.diagram;

class GravityFunction extends TypedNamedFunction {

    public GravityFunction(byte[] data, int rOffset) throws Exception {
        super(data, rOffset, "GRAVITY");
    }

}
