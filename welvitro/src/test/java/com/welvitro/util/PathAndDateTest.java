/*
 * Unit tests that pin the observable results of the path, URL, date, number, duration,
 * file-pattern and workweek helpers with fixed inputs and expected outputs. Each test builds its
 * own values, so the tests share no state and can run in any order. Time zones are always named
 * explicitly, so results do not depend on the machine's default zone.
 */
package com.welvitro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class PathAndDateTest
{
    @Test
    void pathsForZipsUrlsAndCookies()
    {
        // Backslashes become slashes and the drive prefix is dropped. The ".." removes "work"'s
        // following sibling step back to "work", and "." and the doubled slash collapse away.
        assertEquals( "work/src/main/A.java", PathUtils.cleanPathForZip( "C:\\work\\..\\src\\.\\main//A.java" ) );
        // Leading ".." segments cannot climb above the root, so they are discarded rather than
        // kept.
        assertEquals( "etc/passwd", PathUtils.cleanPathForZip( "/../../etc/passwd" ) );
        assertEquals( "http://host/collab/opensearch.xml", PathUtils.joinPaths( "http://host/collab/", "/opensearch.xml", '/' ) );
        // Searching from index 1 finds the backslash at index 2, so either separator character
        // counts.
        assertEquals( 2, PathUtils.indexOfPathSeparator( "ab\\c/d", 1 ) );

        // the cookie paths AuthTicketFilter clears, from the context path up
        assertEquals( "/", URIUtils.getParentUri( "/collab" ) );
        assertEquals( "/a", URIUtils.getParentUri( "/a/b/" ) );
        // The root has no parent, so the chain of parents ends at the empty string.
        assertEquals( "", URIUtils.getParentUri( "/" ) );
    }

    @Test
    void externalUrlValidation() throws Exception
    {
        URIUtils.validateUrl( new URL( "https://review.example.com:8443/" ) );
        // Only the http and https schemes are expected to pass, and a URL with no host is rejected
        // as well.
        assertThrows( MalformedURLException.class, () -> URIUtils.validateUrl( new URL( "ftp://example.com/" ) ) );
        assertThrows( MalformedURLException.class, () -> URIUtils.validateUrl( new URL( "http:///path" ) ) );
    }

    @Test
    void utcDatesAndFormats()
    {
        final Date date = UtcDateUtils.UTC( UtcDateUtils.createYear( 2024 ), Calendar.MARCH, 5 );
        // This is 19787 days times 86400000 ms, which is midnight UTC on 2024-03-05.
        assertEquals( 1709596800000L, date.getTime() );
        assertEquals( "2024-03-05 00:00:00.000 UTC", UtcDateUtils.toFields( date ).toString() );
        // A nonexistent day is expected to throw rather than roll over into March.
        assertThrows( IllegalArgumentException.class, () -> UtcDateUtils.UTC( 2024, Calendar.FEBRUARY, 30 ) );

        // custom-field dates, as the metadata date-time type shows, stores and parses them
        final TimeZone berlin = TimeZone.getTimeZone( "Europe/Berlin" );
        final com.welvitro.metadata.DataTypeDateTime dateTime = new com.welvitro.metadata.DataTypeDateTime( berlin, DateFormats.DATETIME_WITH_TZ );
        // In March, Berlin is at UTC+1, so UTC midnight shows as 01:00 +0100.
        assertEquals( "2024-03-05 01:00 +0100", dateTime.getAsText( date ) );
        assertEquals( "2024-03-05 01:00 +0100", dateTime.getAsText( date.getTime() ) );
        assertEquals( "2024-03-05T01:00:00+01:00", dateTime.getAsXml( date, null ) );
        assertEquals( date, dateTime.convertFromString( "2024-03-05 00:00 +0000", null ) );
        // An unparsable date yields the supplied fallback value instead of an exception.
        assertEquals( "none", dateTime.convertFromString( "2024-02-30 00:00 +0000", "none" ) );
        // New York is at UTC-5, so UTC midnight falls on the previous evening, 4 March.
        assertEquals( "2024-03-04", UtcDateUtils.getDateString( date, TimeZone.getTimeZone( "America/New_York" ),
                                                                new java.text.SimpleDateFormat( "yyyy-MM-dd" ) ) );
    }

    @Test
    void lenientNumbersAndDurations()
    {
        // Suffixes use binary multiples: 50 × 1024 × 1024 = 52428800.
        assertEquals( 50L * 1024 * 1024, NumberUtils.parseLongSpecial( "50M", 1 ) );
        assertEquals( 64L * 1024, NumberUtils.parseLongSpecial( " 64kb ", 1 ) );
        // An unparsable text returns the default instead of throwing.
        assertEquals( 7, NumberUtils.parseLongSpecial( "lots", 7 ) );
        assertEquals( 9, NumberUtils.parseInteger( "9x", 9 ) );
        assertEquals( 4, NumberUtils.getNumDigits( -1000 ) );
        assertEquals( 4, NumberUtils.getNumDigits( -1000.75 ), "the whole part of a decimal bound" );
        // Double.MAX_VALUE is about 1.8e308, and its integer part has 309 digits.
        assertEquals( 309, NumberUtils.getNumDigits( Double.MAX_VALUE ) );
        assertEquals( "850 ms", WelvitroUtils.getRoundedDurationString( 850, true ) );
        // 200000 ms is 200 s, which is 3 min 20 s.
        assertEquals( "3 min 20 s", WelvitroUtils.getRoundedDurationString( 200000, false ) );
        // The value 3 lies below 10, so the result is raised to 10.
        assertEquals( 10L, (long) WelvitroUtils.limit( 3L, 10L, 10000L ) );
    }

    /** The restricted, binary and image file lists of the settings, as uploads and the settings page check them. */
    @Test
    void filePatternLists()
    {
        final FilePatternList restricted = FilePatternList.fromString( "*.exe, *.ba?,build/*.jar" );
        // Matching ignores case and accepts backslash separators.
        assertEquals( true, restricted.matches( "C:\\tools\\Setup.EXE" ) );
        assertEquals( true, restricted.matches( "scripts/run.bat" ) );
        // The '?' stands for exactly one character, so "bash" fails where "bat" succeeds.
        assertEquals( false, restricted.matches( "scripts/run.bash" ) );
        assertEquals( true, restricted.matches( "build/lib.jar" ) );
        assertEquals( false, restricted.matches( "lib.jar" ) );
        // A pattern must cover the whole name, not a prefix of it.
        assertEquals( false, restricted.matches( "a.exe.txt" ) );
        assertEquals( null, FilePatternList.validateList( "*.exe,*.bat" ) );
        assertEquals( null, FilePatternList.validateList( "" ) );
        // Pattern positions are counted from 1, so the gap between the two commas is pattern 2.
        assertEquals( "Pattern 2 of the list is empty; separate the patterns with single commas.", FilePatternList.validateList( "*.exe,,*.bat" ) );
    }

    /** The week of the weekly reports starts at midnight of the Monday on or before the day. */
    @Test
    void workweekStartsOnMonday()
    {
        final Calendar wednesday = Calendar.getInstance( TimeZone.getTimeZone( "Europe/Berlin" ) );
        wednesday.clear();
        // Calendar months are zero-based constants, and 16 December 2026 is a Wednesday.
        wednesday.set( 2026, Calendar.DECEMBER, 16, 15, 30 );
        final Calendar monday = Workweek.getMondayBefore( wednesday );
        assertEquals( "2026-12-14T00:00 Europe/Berlin", String.format( "%tFT%<tR %s", monday, monday.getTimeZone().getID() ) );
        assertEquals( monday.getTime(), Workweek.getMondayBefore( monday ).getTime(), "a Monday is its own week's start" );
        final Calendar sunday = (Calendar) wednesday.clone();
        sunday.set( Calendar.DAY_OF_MONTH, 20 );
        // Sunday the 20th still belongs to the week that starts on Monday the 14th.
        assertEquals( monday.getTime(), Workweek.getMondayBefore( sunday ).getTime() );
        // The argument calendar must not be modified by the call.
        assertEquals( 16, wednesday.get( Calendar.DAY_OF_MONTH ), "the given time stays" );
    }
}
