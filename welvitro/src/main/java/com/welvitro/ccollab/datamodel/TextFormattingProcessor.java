/*
 * Builds the page HTML by escaping the text piece by piece around each match of URL and wrapping
 * each match in a link that opens a new window, then turning line breaks into br elements; the
 * class keeps no state between calls.
 */
package com.welvitro.ccollab.datamodel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Turns the plain text users write (comments, defects) into the HTML the pages show: the text is
 * escaped, web addresses become links and line breaks become br elements.
 */
public final class TextFormattingProcessor
{
    private static final Pattern URL = Pattern.compile( "\\b(?:https?|ftp)://[^\\s<>\"']*[^\\s<>\"'.,;:!?)\\]]" );

    private TextFormattingProcessor()
    {
    }

    /**
     * The HTML of the text that the author wrote; the same text gives the same HTML whoever
     * wrote it. Null stays null.
     */
    public static String process( String text, User author )
    {
        if ( text == null )
            return null;
        final StringBuilder html = new StringBuilder();
        final Matcher url = URL.matcher( text );
        int done = 0;
        while ( url.find() )
        {
            html.append( StringEscapeUtils.escapeHtml( text.substring( done, url.start() ) ) );
            final String address = StringEscapeUtils.escapeHtml( url.group() );
            html.append( "<a href=\"" ).append( address ).append( "\" target=\"_blank\">" ).append( address ).append( "</a>" );
            done = url.end();
        }
        html.append( StringEscapeUtils.escapeHtml( text.substring( done ) ) );
        return html.toString().replaceAll( "\r?\n", "<br/>" );
    }
}
