/*
 * Runs the java-diff-utils line diff on two arrays and turns each resulting delta into a Diff.
 * Each Diff holds the source start and line count and the target start and line count.
 */
package com.welvitro.diffs;

import java.util.Arrays;
import java.util.List;

import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Patch;

/**
 * Line differences between two versions of a file.
 */
public final class DiffUtils
{
    private DiffUtils()
    {
    }

    /**
     * The differences that turn the previous lines into the current ones (a shortest edit script
     * over whole lines, compared with equals), in file order.
     */
    public static Diff[] computeDifferences( String[] prevLines, String[] currLines )
    {
        final Patch<String> patch = com.github.difflib.DiffUtils.diff( Arrays.asList( prevLines ), Arrays.asList( currLines ) );
        final List<AbstractDelta<String>> deltas = patch.getDeltas();
        final Diff[] diffs = new Diff[ deltas.size() ];
        for ( int i = 0; i < diffs.length; i++ )
        {
            final AbstractDelta<String> delta = deltas.get( i );
            // Positions are 0-based line indexes, and an insertion has a source size of 0; for
            // example, one line added after two unchanged lines gives Diff(2, 0, 2, 1).
            diffs[ i ] = new Diff( delta.getSource().getPosition(), delta.getSource().size(),
                                   delta.getTarget().getPosition(), delta.getTarget().size() );
        }
        // Arrays.sort uses Diff's natural order, so Diff must stay Comparable or this throws
        // ClassCastException.
        Arrays.sort( diffs );
        return diffs;
    }
}
