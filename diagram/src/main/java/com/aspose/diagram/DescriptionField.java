/*
 * Passes 0 and the name DESCRIPTION to NamedFunction's constructor.
 */
package com.aspose.diagram;

class DescriptionField extends NamedFunction{
    public DescriptionField(){
        super(0, "DESCRIPTION");
    }

}
