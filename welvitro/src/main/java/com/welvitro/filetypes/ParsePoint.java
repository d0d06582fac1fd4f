/*
 * An immutable value type for a half-open span with an optional lexeme type, compared by all three
 * fields. The line and lexeme parsers create these, and callers cut the text out with substring.
 */
package com.welvitro.filetypes;

import com.welvitro.highlighting.LexemeType;

/**
 * A span [start, end) of a text, such as one line without its line break, or a comment, string or
 * keyword the text's highlighting schema recognises (its type).
 */
public final class ParsePoint
{
    public final int start;
    public final int end;
    /** What the span is, null for a plain span such as a line. */
    public final LexemeType type;

    public ParsePoint( int start, int end )
    {
        this( start, end, null );
    }

    public ParsePoint( int start, int end, LexemeType type )
    {
        this.start = start;
        this.end = end;
        this.type = type;
    }

    /** The characters of the span in the content. */
    public String substring( String content )
    {
        return content.substring( start, end );
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof ParsePoint && ( (ParsePoint) o ).start == start && ( (ParsePoint) o ).end == end && ( (ParsePoint) o ).type == type;
    }

    @Override
    public int hashCode()
    {
        // Leaves type out, which still agrees with equals; spans with the same bounds but
        // different types only share a hash bucket.
        return start * 31 + end;
    }

    @Override
    public String toString()
    {
        // Gives, for example, "Comment[3,10)" for a comment and "[0,5)" for a plain span.
        return ( type == null ? "" : type.getName() ) + "[" + start + "," + end + ")";
    }
}
