/*
 * Passes 0 and the name DECIMALSEP to NamedFunction's constructor.
 */
package com.aspose.diagram;

class DecimalSepField extends NamedFunction{
    public DecimalSepField(){
        super(0, "DECIMALSEP");
    }

}
