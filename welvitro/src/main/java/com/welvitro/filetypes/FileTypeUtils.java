/*
 * Two stateless lookups over highlighting schemas. parseContent races all of a schema's patterns
 * and its keyword list from a moving position to cut a text into typed, non-overlapping spans.
 * getHighlightingSchema picks a schema by file extension. Each parseContent call builds its own
 * matchers, so calls share no matcher state.
 */
package com.welvitro.filetypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;

import com.welvitro.highlighting.IHighlightingSchema;
import com.welvitro.highlighting.IHighlightingSchemaDataAccess;
import com.welvitro.highlighting.IHighlightingSchemasManager;
import com.welvitro.highlighting.ILexemePattern;
import com.welvitro.highlighting.LexemeType;

/**
 * Reads texts as their highlighting schema describes them.
 */
public final class FileTypeUtils
{
    /** The pattern kinds in the order they win when two match at the same place. */
    private static final LexemeType[] PRIORITY = { LexemeType.COMMENT, LexemeType.STRING, LexemeType.KEYWORD, LexemeType.CONSTANT, LexemeType.FUNCTIONAL };

    private FileTypeUtils()
    {
    }

    /**
     * The comments, strings, keywords, constants and other spans of the content, in order and not
     * overlapping: from each place on, the match that starts first wins (on a tie, the kind earlier
     * in COMMENT, STRING, KEYWORD, CONSTANT, FUNCTIONAL, then the longer one), and the search goes
     * on after it. Keywords count as whole words only. Embedded code (INNER) is not parsed. None
     * without a schema.
     */
    public static List<ParsePoint> parseContent( IHighlightingSchema schema, String content )
    {
        final List<ParsePoint> points = new ArrayList<ParsePoint>();
        if ( schema == null || content == null )
            return points;
        // These are parallel lists filled in PRIORITY order, so a lower index means a
        // higher-priority kind; the tie rule below relies on that.
        final List<Matcher> matchers = new ArrayList<Matcher>();
        final List<LexemeType> types = new ArrayList<LexemeType>();
        for ( LexemeType type : PRIORITY )
        {
            for ( ILexemePattern pattern : patterns( schema, type ) )
            {
                matchers.add( pattern.getPattern().matcher( content ) );
                types.add( type );
            }
        }
        // When case is ignored, keywords are lowercased with the root locale, matching how
        // nextKeyword lowercases the words it tests.
        final String extra = schema.getExtraKeywordChars() == null ? "" : schema.getExtraKeywordChars();
        final Set<String> keywords = new HashSet<String>();
        for ( String keyword : schema.getKeywords() )
            keywords.add( schema.isCaseSensitive() ? keyword : keyword.toLowerCase( Locale.ROOT ) );

        // the next match of each pattern from the current place on (start -1: look again, MAX_VALUE: none)
        final int[] starts = new int[ matchers.size() ];
        final int[] ends = new int[ matchers.size() ];
        // -1 lies below every position, so the first round searches with every matcher.
        java.util.Arrays.fill( starts, -1 );
        int position = 0;
        while ( position < content.length() )
        {
            int bestStart = Integer.MAX_VALUE, bestEnd = -1;
            LexemeType bestType = null;
            for ( int i = 0; i < matchers.size(); i++ )
            {
                // Only a cached match that starts before the position is searched again, meaning
                // one that the last span overlapped or passed; later matches are reused.
                if ( starts[ i ] < position )
                {
                    final Matcher matcher = matchers.get( i );
                    int from = position;
                    starts[ i ] = Integer.MAX_VALUE;
                    // Empty matches are stepped over one character at a time; for example, a* on
                    // "bab" is empty at 0 and then gives [1,2).
                    while ( from < content.length() && matcher.find( from ) )
                    {
                        if ( matcher.end() > matcher.start() )
                        {
                            starts[ i ] = matcher.start();
                            ends[ i ] = matcher.end();
                            break;
                        }
                        from = matcher.start() + 1;
                    }
                }
                // The lowest start wins, and at an equal start the longer match wins only within
                // one kind. So a COMMENT [4,6) keeps the place against a STRING [4,9).
                if ( starts[ i ] < bestStart || starts[ i ] == bestStart && starts[ i ] != Integer.MAX_VALUE && types.get( i ) == bestType && ends[ i ] > bestEnd )
                {
                    bestStart = starts[ i ];
                    bestEnd = ends[ i ];
                    bestType = types.get( i );
                }
            }
            // a listed keyword wins over constant and other patterns that start at the same place
            final boolean keywordWinsTie = bestType == LexemeType.CONSTANT || bestType == LexemeType.FUNCTIONAL;
            // A listed keyword that starts before bestStart always wins, and one that starts at
            // bestStart wins only against CONSTANT or FUNCTIONAL. In that case bestStart is a real
            // start, so adding 1 cannot overflow. With no match left, limit is MAX_VALUE and the
            // rest of the text is scanned.
            final int word = nextKeyword( content, position, keywordWinsTie ? bestStart + 1 : bestStart, extra, keywords, schema.isCaseSensitive() );
            if ( word >= 0 )
            {
                final int end = wordEnd( content, word, extra );
                points.add( new ParsePoint( word, end, LexemeType.KEYWORD ) );
                // Matchers whose cached match began inside the keyword are searched again in the
                // next round.
                position = end;
                continue;
            }
            if ( bestType == null )
                break;
            points.add( new ParsePoint( bestStart, bestEnd, bestType ) );
            // Empty matches were skipped, so bestEnd exceeds bestStart and position always grows
            // until the loop ends.
            position = bestEnd;
        }
        return points;
    }

