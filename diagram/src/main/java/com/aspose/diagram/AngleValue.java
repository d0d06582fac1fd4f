/*
 * Formats an angle as degrees, minutes and seconds, relying on LengthValue to parse the bytes and
 * supply the value.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.StringHelper;

class AngleValue extends LengthValue{
    public AngleValue(byte[] bytes, int uom) throws Exception{
        super(bytes, uom);
    }

    /** Formats the value as degrees, minutes and seconds. */
    @Override
    public String format(String... format){
        double degree = ValueHelper.toDegrees(getValue());
        String sign = degree < 0 ? "-" : "";
        degree = Math.abs(degree);
        int degreePart = (int)degree;
        double minutes = ValueHelper.toSixtieths(degree - degreePart);
        int minutePart = (int)minutes;
        double seconds = ValueHelper.toSixtiethsRounded(minutes - minutePart, 4);
        // The degree part is dropped only when both degrees and minutes are below 1, so an angle
        // under one minute prints seconds alone.
        String degreeString = (degreePart < 1 && minutePart < 1) ? ""
                : StringHelper.format("{0}{1}", degreePart,
                        "\u00b0");
        // Minutes print when they are at least 1 or when seconds do, so five degrees and ten
        // seconds keeps a zero minute part: 5°0'10".
        String minuteString = (((minutePart < 1) && (!(seconds >= 1)))) ? ""
                : StringHelper.format("{0}{1}", minutePart, "'");
        // Seconds below 1 are left out entirely.
        String secondsString = ((seconds >= 1)) ? StringHelper.format("{0}{1}", ValueHelper.format(seconds),
                "\"") : "";
        String result = StringHelper.format("{0}{1}{2}", degreeString, minuteString, secondsString);
        // The sign is added only to a non-empty result, so a zero angle yields an empty string
        // rather than "-".
        return result.isEmpty() ? result : sign + result;
    }

}
