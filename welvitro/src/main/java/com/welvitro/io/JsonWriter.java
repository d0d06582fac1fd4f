/*
 * Keeps a stack with one flag per open object or array, and a flag for a pending property value.
 * Every start, key or value call goes through beforeValue first, which reads both flags to decide
 * whether a comma is due. Nested arrays and collections recurse through printValue and printArray.
 * Output goes straight to the wrapped Writer as each call is made.
 */
package com.welvitro.io;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

/**
 * Writes JSON as it goes: objects, arrays, properties and values, with the commas between them.
 * Strings are escaped so that the text can also stand inside an HTML script element. The writer
 * doesn't check that objects and arrays are closed in order.
 */
public class JsonWriter
{
    private final Writer out;
    /** For each open object or array, whether it has an element yet. */
    private final Deque<Boolean> open = new ArrayDeque<Boolean>();
    /** A property key was written and its value is next. */
    private boolean afterKey;

    public JsonWriter( Writer out )
    {
        this.out = out;
    }

    /** Writes the comma before a new element when needed. */
    private void beforeValue() throws IOException
    {
        // A value right after a key follows its colon, so it gets no comma; the key has already
        // marked the container as having an element.
        if ( afterKey )
        {
            afterKey = false;
            return;
        }
        // At top level the stack is empty, so consecutive top-level values get no comma between
        // them.
        if ( !open.isEmpty() )
        {
            // Example: after printObjectStart the top flag is false, so the first key writes no
            // comma and flips the flag to true; the second key then writes ",", which gives
            // {"a":1,"b":2}.
            if ( open.pop() )
                out.write( ',' );
            open.push( Boolean.TRUE );
        }
    }

    public void printObjectStart() throws IOException
    {
        beforeValue();
        out.write( '{' );
        // The push comes after beforeValue because any comma belongs to the enclosing container,
        // not to the new one.
        open.push( Boolean.FALSE );
    }

    public void printObjectEnd() throws IOException
    {
        // The check stops an unmatched end from throwing on an empty stack; the brace is written
        // either way.
        if ( !open.isEmpty() )
            open.pop();
        out.write( '}' );
    }

    public void printArrayStart() throws IOException
    {
        beforeValue();
        out.write( '[' );
        open.push( Boolean.FALSE );
    }

    public void printArrayEnd() throws IOException
    {
        if ( !open.isEmpty() )
            open.pop();
        out.write( ']' );
    }

    /** Writes the key of a property whose value (a value, object or array) comes next. */
    public void printPropertyKey( String key ) throws IOException
    {
        beforeValue();
        writeString( key );
        out.write( ':' );
        afterKey = true;
    }

    public void printProperty( String key, Object value ) throws IOException
    {
        printPropertyKey( key );
        printValue( value );
    }

    /** An array of the values. */
    public void printArray( Object[] values ) throws IOException
    {
        printArrayStart();
        for ( Object value : values )
            printValue( value );
        printArrayEnd();
    }

    /**
     * Writes null, a boolean or a number as such, arrays and collections as arrays, and anything
     * else as the string of its toString.
     */
    public void printValue( Object value ) throws IOException
    {
        if ( value instanceof Object[] )
        {
            // Arrays and collections skip beforeValue here because printArrayStart calls it
            // itself; calling it twice would write a stray comma.
            printArray( (Object[]) value );
            return;
        }
        if ( value instanceof Collection )
        {
            printArray( ( (Collection<?>) value ).toArray() );
            return;
        }
        beforeValue();
        if ( value == null )
            out.write( "null" );
        else if ( value instanceof Boolean || value instanceof Number && isFinite( (Number) value ) )
            out.write( value.toString() );
        else
            writeString( value.toString() );
    }

    /**
     * Only Double and Float can be NaN or infinite; printValue then writes such a value as a
     * quoted string such as "NaN", because bare NaN is not JSON. Other Number types are always
     * written raw.
     */
    private static boolean isFinite( Number number )
    {
        return !( number instanceof Double || number instanceof Float ) || Double.isFinite( number.doubleValue() );
    }

    private void writeString( String s ) throws IOException
    {
        out.write( '"' );
        for ( int i = 0; i < s.length(); i++ )
        {
            final char c = s.charAt( i );
            switch ( c )
            {
                case '"':
                    out.write( "\\\"" );
                    break;
                case '\\':
                    out.write( "\\\\" );
                    break;
                case '\n':
                    out.write( "\\n" );
                    break;
                case '\r':
                    out.write( "\\r" );
                    break;
                case '\t':
                    out.write( "\\t" );
                    break;
                case '/':
                    // "</script>" must not end the script element the JSON may stand in
                    out.write( i > 0 && s.charAt( i - 1 ) == '<' ? "\\/" : "/" );
                    break;
                default:
                    if ( c < 0x20 || c == '\u2028' || c == '\u2029' )
                        out.write( String.format( "\\u%04x", (int) c ) );
                    else
                        out.write( c );
            }
        }
        out.write( '"' );
    }

    public void flush() throws IOException
    {
        out.flush();
    }
}