    /** The start of the first keyword from position on that starts before limit, -1 if none does. */
    private static int nextKeyword( String content, int position, int limit, String extra, Set<String> keywords, boolean caseSensitive )
    {
        int i = position;
        while ( i < content.length() && i < limit )
        {
            if ( !isWordChar( content.charAt( i ), extra ) )
            {
                i++;
                continue;
            }
            final int end = wordEnd( content, i, extra );
            // A word counts only from its first character. So when position falls inside a word,
            // the rest of that word is not a keyword; for example, from position 1 of "xif" the
            // "if" is skipped.
            final boolean wordStart = i == 0 || !isWordChar( content.charAt( i - 1 ), extra );
            final String word = content.substring( i, end );
            if ( wordStart && keywords.contains( caseSensitive ? word : word.toLowerCase( Locale.ROOT ) ) )
                return i;
            i = end;
        }
        return -1;
    }

    private static int wordEnd( String content, int start, String extra )
    {
        int end = start;
        while ( end < content.length() && isWordChar( content.charAt( end ), extra ) )
            end++;
        return end;
    }

    private static boolean isWordChar( char c, String extra )
    {
        return Character.isLetterOrDigit( c ) || c == '_' || extra.indexOf( c ) >= 0;
    }

    private static Collection<ILexemePattern> patterns( IHighlightingSchema schema, LexemeType type )
    {
        // Only PRIORITY kinds arrive here, so INNER never does and the default case serves
        // FUNCTIONAL.
        switch ( type )
        {
            case COMMENT:
                return schema.getCommentPatterns();
            case STRING:
                return schema.getStringPatterns();
            case KEYWORD:
                return schema.getKeywordPatterns();
            case CONSTANT:
                return schema.getConstantPatterns();
            default:
                return schema.getFunctionalPatterns();
        }
    }

    /**
     * The schema that highlights the file: the first of the manager's schemas whose extensions (kept as text, separated
     * by blanks, commas or semicolons, with or without "*.") hold the path's extension, ignoring case; null when none
     * does.
     */
    public static IHighlightingSchema getHighlightingSchema( IHighlightingSchemasManager manager, String path )
    {
        // The extension is what follows the last dot, and counts only if that dot comes after the
        // last slash or backslash. For example, "a.d/readme" has none and "src/Main.JAVA" gives
        // "JAVA". A trailing dot gives an empty extension, and every case but "src/Main.JAVA"
        // returns null.
        final String extension = path == null ? "" : path.substring( path.lastIndexOf( '.' ) + 1 );
        if ( path == null || path.lastIndexOf( '.' ) <= Math.max( path.lastIndexOf( '/' ), path.lastIndexOf( '\\' ) ) || extension.isEmpty() )
            return null;
        for ( IHighlightingSchema schema : manager.enumSchemas() )
        {
            // Schemas that do not expose raw settings, or that list no extensions, never match.
            if ( !( schema instanceof IHighlightingSchemaDataAccess ) || ( (IHighlightingSchemaDataAccess) schema ).getExtensionsRawData() == null )
                continue;
            // A leading "*." or "." is dropped from each item, so "*.java", ".java" and "java" all
            // match. If several schemas match, the manager's enumeration order decides.
            for ( String candidate : ( (IHighlightingSchemaDataAccess) schema ).getExtensionsRawData().split( "[\\s,;]+" ) )
                if ( candidate.replaceFirst( "^\\*?\\.", "" ).equalsIgnoreCase( extension ) )
                    return schema;
        }
        return null;
    }
}
