/*
 * Passes 1 and the name DOCMD to NamedFunction's constructor.
 */
package com.aspose.diagram;

class DocMdField extends NamedFunction{
    public DocMdField(){
        super(1, "DOCMD");
    }

}
