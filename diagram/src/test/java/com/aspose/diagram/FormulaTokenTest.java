/*
 * Checks formula tokens three ways: the text each one writes around its operands, where its
 * operand count comes from, and how ExpressionBase.buildTree consumes operands from the item list
 * in order.
 */
package com.aspose.diagram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class FormulaTokenTest {

    @Test
    void tokensWriteTheirFunctionWithTheirOperands() throws Exception {
        assertEquals("ATAN2(1,2)", new Atan2Function().toText("1", "2"));
        assertEquals("TAN(PI()/4)", new TanFunction().toText("PI()/4"));
        assertEquals("TRIM(\"a b \")", new TrimFunction().toText("\"a b \""));
        assertEquals("_MOD(7,3)", new ModConstant().toText("7", "3"));
        assertEquals("DESCRIPTION()", new DescriptionField().toText());
        assertEquals("FALSE", new FalseFunction().toText());
    }

    @Test
    void arityComesFromTheTokenOrTheFunction() throws Exception {
        // a typed token: one code byte, then its operand count as a little-endian int
        byte[] data = {9, 9, 9, 0x31, 3, 0, 0, 0, 0, 0, 0, 0};
        // Offset 3 passes over the three leading bytes, so the code byte is data[3] and the int in
        // data[4..7] reads as 3.
        FindFunction find = new FindFunction(data, 3);
        assertEquals(3, find.getArity());
        assertEquals(9, find.getLength());
        assertEquals("FIND(\"b\",\"abc\",1)", find.toText("\"b\"", "\"abc\"", "1"));

        assertEquals(2, new Atan2Function().getArity());
        // Without token data, the arity is the one given to the constructor.
        BasicFunction basic = new BasicFunction(2);
        assertEquals(2, basic.getArity());
        assertEquals(1, basic.getLength());
    }

    @Test
    void buildTreeTakesEachItemsOperandsAndFailsWhenTheyAreMissing() {
        // Atan2Function takes two operands, as asserted above, and here finds two items before it.
        assertNotNull(formula(new DescriptionField(), new TitleFunction(), new Atan2Function()).buildTree());

        // Only one item comes before Atan2Function, so building the tree runs out of operands.
        ExpressionBase tooFew = formula(new DescriptionField(), new Atan2Function());
        assertThrows(NoSuchElementException.class, tooFew::buildTree);
    }

    private static ExpressionBase formula(ExpressionItem... items) {
        // An anonymous subclass with an empty load, so the items come only from the adds below.
        ExpressionBase formula = new ExpressionBase() {
            @Override
            public void load() {
            }
        };
        for (ExpressionItem item : items) {
            formula.getItems().add(item);
        }
        return formula;
    }
}
