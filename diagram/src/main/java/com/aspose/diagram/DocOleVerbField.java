/*
 * Passes 1 and the name DOOLEVERB to NamedFunction's constructor.
 */
package com.aspose.diagram;

class DocOleVerbField extends NamedFunction{
    public DocOleVerbField(){
        super(1, "DOOLEVERB");
    }

}
