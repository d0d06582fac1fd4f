/*
 * Decorator that hands one shared recipe to a list of decorators, so all their edits are combined
 * and applied in one pass.
 */
package com.welvitro.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Applies several decorators to the same text, in the order they were given; where two edit the
 * same characters, the earlier one wins.
 */
public class CompositeTextDecorator extends AbstractTextDecorator
{
    private final List<AbstractTextDecorator> decorators = new ArrayList<AbstractTextDecorator>();

    public CompositeTextDecorator()
    {
    }

    /**
     * Copies the array's elements in order; a null array throws a NullPointerException from
     * Arrays.asList.
     */
    public CompositeTextDecorator( AbstractTextDecorator[] decorators )
    {
        this.decorators.addAll( Arrays.asList( decorators ) );
    }

    public void addDecorator( AbstractTextDecorator decorator )
    {
        decorators.add( decorator );
    }

    @Override
    public void decorate( PairReplacerRecipe recipe, String text )
    {
        // Each decorator sees the original text, not an earlier decorator's output, so positions
        // never shift between them.
        for ( AbstractTextDecorator decorator : decorators )
            decorator.decorate( recipe, text );
    }
}
