/*
 * Passes 0 and the name DEFAULTEVENT to NamedFunction's constructor.
 */
package com.aspose.diagram;

class DefaultEventField extends NamedFunction{
    public DefaultEventField(){
        super(0, "DEFAULTEVENT");
    }

}
