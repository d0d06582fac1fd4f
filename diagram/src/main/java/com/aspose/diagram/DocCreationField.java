/*
 * Passes 0 and the name DOCCREATION to NamedFunction's constructor.
 */
package com.aspose.diagram;

class DocCreationField extends NamedFunction{
    public DocCreationField(){
        super(0, "DOCCREATION");
    }

}
