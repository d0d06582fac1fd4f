/*
 * Builds the markup edits that turn plain text into HTML. Static helpers walk a string and record
 * edits on a PairReplacerRecipe: a replacement for each character to swap (entities, non-breaking
 * spaces), or an insertion of wrap markup before a position. All positions refer to the input
 * text, not to the output. getSubSgmlRecipe then cuts a recipe down to a range of that text and
 * shifts its positions to count from the range's start, so a part of a larger text can be rendered
 * alone.
 */
package com.welvitro.text;

/**
 * A markup recipe for SGML/HTML output, with the edits that render plain text (e.g. a line of
 * code) as HTML: character entities, expanded tabs and spaces, and optional wrap points.
 */
public class SgmlStringReplacerRecipe extends PairReplacerRecipe
{
    /**
     * Six characters of output per space, so a tab of width n costs 6n characters.
     */
    private static final String NBSP = "&nbsp;";

    public SgmlStringReplacerRecipe()
    {
    }

    /** Replaces each character that is special in SGML ('<', '>', '&', '"', '\'') by its entity. */
    public static void addSgmlEntityReplacements( PairReplacerRecipe recipe, String text )
    {
        // Each special character is recorded as a one-character span [i, i+1) of the input, so
        // "a<b" gets one replacement of [1, 2) by "&lt;". Spaces and tabs are never touched here,
        // so these spans never meet those of addExpandedTabsAndSpaces.
        for ( int i = 0; i < text.length(); i++ )
        {
            final String entity;
            switch ( text.charAt( i ) )
            {
                case '<': entity = "&lt;"; break;
                case '>': entity = "&gt;"; break;
                case '&': entity = "&amp;"; break;
                case '"': entity = "&quot;"; break;
                case '\'': entity = "&#39;"; break;
                default: entity = null;
            }
            if ( entity != null )
                recipe.addReplacement( i, i + 1, entity );
        }
    }

    /**
     * Keeps the text's columns in HTML: every space becomes a non-breaking space and every tab as
     * many as reach the next multiple of tabStops (columns count from the last line break).
     */
    public static void addExpandedTabsAndSpaces( PairReplacerRecipe recipe, String text, int tabStops )
    {
        // A tab stop below 1 counts as 1, which keeps the modulo below from dividing by zero; with
        // 1, every tab becomes a single space.
        final int stops = Math.max( tabStops, 1 );
        // column counts input characters since the last line break; a character such as '<' counts
        // as one column even though another helper may replace it by several output characters.
        int column = 0;
        for ( int i = 0; i < text.length(); i++ )
        {
            final char c = text.charAt( i );
            // Both '\r' and '\n' reset the column, so "\r\n" simply resets it twice.
            if ( c == '\n' || c == '\r' )
            {
                column = 0;
                continue;
            }
            if ( c == ' ' )
            {
                recipe.addReplacement( i, i + 1, NBSP );
                column++;
            }
            else if ( c == '\t' )
            {
                // Width to the next stop, from 1 to stops: with stops 4, a tab at column 2 gets 4
                // - 2 % 4 = 2 spaces and moves to column 4, and a tab at column 4 gets a full 4
                // and moves to 8.
                final int width = stops - column % stops;
                // Sized for width entities so the builder needn't grow.
                final StringBuilder spaces = new StringBuilder( width * NBSP.length() );
                for ( int k = 0; k < width; k++ )
                    spaces.append( NBSP );
                recipe.addReplacement( i, i + 1, spaces.toString() );
                column += width;
            }
            else
                column++;
        }
    }

    /**
     * Inserts the wrap markup (e.g. a zero-width space) into every run of more than wrapWidth
     * characters without white space, after each wrapWidth characters, so a browser may break
     * long words, paths and URLs there.
     */
    public static void addOptionalWordWraps( PairReplacerRecipe recipe, String text, String wrapMarkup, int wrapWidth )
    {
        // A width of zero or less turns wrapping off entirely.
        if ( wrapWidth <= 0 )
            return;
        // run is the number of non-white-space characters since the last white space or the last
        // inserted wrap point.
        int run = 0;
        for ( int i = 0; i < text.length(); i++ )
        {
            // Any white space, line breaks included, ends the run, since the browser can already
            // break there.
            if ( Character.isWhitespace( text.charAt( i ) ) )
            {
                run = 0;
                continue;
            }
            // The mark goes before the character that would be number wrapWidth+1 of the run, so a
            // run of exactly wrapWidth gets none. With wrapWidth 3, "abcdefg" gets insertions at 3
            // and 6, giving "abc", "def", "g".
            if ( run == wrapWidth )
            {
                recipe.addInsertion( i, wrapMarkup );
                run = 0;
            }
            run++;
        }
    }

    /**
     * The part of this recipe that lies in [start, end), with positions counted from start:
     * replacements wholly inside, insertions in [start, end], and pairs cut to the range.
     */
    public SgmlStringReplacerRecipe getSubSgmlRecipe( int start, int end )
    {
        // The sub-recipe gets new entries rather than the parent's, so changing it leaves this
        // recipe as it was.
        final SgmlStringReplacerRecipe sub = new SgmlStringReplacerRecipe();
        // A replacement that straddles start or end is dropped, not cut, since only part of its
        // characters lie in range.
        for ( Replacement r : replacements )
            if ( r.start >= start && r.end <= end )
                sub.replacements.add( new Replacement( r.start - start, r.end - start, r.markup ) );
        // The range is closed for insertions: one exactly at end is kept at the sub-recipe's last
        // position, one at start at position 0. With two neighbouring ranges, an insertion at
        // their shared boundary lands in both.
        for ( Insertion i : insertions )
            if ( i.pos >= start && i.pos <= end )
                sub.insertions.add( new Insertion( i.pos - start, i.markup ) );
        for ( ElementPair p : pairs )
        {
            // An empty pair marks a point and is kept like an insertion when it lies in [start,
            // end]; a non-empty pair is kept when it overlaps [start, end) at all.
            final boolean empty = p.start == p.end;
            // Kept pairs are clipped to the range, each keeping both its markups: for the range
            // [10, 20), a pair [5, 15) becomes [0, 5) and a pair [12, 30) becomes [2, 10).
            if ( empty ? ( p.start >= start && p.start <= end ) : ( p.start < end && p.end > start ) )
                sub.pairs.add( new ElementPair( Math.max( p.start, start ) - start, Math.min( p.end, end ) - start,
                                                p.startMarkup, p.endMarkup ) );
        }
        return sub;
    }
}
