package com.welvitro.filetypes;

/**
 * A span [start, end) of a text, such as one line without its line break.
 */
public final class ParsePoint
{
    public final int start;
    public final int end;

    public ParsePoint( int start, int end )
    {
        this.start = start;
        this.end = end;
    }

    /** The characters of the span in the content. */
    public String substring( String content )
    {
        return content.substring( start, end );
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof ParsePoint && ( (ParsePoint) o ).start == start && ( (ParsePoint) o ).end == end;
    }

    @Override
    public int hashCode()
    {
        return start * 31 + end;
    }

    @Override
    public String toString()
    {
        return "[" + start + "," + end + ")";
    }
}
