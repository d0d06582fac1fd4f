package com.welvitro.ccollab.html;

import com.welvitro.text.SgmlStringReplacerRecipe;
import com.welvitro.util.TemplateStringTokenizer;

import java.util.regex.Pattern;

/**
 * Utility function to highlight inline differences for older and newer line markup
 *
 */
public abstract class IntralineDiffHighlight
{
    /**
     * Given the plain-text representations of two diff line substrings, find the difference bounds
     * and add the SubMatch style to both of them.
     *
     * @param  textPrev  a prev-version substring as a plain-text representation.
     * @param  textCurr  a corresponding curr-version substring as a plain-text representation.
     * @param  prevMarkup  the markup recipe for the older line.
     * @param  currMarkup  the markup recipe for the newer line.
     * @return true on success.
     */
    public static boolean addDiffDecoration( String textPrev, String textCurr, SgmlStringReplacerRecipe prevMarkup, SgmlStringReplacerRecipe currMarkup )
    {
        // Only spans[0], spans[1] and spans[3] are read here; findDiffSpans always sets spans[2]
        // to the same value as spans[0].
        final int[] spans = findDiffSpans( textPrev, textCurr );
        final int firstDiff = spans[0];
        final int lastDiffInPrev = spans[1];
        final int lastDiffInCurr = spans[3];

        // An empty prev range means the change is a pure insertion into curr. A visible » marker
        // is added so the empty highlight still shows in the older line.
        if ( firstDiff < lastDiffInPrev )
            prevMarkup.addSplittableMarkupElementPair( firstDiff, lastDiffInPrev, INNER_CHANGE_SPAN_START, INNER_CHANGE_SPAN_END );
        else
            prevMarkup.addSplittableMarkupElementPair( firstDiff, lastDiffInPrev, INNER_CHANGE_SPAN_START + "<span title=\"Insertion marker.  Not included in actual code.\">&raquo;</span>",
                                                       INNER_CHANGE_SPAN_END );

        // An empty curr range means the change is a pure deletion. A « marker shows where the
        // removed text was.
        if ( firstDiff < lastDiffInCurr )
            currMarkup.addSplittableMarkupElementPair( firstDiff, lastDiffInCurr, INNER_CHANGE_SPAN_START, INNER_CHANGE_SPAN_END );
        else
            currMarkup.addSplittableMarkupElementPair( firstDiff, lastDiffInCurr, INNER_CHANGE_SPAN_START + "<span title=\"Deletion marker.  Not included in actual code.\">&laquo;</span>",
                                                       INNER_CHANGE_SPAN_END );
        // No path in this method returns false.
        return true;
    }

    /**
     * Given text representations of two code lines that are similar, find the first different and last different character locations.
     * <p>If a difference boundary lies inside a token, the difference is widened to the token bounds.
     *
     * @return  an int array of:
     *   <ul><li>0. the first different character location in the previous string,</li>
     *   <li>1. the 1+[last different character location in the previous string],</li>
     *   <li>2. the first different character location in the current string,</li>
     *   <li>3. the 1+[last different character location in the current string].</li></ul>
     *   <br>WARNING: expect invalid indexes and consider <b>int[0]==int[1]</b> a difference-in-text-only.
     */
    static int[] findDiffSpans( String textPrev, String textCurr )
    {
        final TemplateStringTokenizer prev = new TemplateStringTokenizer( textPrev, PATTERN_DIFF_TOKEN );
        final TemplateStringTokenizer curr = new TemplateStringTokenizer( textCurr, PATTERN_DIFF_TOKEN );
        final int[] startStop = new int[2];      // receives the token bounds from findTokenAtOffset()

        // detect the first different character
        final int[] spans = new int[4];
        // A prefix that ends inside a token is moved back to the token start, so a partly matching
        // word is highlighted whole.
        int nPrefix = spans[0] = spans[2] = findFirstDifferentChar( textPrev, textCurr, 0 );
        if ( nPrefix > 0 && prev.findTokenAtOffset( nPrefix, startStop ) )
            spans[0] = spans[2] = startStop[0];

        // detect the last different character
        int nSuffix = spans[1] = spans[3] = findLastDifferentChar( textPrev, textCurr, spans[0] );
        // The suffix search starts after spans[0], so the end never falls before the start. For
        // example, "foo(a)" and "foo(b)" give a prefix of 4 and a suffix of 1, so the spans are
        // [4,5,4,5]. Strings equal ignoring case give 0 for both, so the whole line is spanned.
        spans[1] = textPrev.length() - nSuffix;
        spans[3] = textCurr.length() - nSuffix;
        if ( nSuffix > 0 )
        {
            // If the last differing prev character lies inside a token that runs into the shared
            // suffix, the end moves to the token end. Both ends move by the same amount because
            // that text is common to both strings.
            if ( spans[1] - spans[0] > 0 && prev.findTokenAtOffset( spans[1] - 1, startStop ) && startStop[1] > spans[1] )
            {
                final int removedFromSuffix = startStop[1] - spans[1];
                spans[1] += removedFromSuffix;
                spans[3] += removedFromSuffix;
            }
            // This repeats the widening for curr, using the span end already adjusted above, and
            // again keeps both suffix lengths equal.
            if ( spans[3] - spans[2] > 0 && curr.findTokenAtOffset( spans[3] - 1, startStop ) && startStop[1] > spans[3] )
            {
                final int removedFromSuffix = startStop[1] - spans[3];
                spans[1] += removedFromSuffix;
                spans[3] += removedFromSuffix;
            }
        }

        return spans;
    }

