/*
 * Serves a fixed in-memory text as a content source. getContent returns the same string on every
 * call, and that string is also the key ParseLinesCache stores lines under. The charset is stored
 * and returned but not used here.
 */
package com.welvitro.filetypes.coloring;

import java.nio.charset.Charset;

import com.welvitro.highlighting.IHighlightingSchema;

/**
 * A text held in memory, with the highlighting schema of its language and the character set it
 * was decoded from (null when it was detected).
 */
public class ContentSourceString implements IContentSource
{
    private final IHighlightingSchema lexicalInfo;
    private final String content;
    private final Charset charset;

    public ContentSourceString( IHighlightingSchema lexicalInfo, String content, Charset charset )
    {
        this.lexicalInfo = lexicalInfo;
        this.content = content;
        this.charset = charset;
    }

    @Override
    public String getContent()
    {
        return content;
    }

    @Override
    public String getContent( int start, int end )
    {
        // Uses String.substring, so bounds outside [0, length], or start greater than end, throw
        // StringIndexOutOfBoundsException.
        return content.substring( start, end );
    }

    @Override
    public IHighlightingSchema getLexicalInfo()
    {
        return lexicalInfo;
    }

    public Charset getCharset()
    {
        return charset;
    }
}
