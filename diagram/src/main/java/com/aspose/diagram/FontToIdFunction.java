/*
 * Defines the FONTTOID formula item by passing the value 1 and its name to NamedFunction.
 */
package com.aspose.diagram;

class FontToIdFunction extends NamedFunction {

    public FontToIdFunction() {
        super(1, "FONTTOID");
    }
}
