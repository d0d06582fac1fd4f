/*
 * Compiles each glob of a comma-separated list into a case-insensitive regular expression. Globs
 * with '/' are filed as path patterns, the rest as name patterns. matches normalizes separators,
 * tests the last segment against name patterns and the whole path against path patterns, and
 * answers true on the first hit. validateList checks the same text for empty entries, which
 * fromString would quietly skip.
 */
package com.welvitro.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A comma-separated list of file name patterns, where '*' stands for any characters and '?' for
 * one (e.g. "*.exe,*.bat"). A pattern with '/' is matched against the whole path, one without
 * against the file name; case doesn't matter.
 */
public class FilePatternList
{
    /**
     * Tested only against the text after the last '/'.
     */
    private final List<Pattern> namePatterns = new ArrayList<Pattern>();
    /**
     * Tested against the whole normalized path.
     */
    private final List<Pattern> pathPatterns = new ArrayList<Pattern>();

    private FilePatternList()
    {
    }

    /** The list of the text; blank entries are left out. */
    public static FilePatternList fromString( String list )
    {
        final FilePatternList patterns = new FilePatternList();
        if ( list == null )
            return patterns;
        // Blank entries, as in "*.exe,,*.bat", are skipped, and so is a trailing comma.
        for ( String entry : list.split( "," ) )
        {
            final String glob = entry.trim();
            if ( glob.isEmpty() )
                continue;
            final StringBuilder regex = new StringBuilder();
            for ( char c : glob.toCharArray() )
            {
                if ( c == '*' )
                    regex.append( ".*" );
                else if ( c == '?' )
                    regex.append( '.' );
                else
                    regex.append( Pattern.quote( String.valueOf( c ) ) );
            }
            ( glob.indexOf( '/' ) >= 0 ? patterns.pathPatterns : patterns.namePatterns )
                .add( Pattern.compile( regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL ) );
        }
        return patterns;
    }

    /** Whether a pattern matches the path (separators '/' or '\'). */
    public boolean matches( String path )
    {
        if ( path == null )
            return false;
        // Backslashes become '/' so Windows paths work: "bin\tool.EXE" has the name "tool.EXE",
        // which "*.exe" matches.
        final String normalized = path.replace( '\\', '/' );
        // With no '/', lastIndexOf gives -1 and the whole path is the name.
        final String name = normalized.substring( normalized.lastIndexOf( '/' ) + 1 );
        for ( Pattern pattern : namePatterns )
            if ( pattern.matcher( name ).matches() )
                return true;
        for ( Pattern pattern : pathPatterns )
            if ( pattern.matcher( normalized ).matches() )
                return true;
        return false;
    }

    /** Why the list can't be used, null when it can (a blank list can). */
    public static String validateList( String list )
    {
        if ( list == null || list.trim().isEmpty() )
            return null;
        // The limit -1 keeps trailing empty entries, so "a," is reported as well as "a,,b", both
        // as pattern 2.
        final String[] entries = list.split( ",", -1 );
        for ( int i = 0; i < entries.length; i++ )
            if ( entries[ i ].trim().isEmpty() )
                return "Pattern " + ( i + 1 ) + " of the list is empty; separate the patterns with single commas.";
        return null;
    }
}
