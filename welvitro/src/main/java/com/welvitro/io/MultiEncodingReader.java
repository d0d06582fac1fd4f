/*
 * Reads the whole stream into memory first, then picks one decoding for all of it. A byte order
 * mark wins and is left out of the text. Without one, a strict UTF-8 decode is tried, and any
 * failure falls back to Windows-1252 for the whole text.
 */
package com.welvitro.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Reads texts whose character set isn't known: a byte order mark names it (UTF-8, UTF-16), else
 * the text is UTF-8 when it decodes as such, else Windows-1252 (which reads any byte).
 */
public final class MultiEncodingReader
{
    private static final Charset WINDOWS_1252 = Charset.forName( "windows-1252" );

    private MultiEncodingReader()
    {
    }

    /**
     * The stream's text, null for no stream.
     *
     * @param close whether to close the stream after reading it
     */
    public static String convertToString( InputStream in, boolean close ) throws IOException
    {
        if ( in == null )
            return null;
        final byte[] bytes;
        try
        {
            bytes = IOUtils.toByteArray( in );
        }
        finally
        {
            // The finally block closes the stream even when reading fails, as long as the caller
            // asked for closing.
            if ( close )
                in.close();
        }
        // The three-byte UTF-8 mark is tested first; the two UTF-16 marks are two bytes each, and
        // their order tells the byte order.
        if ( startsWith( bytes, 0xEF, 0xBB, 0xBF ) )
            return new String( bytes, 3, bytes.length - 3, StandardCharsets.UTF_8 );
        if ( startsWith( bytes, 0xFE, 0xFF ) )
            return new String( bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE );
        if ( startsWith( bytes, 0xFF, 0xFE ) )
            return new String( bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE );
        try
        {
            // REPORT makes bad bytes throw instead of becoming replacement characters, and that is
            // what triggers the fallback below; an empty stream decodes to an empty string here.
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput( CodingErrorAction.REPORT )
                                         .onUnmappableCharacter( CodingErrorAction.REPORT ).decode( ByteBuffer.wrap( bytes ) ).toString();
        }
        catch ( CharacterCodingException e )
        {
            return new String( bytes, WINDOWS_1252 );
        }
    }

    private static boolean startsWith( byte[] bytes, int... prefix )
    {
        if ( bytes.length < prefix.length )
            return false;
        for ( int i = 0; i < prefix.length; i++ )
            if ( ( bytes[ i ] & 0xFF ) != prefix[ i ] )
                return false;
        return true;
    }
}
