/*
 * Null-tolerant comparison helpers in which null sorts before any value; compareObjects also gives
 * a non-zero answer for any two objects that are not equal.
 */
package com.welvitro.util;

import java.util.Date;

/**
 * Comparisons for comparators that take nulls: null comes first.
 */
public final class CompareUtils
{
    private CompareUtils()
    {
    }

    public static int compare( int a, int b )
    {
        return Integer.compare( a, b );
    }

    public static int compareDates( Date a, Date b )
    {
        if ( a == null || b == null )
            return a == b ? 0 : a == null ? -1 : 1;
        return a.compareTo( b );
    }

    /**
     * 0 for equal objects (or two nulls); else the order of comparable objects, or of their texts;
     * never 0 for objects that aren't equal.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static int compareObjects( Object a, Object b )
    {
        if ( a == null || b == null )
            return a == b ? 0 : a == null ? -1 : 1;
        if ( a.equals( b ) )
            return 0;
        // The natural order is used only when b is an instance of a's class; otherwise the texts
        // are compared. An Integer 1 and a Long 1 aren't equal and both read "1", so the class
        // names decide: "java.lang.Integer" comes before "java.lang.Long".
        int result = a instanceof Comparable && a.getClass().isInstance( b ) ? ( (Comparable) a ).compareTo( b ) : a.toString().compareTo( b.toString() );
        if ( result == 0 )
            result = a.toString().compareTo( b.toString() );
        if ( result == 0 )
            result = a.getClass().getName().compareTo( b.getClass().getName() );
        // Last tie-breakers for distinct objects with the same class and text: identity hash
        // codes, then a fixed 1.
        if ( result == 0 )
            result = Integer.compare( System.identityHashCode( a ), System.identityHashCode( b ) );
        return result != 0 ? result : 1;
    }
}
