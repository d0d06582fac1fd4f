/*
 * Decorator that finds URLs with a regular expression and wraps each in a splittable link pair.
 * The visible link text stays plain text in the recipe and is encoded like the rest.
 */
package com.welvitro.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.owasp.esapi.ESAPI;

/**
 * Makes the web addresses in a text (http://, https://, ftp:// and "www." ones) into links that
 * open in a new window. Punctuation that ends a sentence is not taken into the link.
 */
public final class HyperlinkTextDecorator extends AbstractTextDecorator
{
    public static final AbstractTextDecorator INSTANCE = new HyperlinkTextDecorator();

    /**
     * A match starts at a word boundary and runs until whitespace, an angle bracket or a quote.
     */
    private static final Pattern URL = Pattern.compile( "\\b(?:(?:https?|ftp)://|www\\.)[^\\s<>\"']+", Pattern.CASE_INSENSITIVE );

    private HyperlinkTextDecorator()
    {
    }

    @Override
    public void decorate( PairReplacerRecipe recipe, String text )
    {
        final Matcher m = URL.matcher( text );
        while ( m.find() )
        {
            int end = m.end();
            while ( end > m.start() && ".,;:!?)]}".indexOf( text.charAt( end - 1 ) ) >= 0 )
                end--;
            String url = text.substring( m.start(), end );
            if ( url.regionMatches( true, 0, "www.", 0, 4 ) )
                url = "http://" + url;
            recipe.addSplittableMarkupElementPair( m.start(), end,
                "<a href=\"" + ESAPI.encoder().encodeForHTMLAttribute( url ) + "\" target=\"_blank\">", "</a>" );
        }
    }
}
