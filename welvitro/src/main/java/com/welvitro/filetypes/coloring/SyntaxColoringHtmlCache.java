/*
 * Memoises a caller-supplied colorer's result per content string, charging each entry its
 * character count against the budget given at construction. Texts over a separate size limit
 * bypass both the cache and the colorer.
 */
package com.welvitro.filetypes.coloring;

import java.util.function.Function;

import com.welvitro.filetypes.CostLimitedCache;
import com.welvitro.text.SgmlStringReplacerRecipe;

/**
 * The syntax-colouring markup of file contents, kept for the contents coloured most recently.
 * The cost of an entry is the length of its content; contents longer than the highlight limit
 * are not coloured.
 */
public class SyntaxColoringHtmlCache extends CostLimitedCache<String, SgmlStringReplacerRecipe>
{
    private static final long DEFAULT_MAX_HIGHLIGHT_SIZE = 1024L * 1024;

    /**
     * Volatile because getMarkup reads it without the cache lock. A change affects only later
     * calls; entries already kept stay.
     */
    private volatile long maxHighlightSize = DEFAULT_MAX_HIGHLIGHT_SIZE;

    /** @param maxCost the most characters of content whose markup is kept */
    public SyntaxColoringHtmlCache( int maxCost )
    {
        super( maxCost );
    }

    @Override
    protected long costOf( String content, SgmlStringReplacerRecipe markup )
    {
        return content.length();
    }

    /**
     * The colouring markup of the content, made by the colorer when not cached; null when the
     * content is longer than the highlight limit.
     */
    public SgmlStringReplacerRecipe getMarkup( String content, Function<String, SgmlStringReplacerRecipe> colorer )
    {
        // The default limit is 1,048,576 characters. A longer text returns null before get, so it
        // is neither coloured nor counted as a request. A null result from the colorer is also
        // returned as null and is not kept.
        if ( content.length() > maxHighlightSize )
            return null;
        return get( content, colorer );
    }

    public long getMaxHighlightSize()
    {
        return maxHighlightSize;
    }

    public void setMaxHighlightSize( long maxHighlightSize )
    {
        this.maxHighlightSize = maxHighlightSize;
    }
}
