/*
 * Plain record of a property's strings, format and flag; only the flag is set at construction.
 */
package com.aspose.diagram;

class PropertyEntry{
    String name = null;
    String value = null;
    String type = null;
    String label = null;
    ValueFormat format = null;
    boolean flag = false;

    PropertyEntry(boolean flag){
        this.flag = flag;
    }

}
