/*
 * Wraps a Locale used for number symbols. The invariant culture is one shared root-locale
 * instance. getDefault builds a new instance on every call from the current format locale, so it
 * follows later changes to the default. getSymbols fetches the symbols anew each time.
 */
package com.aspose.diagram.support;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The culture that numbers are written in.
 */
public final class CultureInfo {

    private static final CultureInfo INVARIANT = new CultureInfo(Locale.ROOT);

    private final Locale locale;

    private CultureInfo(Locale locale) {
        this.locale = locale;
    }

    public static CultureInfo getInvariantCulture() {
        return INVARIANT;
    }

    /**
     * The culture of the running system.
     */
    public static CultureInfo getDefault() {
        return new CultureInfo(Locale.getDefault(Locale.Category.FORMAT));
    }

    DecimalFormatSymbols getSymbols() {
        return DecimalFormatSymbols.getInstance(locale);
    }
}
