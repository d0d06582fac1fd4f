/*
 * Checks that CustomFormat renders a date with the user's pattern and reads it back even with
 * surrounding spaces. It gives empty text for no date, and null rather than an error for blank or
 * unreadable text.
 */
package com.welvitro.ccollab.webclient.utils.date;

import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.i18n.shared.DefaultDateTimeFormatInfo;
import org.junit.jupiter.api.Test;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The date boxes of deadlines and issue fields show and read dates in the user's date format.
 */
class CustomFormatTest {

    /**
     * The user's format with the default (English) locale data; the locale of a browser is not
     * to be had on the JVM.
     */
    private static DateTimeFormat format(String pattern) {
        // The empty body makes an anonymous subclass, so the DateTimeFormat constructor that takes
        // explicit locale data can be called here.
        return new DateTimeFormat(pattern, new DefaultDateTimeFormatInfo()) {
        };
    }

    @Test
    void dateIsShownAndReadBackInTheUsersFormat() {
        CustomFormat format = new CustomFormat(format("dd.MM.yyyy"));
        Date deadline = format("yyyy-MM-dd").parse("2026-12-24");

        // The first argument is null in every call here; format and parse do not need it for these
        // cases.
        String text = format.format(null, deadline);
        assertEquals("24.12.2026", text);
        assertEquals(deadline, format.parse(null, " " + text + " ", false));
        assertEquals("", format.format(null, null));
    }

    @Test
    void emptyOrUnreadableTextIsNoDate() {
        CustomFormat format = new CustomFormat(format("dd.MM.yyyy"));
        assertNull(format.parse(null, "   ", false));
        assertNull(format.parse(null, "next friday", false));
    }
}
