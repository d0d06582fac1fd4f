/*
 * Finds the pattern match that covers a given character offset. Each call rescans the text from
 * its start with a fresh Matcher. The text and pattern are fixed at construction, and no matcher
 * state is kept between calls.
 */
package com.welvitro.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tokens of a text, as a pattern matches them one after the other.
 */
public class TemplateStringTokenizer
{
    private final String text;
    private final Pattern token;

    public TemplateStringTokenizer( String text, Pattern token )
    {
        this.text = text;
        this.token = token;
    }

    /**
     * Finds the token the character at offset belongs to.
     *
     * @param startStop receives the token's start and end (exclusive) when there is one
     * @return whether the character is part of a token
     */
    public boolean findTokenAtOffset( int offset, int[] startStop )
    {
        if ( text == null || offset < 0 || offset >= text.length() )
            return false;
        final Matcher matcher = token.matcher( text );
        // Matches come in increasing start order, so once a match starts past the offset no later
        // one can cover it and the scan stops. For matches [0,3) and [5,8), offset 4 lies in the
        // gap: the second match starts at 5 > 4, so the result is false.
        while ( matcher.find() && matcher.start() <= offset )
        {
            // The start is already known to be at or before the offset, so only the exclusive end
            // decides coverage.
            if ( offset < matcher.end() )
            {
                startStop[ 0 ] = matcher.start();
                startStop[ 1 ] = matcher.end();
                return true;
            }
        }
        return false;
    }
}
