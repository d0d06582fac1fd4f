/*
 * Stateless static helpers shared across the server. The isEmpty overloads treat null as empty and
 * guard the first/last lookups. getRoundedDurationString produces people-facing durations, such as
 * TimingLogger's messages. The only shared state is JVM system properties, touched by the counter
 * method while it holds the class lock.
 */
package com.welvitro.util;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * General helpers of the server: emptiness checks, first/last elements, enum look-up by value,
 * durations for people and JVM-wide counters.
 */
public final class WelvitroUtils
{
    /** True only in builds made for the product's own development; release builds run with false. */
    public static final boolean INTERNAL_DEV_MODE = false;

    private WelvitroUtils()
    {
    }

    public static boolean isEmpty( Collection<?> c )
    {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty( Map<?, ?> m )
    {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty( Object[] a )
    {
        return a == null || a.length == 0;
    }

    public static boolean isEmpty( CharSequence s )
    {
        return s == null || s.length() == 0;
    }

    /** The first element in iteration order, or null for a null or empty collection. */
    public static <T> T getFirstObject( Collection<? extends T> c )
    {
        if ( isEmpty( c ) )
            return null;
        // Uses the collection's own iteration order, so for an unordered set "first" is whichever
        // element the set yields first.
        return c.iterator().next();
    }

    public static Object getFirstObject( Object[] a )
    {
        return isEmpty( a ) ? null : a[ 0 ];
    }

    /** The last element in iteration order, or null for a null or empty collection. */
    public static Object getLastObject( Collection<?> c )
    {
        if ( isEmpty( c ) )
            return null;
        // A List gives its last element by index without being walked. Other collections are
        // iterated to the end.
        if ( c instanceof List )
            return ( (List<?>) c ).get( c.size() - 1 );
        Object last = null;
        for ( Iterator<?> it = c.iterator(); it.hasNext(); )
            last = it.next();
        return last;
    }

    /**
     * The constant of the enum whose name is the value (exactly, else ignoring case); a null or
     * unknown value gives the default.
     */
    public static <E extends Enum<E>> E getEnumFromValue( Class<E> enumClass, String value, E defaultValue )
    {
        if ( value == null )
            return defaultValue;
        // An exact match wins first. With constants Foo and FOO, the value "FOO" picks FOO rather
        // than the first case-insensitive hit.
        for ( E constant : enumClass.getEnumConstants() )
            if ( constant.name().equals( value ) )
                return constant;
        // Only this second pass trims the value, so " push " still resolves to PUSH after failing
        // the exact pass.
        for ( E constant : enumClass.getEnumConstants() )
            if ( constant.name().equalsIgnoreCase( value.trim() ) )
                return constant;
        return defaultValue;
    }

    /** The value moved into [min, max]. */
    public static <T extends Comparable<? super T>> T limit( T value, T min, T max )
    {
        // min is tested first, so a value below min returns min even when min exceeds max. A null
        // value throws NullPointerException.
        if ( value.compareTo( min ) < 0 )
            return min;
        if ( value.compareTo( max ) > 0 )
            return max;
        return value;
    }

    /** "com.example.Foo" gives "Foo". */
    public static String getLastJavaClassComponent( String className )
    {
        // lastIndexOf gives -1 for a name with no dot, and +1 turns that into 0, so the whole name
        // comes back unchanged.
        return className.substring( className.lastIndexOf( '.' ) + 1 );
    }

    /** True when the JVM supports a charset of that name; a malformed name gives false. */
    public static boolean isCharsetSupported( String charsetName )
    {
        if ( charsetName == null )
            return false;
        try
        {
            // Charset.isSupported throws IllegalCharsetNameException for a malformed name. Turning
            // that into false lets callers test any text.
            return Charset.isSupported( charsetName );
        }
        catch ( IllegalCharsetNameException e )
        {
            return false;
        }
    }

    /**
     * A duration for people. Precise: "850 ms", "12.345 s", then as below. Not precise: under a
     * minute in whole seconds ("0 s", "12 s"), then "3 min 20 s", "2 h 5 min", "3 d 4 h".
     */
    public static String getRoundedDurationString( long millis, boolean precise )
    {
        if ( precise && millis < 1000 )
            return millis + " ms";
        // The imprecise form rounds half up: 12500 ms gives "13 s" and 400 ms gives "0 s". The
        // precise form splits exactly, so 12345 ms gives "12.345 s".
        if ( millis < 60000 )
            return precise ? String.format( "%d.%03d s", millis / 1000, millis % 1000 ) : ( Math.round( millis / 1000.0 ) + " s" );
        // From one minute up, both modes round to whole seconds first. 119500 ms becomes 120 s,
        // giving "2 min 0 s".
        final long seconds = Math.round( millis / 1000.0 );
        final long minutes = seconds / 60;
        if ( minutes < 60 )
            return minutes + " min " + ( seconds % 60 ) + " s";
        final long hours = minutes / 60;
        // Coarser units drop the finest part: 200 minutes gives "3 h 20 min", and 100 hours gives
        // "4 d 4 h".
        if ( hours < 24 )
            return hours + " h " + ( minutes % 60 ) + " min";
        return ( hours / 24 ) + " d " + ( hours % 24 ) + " h";
    }

    /**
     * Adds delta to the whole number kept in the JVM system property (absent or not a number
     * counts as 0) and returns the new value. Synchronized, so concurrent callers don't lose counts.
     */
    public static synchronized int incrementSystemPropertyCounter( String propertyName, int delta )
    {
        // The read and write happen under the class lock. Code that sets the same property
        // directly with System.setProperty bypasses that lock.
        final int value = NumberUtils.parseInteger( System.getProperty( propertyName ), 0 ) + delta;
        System.setProperty( propertyName, Integer.toString( value ) );
        return value;
    }
}
