/*
 * Caches the split of a file's text into line spans, keyed by the text itself. The budget is one
 * million lines in total across all cached texts.
 */
package com.welvitro.filetypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.welvitro.filetypes.coloring.IContentSource;

/**
 * The lines of file contents (spans without their CRLF, CR or LF), kept for the contents read
 * most recently. The cost of an entry is its number of lines.
 */
public class ParseLinesCache extends CostLimitedCache<String, List<ParsePoint>>
{
    private static final long DEFAULT_MAX_LINES = 1000000L;

    public ParseLinesCache()
    {
        super( DEFAULT_MAX_LINES );
    }

    @Override
    protected long costOf( String content, List<ParsePoint> lines )
    {
        return lines.size();
    }

    /**
     * The lines of the content. A final line break ends the last line and starts no new one, and
     * an empty content has no lines. The list is read-only.
     */
    public List<ParsePoint> getLines( IContentSource content )
    {
        // The whole text is the key, so equal contents from different sources share one entry.
        return get( content.getContent(), ParseLinesCache::parseLines );
    }

    static List<ParsePoint> parseLines( String text )
    {
        final List<ParsePoint> lines = new ArrayList<ParsePoint>();
        int start = 0;
        for ( int i = 0; i < text.length(); i++ )
        {
            final char c = text.charAt( i );
            if ( c == '\n' || c == '\r' )
            {
                lines.add( new ParsePoint( start, i ) );
                // A CR directly followed by LF counts as one break. For example, "a\r\nb\n" gives
                // [0,1) and [3,4), while "a\n\nb" gives [0,1), [2,2) and [3,4).
                if ( c == '\r' && i + 1 < text.length() && text.charAt( i + 1 ) == '\n' )
                    i++;
                start = i + 1;
            }
        }
        if ( start < text.length() )
            lines.add( new ParsePoint( start, text.length() ) );
        // The list is read-only because the same instance is handed to every caller that hits the
        // cache.
        return Collections.unmodifiableList( lines );
    }
}
