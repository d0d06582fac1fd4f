/*
 * Passes 1 and the name DEG to NamedFunction's constructor.
 */
package com.aspose.diagram;

class DegreeUnitField extends NamedFunction{
    public DegreeUnitField(){
        super(1, "DEG");
    }

}
