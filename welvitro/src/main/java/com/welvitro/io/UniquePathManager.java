/*
 * Remembers every path handed out in lower case and, on a clash, tries numbered variants from 2
 * upward until one is free.
 */
package com.welvitro.io;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Hands out paths (e.g. of zip entries) so that none is given twice: a path given before gets a
 * number before its extension ("a/b.txt", "a/b-2.txt", "a/b-3.txt"). Paths differing only in case
 * count as the same, as on case-insensitive file systems.
 */
public class UniquePathManager
{
    private final Set<String> used = new HashSet<String>();

    public String addUniqueAutoIncrement( String path )
    {
        if ( used.add( path.toLowerCase( Locale.ROOT ) ) )
            return path;
        final int slash = path.lastIndexOf( '/' );
        final int dot = path.lastIndexOf( '.' );
        // The last dot marks the extension only when it follows the last slash and isn't the
        // name's first character: "a/.txt" has no extension and becomes "a/.txt-2".
        final int split = dot > slash + 1 ? dot : path.length();
        for ( int n = 2;; n++ )
        {
            final String candidate = path.substring( 0, split ) + "-" + n + path.substring( split );
            // A candidate may already be taken, e.g. when "b-2.txt" was asked for directly, so the
            // loop keeps counting.
            if ( used.add( candidate.toLowerCase( Locale.ROOT ) ) )
                return candidate;
        }
    }
}
