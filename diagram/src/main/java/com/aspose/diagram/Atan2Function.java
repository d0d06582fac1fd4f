/*
 * Defines the ATAN2 formula item by passing the value 2 and its name to NamedFunction.
 */
package com.aspose.diagram;

class Atan2Function extends NamedFunction {

    public Atan2Function() {
        super(2, "ATAN2");
    }
}
