/*
 * Counterparts of equals, toString and defaulting that accept null.
 */
package com.welvitro.util.commons;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    public static <T> T defaultIfNull( T object, T defaultValue )
    {
        // defaultValue is returned as given and may itself be null.
        return object != null ? object : defaultValue;
    }

    /** Equal when both are null or a.equals(b). */
    public static boolean equals( Object a, Object b )
    {
        // Uses a's equals. An asymmetric equals can therefore give a different answer when the
        // arguments are swapped.
        return a == null ? b == null : a.equals( b );
    }

    /** toString of the object, "" for null. */
    public static String toString( Object object )
    {
        return toString( object, "" );
    }

    public static String toString( Object object, String nullText )
    {
        return object == null ? nullText : object.toString();
    }
}
