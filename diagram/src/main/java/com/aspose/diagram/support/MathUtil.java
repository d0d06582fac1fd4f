/*
 * Static rounding helpers that round halves to the even neighbour.
 */
package com.aspose.diagram.support;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding as the .NET Math.Round does it: halves go to the even neighbour.
 */
public final class MathUtil {

    private MathUtil() {
    }

    public static double round(double value) {
        // Math.rint sends halves to even: 2.5 gives 2.0 and 3.5 gives 4.0.
        return Math.rint(value);
    }

    /**
     * Rounds to the given number of decimals; the exact binary value decides, so 2.675 (stored
     * as 2.67499...) gives 2.67.
     */
    public static double round(double value, int digits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // new BigDecimal(double) keeps the exact binary value, which is why 2.675 rounds down. NaN
        // and infinities return early because BigDecimal cannot hold them. Negative digits round
        // to tens and beyond: round(1250, -2) gives 1200.0.
        return new BigDecimal(value).setScale(digits, RoundingMode.HALF_EVEN).doubleValue();
    }
}
