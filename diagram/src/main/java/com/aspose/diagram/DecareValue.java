package com.aspose.diagram;

import com.aspose.diagram.support.MathUtil;
import com.aspose.diagram.support.StringHelper;

class DecareValue extends LengthValue{
    public DecareValue(byte[] bytes, int uom) throws Exception{
        super(bytes, uom);
    }

    /** Formats the value rounded to four decimals with the "DA" suffix. */
    @Override
    public String format(String... format){
        // No space goes before the suffix, so a value of 1.23456 becomes 1.2346 followed by DA.
        double roundedValue = MathUtil.round(getValue(), 4);
        return StringHelper.format("{0}{1}", ValueHelper.format(roundedValue), "DA");
    }

}
