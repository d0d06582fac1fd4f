/*
 * Creates, validates, formats and splits java.util.Date values, with UTC fixed as the zone for
 * calendar fields. The UTC overloads build instants, and createYear checks a year before it goes
 * to the year-month-day factory. toFields reads an instant's UTC fields into an immutable holder
 * whose toString prints them.
 */
package com.welvitro.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Dates of the server, which keeps and compares every instant in UTC.
 */
public final class UtcDateUtils
{
    public static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone( "UTC" );

    private UtcDateUtils()
    {
    }

    /** Now. */
    public static Date UTC()
    {
        return new Date();
    }

    /** The instant at that many milliseconds after 1970-01-01T00:00:00Z. */
    public static Date UTC( long millis )
    {
        return new Date( millis );
    }

    /** Midnight UTC of the day; month counts from 0 as in Calendar (Calendar.JANUARY...). */
    public static Date UTC( int year, int month, int dayOfMonth )
    {
        final Calendar calendar = new GregorianCalendar( UTC_TIMEZONE );
        // clear() zeroes hour, minute, second and millisecond, so the result is exactly midnight
        // and carries no time of day from now.
        calendar.clear();
        // Non-lenient, so an impossible date such as month 1, day 30 throws
        // IllegalArgumentException when getTime computes the fields. It does not roll over into
        // March.
        calendar.setLenient( false );
        calendar.set( year, month, dayOfMonth );
        return calendar.getTime();
    }

    /**
     * A year of the Common Era, given in full ("1990", not "90"), for the UTC(year, month, day)
     * factory.
     *
     * @throws IllegalArgumentException for years outside 1..9999
     */
    public static int createYear( int year )
    {
        if ( year < 1 || year > 9999 )
            throw new IllegalArgumentException( "year out of range: " + year );
        return year;
    }

    /** The date formatted in the time zone; the given format itself is left unchanged. */
    public static String getDateString( Date date, TimeZone timeZone, DateFormat format )
    {
        // Cloned because DateFormat is mutable. Setting the zone on the caller's instance would
        // change every later use of it.
        final DateFormat f = (DateFormat) format.clone();
        f.setTimeZone( timeZone );
        return f.format( date );
    }

    /** The calendar fields of the instant in UTC. */
    public static Fields toFields( Date date )
    {
        final Calendar calendar = new GregorianCalendar( UTC_TIMEZONE );
        calendar.setTime( date );
        return new Fields( calendar );
    }

    /**
     * Calendar fields of one instant in UTC; toString gives "2024-03-05 14:07:09.042 UTC".
     */
    public static final class Fields
    {
        private final int year, month, day, hour, minute, second, millis;

        private Fields( Calendar calendar )
        {
            year = calendar.get( Calendar.YEAR );
            // Calendar months count from 0, so +1 stores 1 to 12. March is stored as 3 and printed
            // as "03".
            month = calendar.get( Calendar.MONTH ) + 1;
            day = calendar.get( Calendar.DAY_OF_MONTH );
            hour = calendar.get( Calendar.HOUR_OF_DAY );
            minute = calendar.get( Calendar.MINUTE );
            second = calendar.get( Calendar.SECOND );
            millis = calendar.get( Calendar.MILLISECOND );
        }

        @Override
        public String toString()
        {
            // %04d and the other widths pad with zeros. The text always names UTC because the
            // fields were read in that zone.
            return String.format( "%04d-%02d-%02d %02d:%02d:%02d.%03d UTC", year, month, day, hour, minute, second, millis );
        }
    }
}
