/*
 * Parsers that never throw on bad input: each trims the text, tries the platform parser, and
 * returns the caller's default on null, blank or malformed text. parseLongSpecial adds binary
 * k/m/g suffixes on top of parseLong's rules. The getNumDigits overloads count the digits of a
 * number's whole part.
 */
package com.welvitro.util;

import java.util.Locale;

/**
 * Lenient number parsing: text that is null, blank or not a number gives the default value.
 */
public final class NumberUtils
{
    private NumberUtils()
    {
    }

    public static int parseInteger( String text, int defaultValue )
    {
        if ( text == null )
            return defaultValue;
        try
        {
            // Trimming lets " 42 " parse; blank text, or a value outside the int range, fails in
            // parseInt and gives the default.
            return Integer.parseInt( text.trim() );
        }
        catch ( NumberFormatException e )
        {
            return defaultValue;
        }
    }

    public static long parseLong( String text, long defaultValue )
    {
        if ( text == null )
            return defaultValue;
        try
        {
            return Long.parseLong( text.trim() );
        }
        catch ( NumberFormatException e )
        {
            return defaultValue;
        }
    }

    public static double parseDouble( String text, double defaultValue )
    {
        if ( text == null )
            return defaultValue;
        try
        {
            final double value = Double.parseDouble( text.trim() );
            // "NaN", "Infinity" and overflowing text such as "1e400" all parse, so they're mapped
            // to the default here.
            return Double.isNaN( value ) || Double.isInfinite( value ) ? defaultValue : value;
        }
        catch ( NumberFormatException e )
        {
            return defaultValue;
        }
    }

    /** Like parseLong, for values such as time stamps handed over in URL parameters. */
    public static long convertLong( String text, long defaultValue )
    {
        return parseLong( text, defaultValue );
    }

    /**
     * Parses a size with an optional binary suffix: "512", "64k", "50M", "2g" (upper or lower case,
     * an optional trailing "b" as in "50MB"). Anything else gives the default value.
     */
    public static long parseLongSpecial( String text, long defaultValue )
    {
        if ( text == null )
            return defaultValue;
        String s = text.trim().toLowerCase( Locale.ROOT );
        // A trailing "b" is dropped only after a unit letter: "50mb" becomes "50m", while "512b"
        // keeps its "b" and gives the default.
        if ( s.endsWith( "b" ) && s.length() > 1 && !Character.isDigit( s.charAt( s.length() - 2 ) ) )
            s = s.substring( 0, s.length() - 1 );
        long multiplier = 1;
        if ( s.endsWith( "k" ) )
            multiplier = 1024L;
        else if ( s.endsWith( "m" ) )
            multiplier = 1024L * 1024;
        else if ( s.endsWith( "g" ) )
            multiplier = 1024L * 1024 * 1024;
        // The suffix is cut and the white space before it trimmed, so "5 k" is 5120. "50MB" traces
        // as "50mb", "50m", then 50 × 1048576 = 52428800. A bare "k" leaves nothing to parse and
        // gives the default.
        if ( multiplier > 1 )
            s = s.substring( 0, s.length() - 1 ).trim();
        try
        {
            // multiplyExact turns overflow such as "9999999999g" into the default rather than a
            // wrapped value; a sign is kept, so "-2k" gives -2048.
            return Math.multiplyExact( Long.parseLong( s ), multiplier );
        }
        catch ( NumberFormatException | ArithmeticException e )
        {
            return defaultValue;
        }
    }

    /** Count of decimal digits of the value, without its sign: 0 has 1 digit, 1000 has 4. */
    public static int getNumDigits( long value )
    {
        // Math.abs can't make Long.MIN_VALUE positive, so its 19 digits are given directly.
        if ( value == Long.MIN_VALUE )
            return 19;
        long abs = Math.abs( value );
        int digits = 1;
        // Divides by 10 until one digit is left: 1000, 100, 10, 1 counts 4.
        while ( abs >= 10 )
        {
            abs /= 10;
            digits++;
        }
        return digits;
    }

    /** Count of decimal digits of the value's whole part, without its sign: 0.5 has 1 digit, 1000.0 has 4. */
    public static int getNumDigits( double value )
    {
        // The BigDecimal is exact and toBigInteger drops the fraction, so 999.99 counts 3. The
        // value must be finite, as BigDecimal rejects NaN and infinities with
        // NumberFormatException.
        return new java.math.BigDecimal( Math.abs( value ) ).toBigInteger().toString().length();
    }
}
