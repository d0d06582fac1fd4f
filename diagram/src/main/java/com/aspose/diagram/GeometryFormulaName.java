/*
 * Renders a geometry cell reference of the form Geometry<n>.<cell><suffix> from bytes read at a
 * fixed offset.
 */
package com.aspose.diagram;

class GeometryFormulaName extends ExpressionItem {
    private byte[] data;
    private int offset;
    private ComplexFieldsFactory fieldFactory;

    public GeometryFormulaName(byte[] data, int rOffset, ComplexFieldsFactory fieldFactory) {
        super(8);
        this.data = data;
        offset = rOffset;
        this.fieldFactory = fieldFactory;
    }

    @Override
    public String toText(String... operands) throws Exception {
        // Unsigned byte at offset + 5 minus 10 plus 1, so byte 10 gives Geometry1 and byte 12
        // gives Geometry3.
        int geomNumId = (data[offset + 5] & 0xFF) - 10 + 1;

        // Section type at offset + 1 chooses both the name source and the numeric suffix.
        int sectionType = data[offset + 1] & 0xFF;
        int cellId = data[offset + 6] & 0xFF;
        String cellName = "";

        // Type 0 takes the cell name from ColorConverter and adds no suffix; other types ask the
        // field factory under key 10 and append the type number.
        if (sectionType == 0)
            cellName = ColorConverter.getCellName(cellId);
        else
            cellName = fieldFactory.fieldNameFromKey(10, cellId);

        return com.aspose.diagram.support.StringHelper.format("Geometry{0}.{1}{2}", geomNumId, cellName, sectionType == 0 ? "" : com.aspose.diagram.support.NumberFormatter.format(sectionType));
    }
}
