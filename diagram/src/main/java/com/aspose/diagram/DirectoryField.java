/*
 * Passes 0 and the name DIRECTORY to NamedFunction's constructor.
 */
package com.aspose.diagram;

class DirectoryField extends NamedFunction{
    public DirectoryField(){
        super(0, "DIRECTORY");
    }

}
