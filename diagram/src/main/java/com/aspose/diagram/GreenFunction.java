/*
 * Fixed-name GREEN function item taking one operand.
 */
package com.aspose.diagram;

class GreenFunction extends NamedFunction {

    public GreenFunction() {
        super(1, "GREEN");
    }
}
