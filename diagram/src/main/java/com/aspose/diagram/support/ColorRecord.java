/*
 * Reads a cell position and a color from a DataReader: two ints for row and column, then four
 * 16-bit channels in red, green, blue, alpha order.
 */
package com.aspose.diagram.support;


public class ColorRecord {
    public int rowIndex;
    public int columnIndex;
    public DrawingColor color;

    public ColorRecord(DataReader reader) throws Exception {
        rowIndex = reader.readInt();
        columnIndex = reader.readInt();
        // Only the high byte of each 16-bit channel is kept, so 0xABCD gives 0xAB (171).
        int r = (byte) ((reader.readShort() & 0xffff) >> 8) & 0xff;
        int g = (byte) ((reader.readShort() & 0xffff) >> 8) & 0xff;
        int b = (byte) ((reader.readShort() & 0xffff) >> 8) & 0xff;
        int a = (byte) ((reader.readShort() & 0xffff) >> 8) & 0xff;
        this.color = DrawingColor.fromArgb(a, r, g, b);
    }
}
