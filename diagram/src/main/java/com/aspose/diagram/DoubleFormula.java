/*
 * Turns a length value's raw number into formula text by rounding it and formatting it through
 * ColorConverter; the constructor only hands the bytes and start index to LengthValue.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.StringHelper;

class DoubleFormula extends LengthValue
{
    public DoubleFormula(byte[] data, int startIndex) throws Exception
    {
        super(data, startIndex);
    }

    @Override
    public String toText(String... aRefSelector)
    {
        // Rounded with 4 as the digit count before formatting.
        double doubleValue = ColorConverter.round(getRawValue(), 4);

        // The "{0}" pattern adds nothing around its one argument, so the result is just the
        // formatted number.
        return StringHelper.format("{0}", new Object[] { ColorConverter.formatNumber(doubleValue) });
    }
}
