/*
 * Collects markup edits from decorators and writes them all in one left-to-right walk over the
 * text. The add methods only record edits, and doReplacement reads the lists without changing
 * them, keeping its own open stack per call. At each position it closes ending pairs, writes
 * insertions and opens starting pairs. It then either writes a replacement and jumps past it, or
 * encodes plain text up to the next edit.
 */
package com.welvitro.text;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of markup edits on a text, applied in one pass by doReplacement: ranges replaced by
 * markup, markup inserted between characters, and pairs of start/end markup around ranges. All
 * positions refer to the original text. The text between the edits goes through the content
 * encoder; the markup is written as given.
 */
public class PairReplacerRecipe
{
    /** A range [start, end) replaced by markup; an earlier replacement wins over an overlapping one. */
    static final class Replacement
    {
        final int start, end;
        final String markup;

        Replacement( int start, int end, String markup )
        {
            this.start = start;
            this.end = end;
            this.markup = markup;
        }
    }

    /** Markup inserted before the character at pos. */
    static final class Insertion
    {
        final int pos;
        final String markup;

        Insertion( int pos, String markup )
        {
            this.pos = pos;
            this.markup = markup;
        }
    }

    /** Start markup before start, end markup before end. */
    static final class ElementPair
    {
        final int start, end;
        final String startMarkup, endMarkup;

        ElementPair( int start, int end, String startMarkup, String endMarkup )
        {
            this.start = start;
            this.end = end;
            this.startMarkup = startMarkup;
            this.endMarkup = endMarkup;
        }
    }

    /**
     * Kept in the order added; that order decides which replacement survives an overlap and which
     * of two equal pairs ends up outermost.
     */
    final List<Replacement> replacements = new ArrayList<Replacement>();
    final List<Insertion> insertions = new ArrayList<Insertion>();
    final List<ElementPair> pairs = new ArrayList<ElementPair>();

    /**
     * Replaces the characters [start, end) by the markup, unless they overlap an earlier
     * replacement; an empty range is an insertion.
     */
    public void addReplacement( int start, int end, String markup )
    {
        // A reversed range is treated like an empty one.
        if ( end <= start )
        {
            addInsertion( start, markup );
            return;
        }
        // Ranges overlap only if each starts before the other ends: with [2,5) present, [4,6) is
        // dropped and [5,7) is kept.
        for ( Replacement r : replacements )
            if ( start < r.end && r.start < end )
                return;
        replacements.add( new Replacement( start, end, markup ) );
    }

    /** Inserts the markup before the character at pos (at the end when pos is the text length). */
    public void addInsertion( int pos, String markup )
    {
        insertions.add( new Insertion( pos, markup ) );
    }

    /**
     * Puts start markup before start and end markup before end. Where pairs overlap without
     * nesting, the inner one is closed and opened again around the other's boundary, so the
     * result stays well formed. A pair with start == end gives its two markups side by side.
     */
    public void addSplittableMarkupElementPair( int start, int end, String startMarkup, String endMarkup )
    {
        // An end before start is raised to start, so a reversed pair becomes an empty one.
        pairs.add( new ElementPair( start, Math.max( start, end ), startMarkup, endMarkup ) );
    }

