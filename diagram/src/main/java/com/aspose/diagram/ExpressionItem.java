package com.aspose.diagram;

/**
 <summary>
 <para>Encapsulates an item in a formula expression.</para>
 </summary>
 */

abstract class ExpressionItem {

    /**
     <summary>
     <para>Initializes a new instance of the <see cref="ExpressionItem"/> class.</para>
     </summary>
     <param name="arity">The number of operands used by the item.</param>
     <param name="length">The number of bytes used by the item.</param>
     */
    public ExpressionItem(int arity, int length) {
        // Length is how far a parser advances past this item, so a zero length would keep load()
        // at the same position.
        this.arity = arity;
        this.length = length;
    }

    /**
     initializes a new instance of the ExpressionItem class.
     */
    public ExpressionItem(int length) {
        this(0, length);
    }

    /**
     initializes a new instance of the ExpressionItem class.
     */
    public ExpressionItem() {
    }

    /**
     <summary>
     Gets the number of operands for the expression item.
     </summary>
     <value>The arity.</value>
     */
    private int arity = 0;

    public int getArity() {
        return arity;
    }

    public void setArity(int value) {
        arity = value;
    }

    private int length = 1;

    /**
     Gets the number of bytes covered by this item in the expression byte array.
     */
    public int getLength() {
        return length;
    }

    public void setLength(int value) {
        length = value;
    }

    /**
     <summary>
     <para>Gets a value indicating whether this <see cref="ExpressionItem"/> item is quoted.</para>
     </summary>
     <value><c>true</c> if quoted; otherwise, <c>false</c>.</value>
     */
    public boolean isQuoted() {
        // Subclasses that return true make evaluateToString wrap their text in quotes and count as
        // a single value in isSingleValue.
        return false;
    }

    /**
     <summary>
     <para>A string representation of the <see cref="ExpressionItem"/>.</para>
     </summary>
     <param name="s">The operands represented as strings.</param>
     <returns>The <see cref="ExpressionItem"/> and specified operands as a string.</returns>
     */
    public String toText(String... s) throws Exception {
        return "";
    }

    /**
     <summary>
     <para>Reads the <see cref="ExpressionItem"/> item into the specified items list
     using the specified stack for operands.</para>
     </summary>
     <param name="items">The items to read into.</param>
     <param name="stack">The stack to use for operands.</param>
     */
    public void readInto(ExpressionItemList items, ItemStack stack) {
    }

    /**
     <summary>
     <para>Evaluates the expression item.</para>
     </summary>
     <param name="operands">The operands.</param>
     */
    public ExpressionValue evaluate(ExpressionValue... operands) {
        // Same default value that buildTree returns when the stack does not reduce to one result.
        return new ExpressionValue(2);
    }
}
