/*
 * Passes 0 and the name DOCLASTPRINT to NamedFunction's constructor.
 */
package com.aspose.diagram;

class DocLastPrintField extends NamedFunction{
    public DocLastPrintField(){
        super(0, "DOCLASTPRINT");
    }

}
