/*
 * Adds optional word-wrap break points to text by passing a recipe, the text, a break string and a
 * width to SgmlStringReplacerRecipe.addOptionalWordWraps. The break string can come from a
 * Browser's zero-width space.
 */
package com.welvitro.html;

import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.text.PairReplacerRecipe;
import com.welvitro.text.SgmlStringReplacerRecipe;

public class WrappableLineDecorator extends AbstractTextDecorator {
    private final String wrap;
    private final int wrapWidth;

    public WrappableLineDecorator( Browser browser, int wrapWidth ) {
        this( browser.getZeroWidthSpace(), wrapWidth );
    }

    public WrappableLineDecorator( String wrap, int wrapWidth ) {
        this.wrap = wrap;
        this.wrapWidth = wrapWidth;
    }

    public void decorate( PairReplacerRecipe recipe, String text ) {
        SgmlStringReplacerRecipe.addOptionalWordWraps( recipe, text, wrap, wrapWidth );
    }
}
