/*
 * Array helpers that tolerate null, treating it as empty. add always returns a new array, and
 * indexOf searches linearly with equals.
 */
package com.welvitro.util.commons;

import java.util.Arrays;

/**
 * Array helpers.
 */
public final class ArrayUtils
{
    /**
     * One shared zero-length array. It has no elements to change, so a single instance can serve
     * every caller.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[ 0 ];

    private ArrayUtils()
    {
    }

    public static boolean isEmpty( Object[] array )
    {
        return array == null || array.length == 0;
    }

    /** A new array: the given one (null counts as empty) with the element appended. */
    public static String[] add( String[] array, String element )
    {
        if ( array == null )
            return new String[] { element };
        // copyOf pads the extra slot with null, which the next line fills. The input array is
        // never modified.
        final String[] result = Arrays.copyOf( array, array.length + 1 );
        result[ array.length ] = element;
        return result;
    }

    /** Index of the first element equal to the object (null matches null), -1 if none. */
    public static int indexOf( Object[] array, Object object )
    {
        if ( array == null )
            return -1;
        for ( int i = 0; i < array.length; i++ )
            if ( object == null ? array[ i ] == null : object.equals( array[ i ] ) )
                return i;
        return -1;
    }
}
