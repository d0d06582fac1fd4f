/*
 * Passes 0 and the name CREATOR to the NamedFunction base constructor.
 */
package com.aspose.diagram;

class CreatorTag extends NamedFunction {
    public CreatorTag() {
        super(0, "CREATOR");
    }
}
