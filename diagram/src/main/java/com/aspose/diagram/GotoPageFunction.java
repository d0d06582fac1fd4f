/*
 * Fixed-name GOTOPAGE function item taking one operand.
 */
package com.aspose.diagram;

class GotoPageFunction extends NamedFunction {

    public GotoPageFunction(){
        super(1, "GOTOPAGE");
    }
}
