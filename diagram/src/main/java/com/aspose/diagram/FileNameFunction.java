/*
 * Defines the FILENAME formula item by passing the value 0 and its name to NamedFunction.
 */
package com.aspose.diagram;

class FileNameFunction extends NamedFunction {

    public FileNameFunction() {
        super(0, "FILENAME");
    }
}
