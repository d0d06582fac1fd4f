/*
 * Writes one cell at a time and tracks only whether the current line has a cell yet, so callers
 * must end every line with writeEndOfLine before they start the next.
 */
package com.welvitro.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes comma-separated values (RFC 4180): a cell with a comma, quote, line break or leading or
 * trailing space is quoted, its quotes doubled; lines end with CR LF.
 */
public class CsvWriter
{
    private final Writer out;
    private boolean lineStarted;

    public CsvWriter( Writer out )
    {
        this.out = out;
    }

    /** The next cell of the line; null is an empty cell. */
    public void writeCell( String value ) throws IOException
    {
        // Example: the cells "a", null and x,"y" give a,,"x,""y""" because every cell but the
        // first of a line gets a comma, even an empty one.
        if ( lineStarted )
            out.write( ',' );
        lineStarted = true;
        // An empty string also writes nothing, so it reads back the same as null.
        if ( value == null )
            return;
        final boolean quoted = value.indexOf( ',' ) >= 0 || value.indexOf( '"' ) >= 0 || value.indexOf( '\n' ) >= 0 || value.indexOf( '\r' ) >= 0
                               || !value.isEmpty() && ( value.charAt( 0 ) == ' ' || value.charAt( value.length() - 1 ) == ' ' );
        if ( quoted )
            out.write( '"' + value.replace( "\"", "\"\"" ) + '"' );
        else
            out.write( value );
    }

    public void writeEndOfLine() throws IOException
    {
        out.write( "\r\n" );
        lineStarted = false;
    }

    /**
     * Closes the wrapped writer without ending the current line.
     */
    public void close() throws IOException
    {
        out.close();
    }
}
