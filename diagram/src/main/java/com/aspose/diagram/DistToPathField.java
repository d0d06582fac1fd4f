/*
 * Passes 3 and the name DISTTOPATH to NamedFunction's constructor.
 */
package com.aspose.diagram;

class DistToPathField extends NamedFunction{
    public DistToPathField(){
        super(3, "DISTTOPATH");
    }

}
