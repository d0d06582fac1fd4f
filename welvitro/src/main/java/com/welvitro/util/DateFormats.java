/*
 * Each constant holds a SimpleDateFormat pattern. getFormat builds a fresh, strict, English-locale
 * format for a time zone, and format is its one-shot shortcut. Nothing is cached, so a returned
 * format belongs to its caller alone.
 */
package com.welvitro.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date formats of the server's pages, reports and XML. A DateFormat is not thread-safe, so
 * each getFormat call makes a new one.
 */
public enum DateFormats
{
    /** 2024-03-05 */
    DATE( "yyyy-MM-dd" ),
    /** 2024-03-05 14:07 */
    DATETIME( "yyyy-MM-dd HH:mm" ),
    /** 2024-03-05 14:07 +0100 */
    DATETIME_WITH_TZ( "yyyy-MM-dd HH:mm Z" ),
    /** 2024-03-05 14:07 CET */
    DATETIME_WITH_TZ_NAME( "yyyy-MM-dd HH:mm z" ),
    /** 2024-03-05T14:07:09+01:00 (XML Schema dateTime) */
    DATETIME_XML( "yyyy-MM-dd'T'HH:mm:ssXXX" );

    private final String pattern;

    DateFormats( String pattern )
    {
        this.pattern = pattern;
    }

    /** A new format of this kind for the time zone (English names, as on every page). */
    public DateFormat getFormat( TimeZone timeZone )
    {
        // English keeps month and zone names such as "CET" the same whatever the server's locale.
        final SimpleDateFormat format = new SimpleDateFormat( pattern, Locale.ENGLISH );
        format.setTimeZone( timeZone );
        // Strict parsing rejects out-of-range fields such as "2024-13-05" instead of rolling them
        // over into the next year.
        format.setLenient( false );
        return format;
    }

    public String format( Date date, TimeZone timeZone )
    {
        // Builds a new format on every call.
        return getFormat( timeZone ).format( date );
    }
}
