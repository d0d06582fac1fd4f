/*
 * Stateless static helpers for checking, joining and cutting strings, and for encoding text into
 * the forms other code embeds it in: Java identifiers, JavaScript literals in script blocks, HTML
 * fragments and URL query strings. Null is handled per method, mostly by passing it through or
 * treating it as empty.
 */
package com.welvitro.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * String helpers shared by the pages, the JSON services and the servlets.
 */
public final class Strings
{
    private Strings()
    {
    }

    public static boolean isNullOrEmpty( String s )
    {
        return s == null || s.isEmpty();
    }

    /** True when the string holds at least one character that is not white space. */
    public static boolean containsData( String s )
    {
        return s != null && !s.trim().isEmpty();
    }

    public static String nullToEmpty( String s )
    {
        return s == null ? "" : s;
    }

    public static boolean equals( String a, String b )
    {
        // Two nulls are equal; null never equals a non-null string.
        return a == null ? b == null : a.equals( b );
    }

    public static boolean endsWithIgnoreCase( String s, String suffix )
    {
        // A null argument, or a suffix longer than s, gives false; an empty suffix gives true.
        if ( s == null || suffix == null || suffix.length() > s.length() )
            return false;
        // Compares only the last suffix.length() characters, ignoring case: ("report.PDF", ".pdf")
        // is true.
        return s.regionMatches( true, s.length() - suffix.length(), suffix, 0, suffix.length() );
    }

    /** Appends every part to the builder, in order, and returns the builder. */
    public static StringBuilder build( StringBuilder sb, Object... parts )
    {
        for ( Object part : parts )
            sb.append( part );
        return sb;
    }

    /**
     * Joins the items for a sentence: "A", "A or B", "A, B, or C" (with "and" instead of "or" when
     * useOr is false). An empty collection gives "".
     */
    public static <T> String joinHumanReadable( Collection<T> items, Function<? super T, String> toText, boolean useOr )
    {
        final String conjunction = useOr ? "or" : "and";
        final StringBuilder sb = new StringBuilder();
        // The size is taken up front so the last item can be recognised for the conjunction.
        final int size = items.size();
        int index = 0;
        for ( Iterator<T> it = items.iterator(); it.hasNext(); index++ )
        {
            final String text = toText.apply( it.next() );
            if ( index > 0 )
            {
                // The serial comma appears only for three or more items. For [A, B, C] the output
                // grows "A", then ", B", then ", or C"; for [A, B] it is "A", then " or B".
                if ( size > 2 )
                    sb.append( ',' );
                sb.append( ' ' );
                if ( index == size - 1 )
                    sb.append( conjunction ).append( ' ' );
            }
            sb.append( text );
        }
        return sb.toString();
    }

    /** Fills "{0}", "{1}"... of the pattern with the arguments (MessageFormat rules: '' is one quote). */
    public static String substitute( String pattern, String[] args )
    {
        // The array is passed as the varargs array, so args[0] fills "{0}". A lone apostrophe
        // opens a quoted section, so "can't {0}" leaves "{0}" unfilled; it must be written "can''t
        // {0}".
        return MessageFormat.format( pattern, (Object[]) args );
    }

    /**
     * Splits text into its lines (any of CRLF, CR or LF ends a line); each line is trimmed and blank
     * lines are dropped. Null gives an empty array.
     */
    public static String[] breakIntoLines( String text )
    {
        final List<String> lines = new ArrayList<String>();
        if ( text != null )
        {
            // A CRLF pair is matched as one break, and a lone CR or LF also ends a line.
            for ( String line : text.split( "\r\n|\r|\n" ) )
            {
                // Lines are trimmed before the blank check, so a line of spaces is dropped too.
                line = line.trim();
                if ( !line.isEmpty() )
                    lines.add( line );
            }
        }
        return lines.toArray( new String[ lines.size() ] );
    }

    /** The text up to the first line break; null stays null. */
    public static String getFirstLine( String text )
    {
        if ( text == null )
            return null;
        final int lineEnd = indexOfLineBreak( text );
        // Either CR or LF ends the first line; text with no break comes back whole.
        return lineEnd < 0 ? text : text.substring( 0, lineEnd );
    }

    private static int indexOfLineBreak( String text )
    {
        for ( int i = 0; i < text.length(); i++ )
        {
            final char c = text.charAt( i );
            if ( c == '\n' || c == '\r' )
                return i;
        }
        return -1;
    }

    /**
     * Cuts the text to at most maxLength characters; a cut text ends in "..." within that length.
     */
    public static String getLimitedLengthString( String text, int maxLength )
    {
        if ( text == null || text.length() <= maxLength )
            return text;
        // With maxLength 3 or less there's no room for "...", so the text is just cut: "abcdefgh"
        // at 2 gives "ab".
        if ( maxLength <= 3 )
            return text.substring( 0, maxLength );
        // "abcdefgh" at 6 keeps 6 - 3 = 3 characters and gives "abc...".
        return text.substring( 0, maxLength - 3 ) + "...";
    }

    /** The text as a regular expression that matches it literally. */
    public static String escapeForPattern( String text )
    {
        // Pattern.quote wraps the text in \Q...\E, so every character, including '.', '*' and '\',
        // is literal.
        return Pattern.quote( text );
    }

