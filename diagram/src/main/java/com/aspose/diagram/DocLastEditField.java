/*
 * Passes 0 and the name DOCLASTEDIT to NamedFunction's constructor.
 */
package com.aspose.diagram;

class DocLastEditField extends NamedFunction{
    public DocLastEditField(){
        super(0, "DOCLASTEDIT");
    }

}
