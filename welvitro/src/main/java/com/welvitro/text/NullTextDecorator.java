/*
 * Decorator that adds no edits, so decorate(text, encoder) returns just the encoded text, or ""
 * for null.
 */
package com.welvitro.text;

/**
 * Decorates nothing: the text is only encoded.
 */
public final class NullTextDecorator extends AbstractTextDecorator
{
    public static final AbstractTextDecorator INSTANCE = new NullTextDecorator();

    private NullTextDecorator()
    {
    }

    @Override
    public void decorate( PairReplacerRecipe recipe, String text )
    {
    }
}