    /**
     * Helper method to find the first different character between two strings.
     * Strings equal ignoring case yield 0.
     *
     * @param  first  the first string.
     * @param  second  the second string to compare with.
     * @param  stop  the number of trailing characters excluded from the comparison.
     * @return  the offset of the first different character.
     */
    static int findFirstDifferentChar( String first, String second, int stop )
    {
        if ( first == null || second == null )
            return 0;
        // Strings that differ only in case also return 0, the same result as a difference at the
        // first character.
        if ( first.equalsIgnoreCase( second ) )
            return 0;

        // If stop reaches the shorter length, max is 0 or less, the loop never runs, and 0 is
        // returned.
        final int max = Math.min( first.length(), second.length() ) - stop;
        int k;
        for ( k = 0; k < max; k++ )
        {
            final char chFirst = first.charAt( k );
            final char chSecond = second.charAt( k );
            if (chFirst!=chSecond)
                return k;
        }
        // When the shorter string is a prefix of the longer one, the result is its length.
        return k;
    }

    /**
     * Helper method to find the length of the common suffix, working from the right edge towards the left edge.
     * Strings equal ignoring case yield 0.
     *
     * @param  first  the first string.
     * @param  second  the second string to compare with.
     * @param  stop  the number of leading characters excluded from the comparison.
     * @return  the length of the common suffix or 0.
     */
    static int findLastDifferentChar( String first, String second, int stop )
    {
        if ( first == null || second == null )
            return 0;
        if ( first.equalsIgnoreCase( second ) )
            return 0;

        final int firstLen = first.length();
        final int secondLen = second.length();
        // Excluding the first stop characters keeps the suffix from overlapping the prefix already
        // found.
        final int max = Math.min( firstLen, secondLen ) - stop;
        int k;
        for ( k = 1; k <= max; k++ )
        {
            final char chFirst = first.charAt( firstLen - k );
            final char chSecond = second.charAt( secondLen - k );
            if (chFirst!=chSecond)
                return k - 1;
        }

        // k - 1 counts the matching trailing characters. For "abc" and "xbc" with stop 0, the
        // result is 2.
        return k - 1;
    }

    /**
     * The text diff tokenizer
     */
    private static final Pattern PATTERN_DIFF_TOKEN = Pattern.compile( "[$%@#]?[\\w]+|&[^;]+;|<[^= >]+>" );

    /**
     * The opening markup used to highlight different inner diffs
     */
    private static final String INNER_CHANGE_SPAN_START = "<span class=SubMatch>";

    /**
     *  The closing markup used to highlight different inner diffs
     */
    private static final String INNER_CHANGE_SPAN_END = "</span>";
}