    /** The text with every edit applied; the text between the edits is encoded by the encoder. */
    public String doReplacement( String text, ContentEncoder encoder )
    {
        final int length = text.length();
        // Only an initial capacity: a 100-character text starts with 141.
        final StringBuilder out = new StringBuilder( length + length / 4 + 16 );
        final List<ElementPair> open = new ArrayList<ElementPair>();
        final boolean[] opened = new boolean[ pairs.size() ];
        int pos = 0;
        while ( true )
        {
            // Closing comes before insertions and openings, so at a shared position old markup
            // ends before new markup starts.
            closePairs( pos, length, open, out );
            // Insertions at the start of a replacement are written before its markup; insertions
            // inside a replaced range are never reached.
            for ( Insertion insertion : insertions )
                if ( insertion.pos == pos && !insideReplacement( pos ) )
                    out.append( insertion.markup );
            openPairs( pos, length, opened, open, out );
            // Checked only after the edits at pos are written, so insertions and pairs at the text
            // length still appear.
            if ( pos >= length )
                break;

            // Overlapping replacements are refused on add, so at most one starts here; pairs
            // starting inside the skipped range open right after it.
            final Replacement replacement = replacementAt( pos );
            if ( replacement != null )
            {
                out.append( replacement.markup );
                pos = Math.min( replacement.end, length );
                // pairs that ended inside the replaced range close after it
                continue;
            }
            // The result is always greater than pos here, so every pass moves forward and the loop
            // ends.
            final int next = nextEvent( pos, length );
            // Each piece between edit positions is encoded on its own, so the encoder never sees
            // the text as a whole.
            out.append( encoder.encode( text.substring( pos, next ) ) );
            pos = next;
        }
        for ( int i = open.size() - 1; i >= 0; i-- )
            out.append( open.get( i ).endMarkup );
        return out.toString();
    }

    /** Closes the open pairs that end at or before pos, reopening the ones that were inside them. */
    private void closePairs( int pos, int length, List<ElementPair> open, StringBuilder out )
    {
        int lowest = -1;
        for ( int i = 0; i < open.size(); i++ )
        {
            // The lowest open pair that has ended decides how far the stack unwinds; everything
            // above it is closed too.
            if ( Math.min( open.get( i ).end, length ) <= pos )
            {
                lowest = i;
                break;
            }
        }
        if ( lowest < 0 )
            return;
        final List<ElementPair> reopen = new ArrayList<ElementPair>();
        for ( int i = open.size() - 1; i >= lowest; i-- )
        {
            final ElementPair pair = open.remove( i );
            out.append( pair.endMarkup );
            // Pairs above it that have not ended are reopened in their old order. For example, A
            // [0,5) and B [3,8) give A-start x B-start y B-end A-end B-start z B-end for pieces x
            // [0,3), y [3,5) and z [5,8).
            if ( Math.min( pair.end, length ) > pos )
                reopen.add( 0, pair );
        }
        for ( ElementPair pair : reopen )
        {
            out.append( pair.startMarkup );
            open.add( pair );
        }
    }

    /**
     * Opens the pairs starting at pos (or inside a replaced range just passed), longer ones
     * outside; empty pairs are written whole.
     */
    private void openPairs( int pos, int length, boolean[] opened, List<ElementPair> open, StringBuilder out )
    {
        while ( true )
        {
            int best = -1;
            for ( int i = 0; i < pairs.size(); i++ )
            {
                final ElementPair pair = pairs.get( i );
                if ( opened[ i ] || Math.min( pair.start, length ) > pos )
                    continue;
                // The pair reaching furthest opens first and so sits outside; when ends are equal,
                // the earlier-added pair wins.
                if ( best < 0 || pair.end > pairs.get( best ).end )
                    best = i;
            }
            if ( best < 0 )
                return;
            opened[ best ] = true;
            final ElementPair pair = pairs.get( best );
            out.append( pair.startMarkup );
            // A pair that has already ended (empty, or ending inside a replacement just passed) is
            // written as its start and end markup together.
            if ( Math.min( pair.end, length ) <= pos )
                out.append( pair.endMarkup );
            else
                open.add( pair );
        }
    }

    private Replacement replacementAt( int pos )
    {
        for ( Replacement r : replacements )
            if ( r.start == pos )
                return r;
        return null;
    }

    private boolean insideReplacement( int pos )
    {
        for ( Replacement r : replacements )
            if ( r.start < pos && pos < r.end )
                return true;
        return false;
    }

    /** The next position after pos where an edit starts or ends. */
    private int nextEvent( int pos, int length )
    {
        int next = length;
        for ( Replacement r : replacements )
            if ( r.start > pos && r.start < next )
                next = r.start;
        for ( Insertion i : insertions )
            if ( i.pos > pos && i.pos < next )
                next = i.pos;
        for ( ElementPair p : pairs )
        {
            if ( p.start > pos && p.start < next )
                next = p.start;
            if ( p.end > pos && p.end < next )
                next = p.end;
        }
        return next;
    }
}
