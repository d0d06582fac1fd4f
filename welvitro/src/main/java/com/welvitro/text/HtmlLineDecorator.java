/*
 * Decorator that replaces each line ending with a markup break followed by a newline, so the
 * output keeps its line structure.
 */
package com.welvitro.text;

/**
 * Ends each line of the text (CRLF, CR or LF) with an HTML line break.
 */
public final class HtmlLineDecorator extends AbstractTextDecorator
{
    public static final AbstractTextDecorator INSTANCE = new HtmlLineDecorator();

    private HtmlLineDecorator()
    {
    }

    @Override
    public void decorate( PairReplacerRecipe recipe, String text )
    {
        for ( int i = 0; i < text.length(); i++ )
        {
            final char c = text.charAt( i );
            // CRLF is one replacement of two characters, so it gives one break, not two:
            // "a\r\nb\nc" gives replacements at [1,3) and [4,5).
            if ( c == '\r' && i + 1 < text.length() && text.charAt( i + 1 ) == '\n' )
            {
                recipe.addReplacement( i, i + 2, "<br/>\n" );
                i++;
            }
            else if ( c == '\r' || c == '\n' )
                recipe.addReplacement( i, i + 1, "<br/>\n" );
        }
    }
}
