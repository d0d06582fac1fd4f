/*
 * Passes 1 and the name ANG360 to NamedFunction's constructor.
 */
package com.aspose.diagram;

class Ang360Field extends NamedFunction{
    public Ang360Field(){
        super(1, "ANG360");
    }

}
