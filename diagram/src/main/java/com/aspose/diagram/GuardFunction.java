/*
 * Fixed-name GUARD function item taking one operand.
 */
package com.aspose.diagram;

class GuardFunction extends NamedFunction {

    public GuardFunction() {
        super(1, "GUARD");
    }
}
