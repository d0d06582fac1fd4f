/*
 * Passes 3 and the name DATE to NamedFunction's constructor.
 */
package com.aspose.diagram;

class DateField extends NamedFunction{
    public DateField(){
        super(3, "DATE");
    }

}
