package com.aspose.diagram;

/** 
 An expression item that is written as FALSE.
*/
class FalseFunction extends ExpressionItem {

    /** 
     Initializes a new instance of the FalseFunction class.
    */
    public FalseFunction() {
        // Takes no operands and spans 2 bytes.
        super(2);
    }

    /** 
     <summary>
     <para>A string representation of the <see cref="FalseFunction"/>.</para>
     </summary>
     <param name="operands">The operands represented as strings.</param>
     <returns>The text FALSE.</returns>
     
    */
    @Override
    public String toText(String... operands) {
        return "FALSE";
    }
}
