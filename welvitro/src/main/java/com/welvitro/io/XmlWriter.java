package com.welvitro.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes an XML document in UTF-8 as it goes: elements, their attributes (right after the
 * element's start) and escaped text. An element without content is written as an empty element.
 */
public class XmlWriter
{
    private final Writer out;
    private final Deque<String> elements = new ArrayDeque<String>();
    /** The start tag of the innermost element is still open for attributes. */
    private boolean startTagOpen;
    /** The innermost element has content. */
    private boolean hasContent;

    public XmlWriter( OutputStream out )
    {
        this.out = new OutputStreamWriter( out, StandardCharsets.UTF_8 );
    }

    public void printDocumentStart() throws IOException
    {
        out.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
    }

    private void closeStartTag() throws IOException
    {
        if ( startTagOpen )
        {
            out.write( '>' );
            startTagOpen = false;
        }
    }

    public void printElementStart( String name ) throws IOException
    {
        closeStartTag();
        out.write( '<' );
        out.write( name );
        elements.push( name );
        startTagOpen = true;
        hasContent = false;
    }

    /**
     * @throws IllegalStateException when the current element already has content
     */
    public void printAttribute( String name, Object value ) throws IOException
    {
        if ( !startTagOpen )
            throw new IllegalStateException( "attribute " + name + " after the content of an element" );
        out.write( ' ' );
        out.write( name );
        out.write( "=\"" );
        out.write( escape( String.valueOf( value ) ).replace( "\"", "&quot;" ) );
        out.write( '"' );
    }

    public void printContent( String text ) throws IOException
    {
        closeStartTag();
        out.write( escape( text ) );
        hasContent = true;
    }

    public void printElementEnd() throws IOException
    {
        final String name = elements.pop();
        if ( startTagOpen && !hasContent )
        {
            out.write( "/>" );
            startTagOpen = false;
        }
        else
        {
            closeStartTag();
            out.write( "</" + name + ">" );
        }
        hasContent = true;
    }

    /** An element with the text as its only content. */
    public void printElementWhole( String name, String text ) throws IOException
    {
        printElementStart( name );
        printContent( text );
        printElementEnd();
    }

    public void flush() throws IOException
    {
        out.flush();
    }

    private static String escape( String text )
    {
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }
}
