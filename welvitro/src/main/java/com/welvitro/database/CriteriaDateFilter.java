/*
 * Narrows CriteriaFilter to a date comparison whose value is one of a fixed set of offsets back
 * from the current time. The constant is stored through the superclass and turned into a Date only
 * when getValue is called, so a filter built once compares against a moment that moves with the
 * clock.
 */
package com.welvitro.database;

import java.util.Date;

/**
 * A condition on a date property against a moment relative to now (e.g. an hour ago), taken when
 * the search runs.
 */
public class CriteriaDateFilter extends CriteriaFilter
{
    public enum FilterDateConstant
    {
        /**
         * 3,600 × 1,000 = 3,600,000 ms.
         */
        HOUR_AGO( 3600L * 1000 ),
        /**
         * A month is fixed at 30 days: 30 × 24 × 3,600 × 1,000 = 2,592,000,000 ms. That is above
         * Integer.MAX_VALUE (2,147,483,647), so the leading long literal keeps the product out of
         * int arithmetic and stops it overflowing.
         */
        MONTH_AGO( 30L * 24 * 3600 * 1000 );

        private final long millisAgo;

        FilterDateConstant( long millisAgo )
        {
            this.millisAgo = millisAgo;
        }

        Date getDate()
        {
            return new Date( System.currentTimeMillis() - millisAgo );
        }
    }

    public CriteriaDateFilter( String field, FilterDateConstant date, Operator operator, boolean valueIsField )
    {
        super( field, date, operator, valueIsField );
    }

    @Override
    public Object getValue()
    {
        // The cast holds because the only constructor hands a FilterDateConstant to the
        // superclass; each call reads the clock afresh.
        return ( (FilterDateConstant) super.getValue() ).getDate();
    }
}
