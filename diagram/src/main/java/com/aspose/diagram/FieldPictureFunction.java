/*
 * Defines the FIELDPICTURE formula item by passing the value 1 and its name to NamedFunction.
 */
package com.aspose.diagram;

class FieldPictureFunction extends NamedFunction {

    public FieldPictureFunction() {
        super(1, "FIELDPICTURE");
    }
}
