/*
 * Base class for decorators: subclasses only record edits in a PairReplacerRecipe. The
 * two-argument decorate makes a fresh recipe per call, fills it from the same text and applies it,
 * so the recorded positions always match that text.
 */
package com.welvitro.text;

/**
 * Turns plain text into markup (links, line breaks, highlights...). A decorator only adds edits
 * to a recipe; decorate(text, encoder) applies them, encoding the rest of the text.
 */
public abstract class AbstractTextDecorator
{
    /** Adds this decorator's edits for the text to the recipe. */
    public abstract void decorate( PairReplacerRecipe recipe, String text );

    /** The decorated text; null text gives "". */
    public String decorate( String text, ContentEncoder encoder )
    {
        if ( text == null )
            return "";
        final PairReplacerRecipe recipe = new PairReplacerRecipe();
        decorate( recipe, text );
        return recipe.doReplacement( text, encoder );
    }
}
