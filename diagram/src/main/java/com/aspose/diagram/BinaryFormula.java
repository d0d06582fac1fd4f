/*
 * Decodes one binary formula record into text. The constructor reads the header type and name
 * right away. load() splits the bytes from offset 6 into expression items through the factory.
 * evaluateToString() then replays those items on a string stack to rebuild the formula text. Call
 * load() first, because before it runs the item list is empty and the text comes back as "".
 */
package com.aspose.diagram;

import com.aspose.diagram.support.StringHelper;
import com.aspose.diagram.support.ByteUtil;

/** 
 Represents a binary formula.
*/
class BinaryFormula extends ExpressionBase {

    private int type;

    public int getType() {
        return type;
    }

    private String name;

    public String getName() {
        return name;
    }

    private byte[] data;

    private ExpressionItemFactory factory;

    private StringStack stack;

    private boolean loaded;

    /** 
     Initializes a new instance of the BinaryFormula class.
     
     @param factory Used to construct expression items.
     @param data A Visio record's binary data that potentially contains a formula.
    */
    public BinaryFormula(ExpressionItemFactory factory, byte[] data) {
        this.name = "";
        this.stack = new StringStack();
        this.loaded = false;
        this.factory = factory;
        this.data = data;
        // parseHeader reads this.data, so data must be assigned before this call.
        parseHeader();
    }

    @Override
    public void load() throws Exception {
        // A second call is a no-op, so the item list is built only once per instance.
        if (this.loaded) {
            return;
        }
        getItems().clear();
        type = data[5] & 0xFF;
        ExpressionItem item;
        // pos moves by each item's byte length and stops before the final byte, so that byte never
        // starts an item.
        for (int pos = 6; pos < data.length - 1; pos += item.getLength()) {
            item = this.factory.createExpressionItem(data, pos);
            // One unrecognised item discards everything parsed so far, leaving an empty formula
            // that is still marked loaded.
            if (item == null) {
                getItems().clear();
                break;
            } else {
                getItems().add(item);
            }
        }
        this.loaded = true;
    }

    /** 
     Converts the formula to a readable text string.
     
     @return The formula string.
    */
    public String evaluateToString() throws Exception {
        String result = "";
        this.stack.clear();
        // Items form a postfix sequence. For items A, B and a two-operand operator, the stack
        // holds [A, B], args becomes [A, B], and the operator's text replaces both entries.
        for (ExpressionItem item : (Iterable<ExpressionItem>) getItems()) {
            try {
                String[] args = new String[item.getArity()];
                for (int i = item.getArity() - 1; i >= 0; i--) {
                    // Too few operands throws, and the catch below clears the stack, so the result
                    // is "".
                    if (this.stack.count() == 0) {
                        throw new Exception();
                    }
                    args[i] = this.stack.pop();
                }
                if (item.isQuoted()) {
                    this.stack.push(StringHelper.format("{0}{1}{0}", "\"", item.toText(args)));
                } else {
                    this.stack.push(item.toText(args));
                }
            } catch (Exception ex) {
                {
                    this.stack.clear();
                    break;
                }
            }
        }
        // Only exactly one leftover string counts as a complete formula; any other count yields
        // "".
        if (this.stack.count() == 1) {
            result = this.stack.pop();
        }
        return result;
    }

    // 
    // Parses the binary formula header.
    //
    private void parseHeader() {
        type = data[5] & 0xFF;
        // The marker byte at offset 6 decides where the name string starts (offset 8 or 11); any
        // other marker leaves the name as "".
        if ((data[6] & 0xFF) == 96) {
            name = ByteUtil.readString(data, 8);
        } else if ((data[6] & 0xFF) == 105) {
            name = ByteUtil.readString(data, 11);
        }
    }
}
