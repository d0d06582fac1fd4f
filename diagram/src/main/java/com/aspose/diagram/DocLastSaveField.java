/*
 * Passes 0 and the name DOCLASTSAVE to NamedFunction's constructor.
 */
package com.aspose.diagram;

class DocLastSaveField extends NamedFunction{
    public DocLastSaveField(){
        super(0, "DOCLASTSAVE");
    }

}
