/*
 * Static, stateless helpers for paths given as File or as strings. They cover canonical paths with
 * a fallback, finding and joining separators, turning client paths into relative zip entry names,
 * and temporary files with a prefix File.createTempFile accepts.
 */
package com.welvitro.util;

import java.io.File;
import java.io.IOException;

/**
 * File-system and path-string helpers.
 */
public final class PathUtils
{
    private PathUtils()
    {
    }

    /** The canonical path of the file, or its absolute path when the file system can't resolve it. */
    public static String canonicalize( File file )
    {
        try
        {
            return file.getCanonicalPath();
        }
        catch ( IOException e )
        {
            // Falls back rather than throwing, so the result may still hold "." or ".." segments
            // or symbolic links.
            return file.getAbsolutePath();
        }
    }

    /** Index of the first '/' or '\' at or after fromIndex, -1 if there is none. */
    public static int indexOfPathSeparator( String path, int fromIndex )
    {
        // A negative fromIndex starts at 0; a fromIndex at or past the end gives -1.
        for ( int i = Math.max( fromIndex, 0 ); i < path.length(); i++ )
        {
            final char c = path.charAt( i );
            if ( c == '/' || c == '\\' )
                return i;
        }
        return -1;
    }

    /** Joins two path parts with exactly one separator between them; an empty part adds nothing. */
    public static String joinPaths( String first, String second, char separator )
    {
        // A null or empty first part returns the second unchanged (null as ""), with no separator
        // added.
        if ( Strings.isNullOrEmpty( first ) )
            return Strings.nullToEmpty( second );
        if ( Strings.isNullOrEmpty( second ) )
            return first;
        int end = first.length();
        // Separators at the join are trimmed from both sides before one is put back: ("a/", "/b",
        // '/') gives "a/b". A first part made only of separators trims to nothing, so ("///", "b",
        // '/') gives "/b".
        while ( end > 0 && first.charAt( end - 1 ) == separator )
            end--;
        int start = 0;
        while ( start < second.length() && second.charAt( start ) == separator )
            start++;
        return first.substring( 0, end ) + separator + second.substring( start );
    }

    /**
     * A relative entry name for a zip file made from any client path: '\' becomes '/', a drive
     * ("C:") and leading separators are dropped, and empty, "." and ".." segments are left out so
     * that no entry can point outside the folder it is unpacked into.
     */
    public static String cleanPathForZip( String path )
    {
        String p = path.replace( '\\', '/' );
        // Only a letter followed by ':' in the first two places counts as a drive: "C:\x" becomes
        // "/x" here and "x" below.
        if ( p.length() >= 2 && p.charAt( 1 ) == ':' && Character.isLetter( p.charAt( 0 ) ) )
            p = p.substring( 2 );
        final StringBuilder sb = new StringBuilder( p.length() );
        for ( String segment : p.split( "/" ) )
        {
            // A ".." segment is dropped, not resolved, so "a/../b" becomes "a/b".
            // "C:\..\Users\.\f.txt" gives "Users/f.txt", and input made only of such segments
            // gives "".
            if ( segment.isEmpty() || ".".equals( segment ) || "..".equals( segment ) )
                continue;
            if ( sb.length() > 0 )
                sb.append( '/' );
            sb.append( segment );
        }
        return sb.toString();
    }

    /** A new empty file in the system's temporary folder, deleted when the JVM exits. */
    public static File createTempFile( String prefix, String suffix ) throws IOException
    {
        return createTempFile( prefix, suffix, null, true );
    }

    /**
     * A new empty file in the folder (the system's temporary folder when null). Prefixes shorter
     * than three characters are padded, as File.createTempFile needs three.
     */
    public static File createTempFile( String prefix, String suffix, File directory, boolean deleteOnExit ) throws IOException
    {
        String p = prefix;
        // File.createTempFile throws IllegalArgumentException for a prefix under three characters,
        // so "ab" becomes "ab_" and "" becomes "___".
        while ( p.length() < 3 )
            p = p + "_";
        final File file = File.createTempFile( p, suffix, directory );
        // The file is removed only when the JVM terminates normally.
        if ( deleteOnExit )
            file.deleteOnExit();
        return file;
    }

    /** A new empty temporary ".pdf" file. */
    public static File createTempFilePdf() throws IOException
    {
        return createTempFile( "converted", ".pdf" );
    }
}
