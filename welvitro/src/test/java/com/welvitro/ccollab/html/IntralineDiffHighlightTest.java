package com.welvitro.ccollab.html;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/**
 * Checks that findDiffSpans widens a change to whole tokens and returns start and end on the first
 * line, then start and end on the second.
 */
class IntralineDiffHighlightTest
{
    /** A change inside a word is highlighted as the whole word, on both lines. */
    @Test
    void changesWidenToWholeTokens()
    {
        // "call(" is five characters long, so the changed word fooBar/fooBaz spans 5 to 11 on both
        // lines.
        assertArrayEquals( new int[] { 5, 11, 5, 11 }, IntralineDiffHighlight.findDiffSpans( "call(fooBar)", "call(fooBaz)" ), "start moves back" );
        // The change is at index 4 ('a' against 'x'). The span grows forward to cover the token
        // "ab", giving 4 to 6.
        assertArrayEquals( new int[] { 4, 6, 4, 6 }, IntralineDiffHighlight.findDiffSpans( "foo(ab)", "foo(xb)" ), "end moves on" );
        // "int count" ends at 9. The inserted "er" spans 9 to 11 on the second line and is the
        // empty span 9 to 9 on the first.
        assertArrayEquals( new int[] { 9, 9, 9, 11 }, IntralineDiffHighlight.findDiffSpans( "int count = 1;", "int counter = 1;" ), "an insertion after a word" );
    }
}
