package com.aspose.diagram;

import com.aspose.diagram.support.StringHelper;

class DurationValue extends LengthValue{
    public DurationValue(byte[] bytes, int uom) throws Exception{
        super(bytes, uom);
    }

    /** Formats the value as a duration with the "D" suffix. */
    @Override
    public String format(String... format){
        // The number and the D suffix are joined with no separator between them.
        double duration = ValueHelper.toDays(getValue(), 4);
        return StringHelper.format("{0}{1}", ValueHelper.format(duration), "D");
    }

}
