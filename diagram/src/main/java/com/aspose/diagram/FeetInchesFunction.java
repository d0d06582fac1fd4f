package com.aspose.diagram;

import com.aspose.diagram.support.StringHelper;

class FeetInchesFunction extends LengthValue {

    public FeetInchesFunction(byte[] data, int offset) throws Exception {
        super(data, offset);
    }

    /**
     <summary>
     <para>A string representation of the <see cref="FeetInchesFunction"/>.</para>
     </summary>
     <param name="operands">The operand represented as a string.</param>
     <returns>The <see cref="FeetInchesFunction"/> and specified operands as a string.</returns>
     */
    @Override
    public String toText(String... operands) {
        double x = NumberHelper.round(getValue(), 4);
        // The feet part is the rounded value cut toward zero, e.g. 3.75 gives 3.
        double ft = (int) x;
        double inches = (x - ft) * 12;
        return StringHelper.format("{0}{1} {2}{3}", NumberHelper.formatNumber(ft), "FT", NumberHelper.formatNumber(inches), "IN");
    }
}
