package com.aspose.diagram;

import com.aspose.diagram.support.ListUtil;

import java.util.ArrayList;
import com.aspose.diagram.support.ByteUtil;

/** 
 A list of binary formulas.
*/
class BinaryFormulaList extends Collection {

    /** 
     Used to construct expression items.
    */
    private ExpressionItemFactory factory;

    private byte[] data;

    private int offset;

    /** 
     Initializes a new instance of the BinaryFormulaList class.
     
     @param factory Used to construct expression items.
     @param data A data byte array from a Visio record.
     @param offset The offset to start parsing from. The record data may not be a formula.
    */
    public BinaryFormulaList(ExpressionItemFactory factory, byte[] data, int offset) {
        this.factory = factory;
        this.data = data;
        this.offset = offset;
        parseFormulas();
    }

    /** 
     Adds the specified formula.
     
     @param item The formula to add.
    */
    public int add(BinaryFormula item) {
        return ListUtil.add(getInnerList(), item);
    }

    /** 
     Finds a formula by type.
     
     @param type The formula type.
     @return The binary formula.
    */
    public BinaryFormula findByType(int type) {
        BinaryFormula result = null;
        for (BinaryFormula f : (ArrayList<BinaryFormula>) getInnerList()) {
            if (f.getType() == type) {
                result = f;
                break;
            }
        }
        return result;
    }

    /** 
     Loads all formulas.
    */
    public void loadAll() throws Exception {
        for (BinaryFormula f : (ArrayList<BinaryFormula>) getInnerList()) {
            f.load();
        }
    }

    // 
    // Parses the formulas found in the record's data byte array.
    //
    private void parseFormulas() {
        for (int pos = this.offset; pos <= this.data.length - 4; pos += ByteUtil.readInt(this.data, pos)) {
            int size = ByteUtil.readInt(this.data, pos);
            // Stops on a size past the data; the size below 6 stops too, which also keeps a zero
            // size from looping at the same pos.
            if (size > this.data.length - 4 || size > this.data.length - pos) {
                int padding = this.data.length - 4;
                break;
            } else if (size < 6) {
                int removed = pos + size;
                break;
            } else {
                // Each formula gets its own copy of just its record bytes, so its offsets count
                // from the record start.
                byte[] temp = new byte[size];
                System.arraycopy(this.data, pos, temp, 0, size);
                byte contentType = temp[4];
                byte subContentType = temp[5];
                // Only records whose byte 4 equals 2 become formulas; all others are skipped.
                if ((contentType & 0xFF) == 2) {
                    add(new BinaryFormula(this.factory, temp));
                }
            }
        }
    }
}