    /** The text in double quotes, with backslashes and double quotes escaped; null gives "null". */
    public static String quote( String text )
    {
        if ( text == null )
            return "null";
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // aren't doubled again: a"b\ becomes "a\"b\\".
        return '"' + text.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + '"';
    }

    /**
     * Makes a Java (and JavaScript) identifier from any text: characters that can't stand in an
     * identifier become '_', and a leading digit gets a '_' before it. Empty or null text gives "_".
     * Letters are lower case, so a title and its lower-case form give the same identifier (the
     * custom-field selectors name their inputs by title and look them up by the lower-case title).
     */
    public static String toJavaIdentifier( String text )
    {
        if ( isNullOrEmpty( text ) )
            return "_";
        final StringBuilder sb = new StringBuilder( text.length() + 1 );
        // Only a character that may continue but not start an identifier, such as a digit, gets a
        // '_' in front: "2nd Review" gives "_2nd_review". A leading character that can't stand
        // anywhere, such as '-', is replaced below and needs none.
        if ( !Character.isJavaIdentifierStart( text.charAt( 0 ) ) && Character.isJavaIdentifierPart( text.charAt( 0 ) ) )
            sb.append( '_' );
        for ( int i = 0; i < text.length(); i++ )
        {
            // Each character is lower-cased before the test, so "Priority" and "priority" give the
            // same identifier.
            final char c = Character.toLowerCase( text.charAt( i ) );
            // Ignorable characters pass isJavaIdentifierPart but are replaced too, so the result
            // holds no invisible characters.
            sb.append( Character.isJavaIdentifierPart( c ) && !Character.isIdentifierIgnorable( c ) ? c : '_' );
        }
        return sb.toString();
    }

    /**
     * The text as a single-quoted JavaScript string literal that is safe inside an HTML script
     * block: quotes, backslashes, line breaks and the characters of markup ('<', '>', '&') are
     * escaped. Null gives the literal null.
     */
    public static String encodeJsStringInScript( String text )
    {
        if ( text == null )
            return "null";
        final StringBuilder sb = new StringBuilder( text.length() + 2 );
        sb.append( '\'' );
        for ( int i = 0; i < text.length(); i++ )
        {
            final char c = text.charAt( i );
            switch ( c )
            {
                case '\'': sb.append( "\\'" ); break;
                case '"': sb.append( "\\\"" ); break;
                case '\\': sb.append( "\\\\" ); break;
                case '\n': sb.append( "\\n" ); break;
                case '\r': sb.append( "\\r" ); break;
                case '\t': sb.append( "\\t" ); break;
                // '<', '>' and '&' are written as hex escapes, so no "</script>" or comment opener
                // can appear in the page source, while the string's value stays the same.
                case '<': sb.append( "\\x3C" ); break;
                case '>': sb.append( "\\x3E" ); break;
                case '&': sb.append( "\\x26" ); break;
                // U+2028 and U+2029 end a line in JavaScript source, so they are escaped like
                // '\n'.
                case '\u2028': sb.append( "\\u2028" ); break;
                case '\u2029': sb.append( "\\u2029" ); break;
                default:
                    // Other control characters become two-digit hex escapes, e.g. U+0001 becomes
                    // \x01.
                    if ( c < 0x20 )
                        sb.append( String.format( "\\x%02X", (int) c ) );
                    else
                        sb.append( c );
            }
        }
        return sb.append( '\'' ).toString();
    }

    /** The section header markup of the admin pages around an already encoded title. */
    public static String indentHeaderHtml( String encodedTitle )
    {
        // The title is inserted as given; callers encode it first.
        return "<h3 class=\"indentHeader\">" + encodedTitle + "</h3>";
    }

    /** Sizes for people: "999 bytes", "1 KB", "12 MB", "3 GB" (1 KB = 1024 bytes, rounded down). */
    public static String byteCountToDisplaySize( long bytes )
    {
        final String[] units = { "bytes", "KB", "MB", "GB", "TB" };
        long value = bytes;
        int unit = 0;
        // Divides by 1024 and rounds down at each step: 1536 gives "1 KB", and 5 × 1024³ gives "5
        // GB". TB is the last unit, so larger values stay in TB; negative values stay in bytes.
        while ( value >= 1024 && unit < units.length - 1 )
        {
            value /= 1024;
            unit++;
        }
        return value + " " + units[ unit ];
    }

    /** URL-encodes (UTF-8, form encoding) one query-string name or value; null gives "". */
    public static String urlEncode( String text )
    {
        if ( text == null )
            return "";
        try
        {
            // Form encoding writes a space as '+', not "%20".
            return URLEncoder.encode( text, StandardCharsets.UTF_8.name() );
        }
        catch ( UnsupportedEncodingException e )
        {
            // UTF-8 is a standard charset every Java platform must support, so this is not
            // expected to occur.
            throw new IllegalStateException( e );
        }
    }

    /** "name=value&name2=value2", each part URL-encoded, in the map's order. */
    public static String urlParamsEncode( Map<String, String> params )
    {
        final StringBuilder sb = new StringBuilder();
        for ( Map.Entry<String, String> entry : params.entrySet() )
        {
            if ( sb.length() > 0 )
                sb.append( '&' );
            // A null value becomes an empty one, as in "a=".
            sb.append( urlEncode( entry.getKey() ) ).append( '=' ).append( urlEncode( entry.getValue() ) );
        }
        return sb.toString();
    }
}
