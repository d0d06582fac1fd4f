package com.aspose.diagram;

import com.aspose.diagram.support.StringHelper;

class FeetFunction extends LengthValue {

    public FeetFunction(byte[] data, int offset) throws Exception {
        super(data, offset);
    }

    /**
     <summary>
     <para>A string representation of the <see cref="FeetFunction"/>.</para>
     </summary>
     <param name="operands">The operand represented as a string.</param>
     <returns>The <see cref="FeetFunction"/> and specified operands as a string.</returns>
     */
    @Override
    public String toText(String... operands) {
        // Rounded to four decimals before formatting, so the FT suffix follows the rounded number.
        double x = NumberHelper.round(getValue(), 4);
        return StringHelper.format("{0}{1}", NumberHelper.formatNumber(x), "FT");
    }
}
