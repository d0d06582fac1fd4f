package com.welvitro.html.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.ReviewAccess;

class InputDateTest
{
    /** A report's date filter given month 13 refuses it, rather than taking it as January of the next year. */
    @Test
    void monthOutOfRangeIsRefused()
    {
        final InputDate date = new InputDate( TimeZone.getTimeZone( "UTC" ) );
        date.setValue( "2026-13-01" );
        assertNotNull( date.validate() );
        assertEquals( "2026-13-01", date.getValue() );
    }

    /** A report's multi-select filter finds the item of the value asked for. */
    @Test
    void multiSelectFilterFindsTheItemOfAValue()
    {
        final MultiSelectFilter filter = new MultiSelectFilter();
        filter.addItems( Arrays.asList( ReviewAccess.ANYONE, ReviewAccess.GROUP ) );
        assertEquals( ReviewAccess.GROUP, filter.getValueItem( "GROUP" ) );
    }
}
