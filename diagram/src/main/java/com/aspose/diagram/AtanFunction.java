/*
 * Passes the count 1 and the name ATAN to the NamedFunction constructor.
 */
package com.aspose.diagram;

class AtanFunction extends NamedFunction
{
    public AtanFunction() 
    {
        super(1, "ATAN");
    }
}
