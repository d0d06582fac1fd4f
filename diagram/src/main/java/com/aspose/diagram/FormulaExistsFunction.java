/*
 * Defines the FORMULAEXISTS formula item by passing the value 1 and its name to NamedFunction.
 */
package com.aspose.diagram;

class FormulaExistsFunction extends NamedFunction {

    public FormulaExistsFunction() {
        super(1, "FORMULAEXISTS");
    }
}
