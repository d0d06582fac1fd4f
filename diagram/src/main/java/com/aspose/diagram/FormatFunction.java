/*
 * Defines the FORMAT formula item by passing the value 2 and its name to NamedFunction.
 */
package com.aspose.diagram;

class FormatFunction extends NamedFunction {

    public FormatFunction() {
        super(2, "FORMAT");
    }
}
