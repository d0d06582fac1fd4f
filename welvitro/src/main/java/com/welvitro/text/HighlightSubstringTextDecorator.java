/*
 * Decorator that adds a splittable markup pair around each case-insensitive match of one
 * substring, so highlights may cross other pairs such as links.
 */
package com.welvitro.text;

import java.util.Locale;

/**
 * Puts markup around every occurrence of a substring (any case) in the text, e.g. to highlight
 * what was searched for.
 */
public class HighlightSubstringTextDecorator extends AbstractTextDecorator
{
    private final String substring;
    private final String startMarkup;
    private final String endMarkup;

    public HighlightSubstringTextDecorator( String substring, String startMarkup, String endMarkup )
    {
        // Lowercased once here with the root locale; a null substring becomes "", which turns the
        // decorator off.
        this.substring = substring == null ? "" : substring.toLowerCase( Locale.ROOT );
        this.startMarkup = startMarkup;
        this.endMarkup = endMarkup;
    }

    @Override
    public void decorate( PairReplacerRecipe recipe, String text )
    {
        if ( substring.isEmpty() )
            return;
        final String lower = text.toLowerCase( Locale.ROOT );
        // Lowercasing can change the length of some texts, which would shift every position, so
        // then nothing is highlighted.
        if ( lower.length() != text.length() )
            return;
        // The search resumes after each match, so matches never overlap: "aa" in "aaa" is marked
        // only at 0.
        for ( int at = lower.indexOf( substring ); at >= 0; at = lower.indexOf( substring, at + substring.length() ) )
            recipe.addSplittableMarkupElementPair( at, at + substring.length(), startMarkup, endMarkup );
    }
}
