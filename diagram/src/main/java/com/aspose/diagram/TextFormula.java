package com.aspose.diagram;

/**
 <summary>
 <para>Represents a formula read from XML text.</para>
 </summary>
 */
class TextFormula extends ExpressionBase {

    /**
     <summary>
     Used to construct expression items.
     </summary>
     */
    private ExpressionItemFactoryXML factory;

    /**
     * Positions here count characters, unlike the byte positions in BinaryFormula.
     */
    private String text = "";

    private boolean loaded = false;

    /**
     <summary>
     <para>Initializes a new instance of the <see cref="TextFormula"/> class.</para>
     </summary>
     <param name="factory">The factory.</param>
     <param name="text">The text.</param>
     */
    public TextFormula(ExpressionItemFactoryXML factory, String text) {
        super();
        this.factory = factory;
        this.text = text;
    }

    @Override
    public void load() throws Exception {
        if (this.loaded) {
            return;
        }
        getItems().clear();
        ItemStack stack = new ItemStack();
        ExpressionItem item;
        for (int pos = 0; pos < text.length(); pos += item.getLength()) {
            item = this.factory.createExpressionItem(text, pos);
            if (item == null) {
                // A failed item discards both the parsed items and any pending operands.
                getItems().clear();
                stack.clear();
                break;
            } else {
                item.readInto(getItems(), stack);
            }
        }
        // Items still on the stack are appended in pop order, i.e. last pushed first.
        while (stack.count() > 0) {
            getItems().add(stack.pop());
        }

        this.loaded = true;
    }
}
