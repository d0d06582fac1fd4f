/*
 * Keeps an optional review and, on each replaceStrings call, builds a fresh map of variable values
 * from it before rewriting the text with a regex. A review set later is therefore used by the next
 * call. whyReplacementFails checks a text against the same pattern and the same variable list, and
 * needs no review.
 */
package com.welvitro.ccollab.datamodel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts the data of the review in question into texts that name it with variables such as
 * ${review.creator.name} (the trigger arguments and the changelist descriptions of version
 * control triggers). A variable without data (no review set) becomes "".
 */
public class DataModelStringReplacements
{
    /**
     * Matches "${", then anything but "}", up to the first "}"; group 1 is the name, which is
     * trimmed before lookup, so "${ review.id }" works.
     */
    private static final Pattern VARIABLE = Pattern.compile( "\\$\\{([^}]*)\\}" );

    /** The variables it knows. */
    static final List<String> VARIABLES = Arrays.asList( "review.id", "review.title", "review.phase", "review.creator.login",
                                                        "review.creator.name", "review.creator.email" );

    private Review review;

    public void setReview( Review review )
    {
        this.review = review;
    }

    /** The text with each known variable replaced by its value; null stays null. */
    public String replaceStrings( String text )
    {
        if ( text == null )
            return null;
        // Rebuilt on every call, so it always reflects the review currently set.
        final Map<String, String> values = values();
        final Matcher matcher = VARIABLE.matcher( text );
        final StringBuffer result = new StringBuffer();
        while ( matcher.find() )
        {
            final String name = matcher.group( 1 ).trim();
            // An unknown variable is left as written (for example "${foo}" stays "${foo}"), while
            // a known variable without data becomes "".
            final String value = values.containsKey( name ) ? values.get( name ) : matcher.group();
            // quoteReplacement makes "$" or "\" in a value such as a title go in literally,
            // instead of being read as a group reference.
            matcher.appendReplacement( result, Matcher.quoteReplacement( value == null ? "" : value ) );
        }
        matcher.appendTail( result );
        return result.toString();
    }

    private Map<String, String> values()
    {
        final Map<String, String> values = new LinkedHashMap<String, String>();
        // Every known name starts as "", so with no review each variable becomes empty.
        for ( String name : VARIABLES )
            values.put( name, "" );
        if ( review != null )
        {
            // Example: a review with id 12 gives "12".
            values.put( "review.id", String.valueOf( review.getId() ) );
            values.put( "review.title", review.getTitle() );
            values.put( "review.phase", review.getPhase() == null ? "" : review.getPhase().getName() );
            // The creator's login, name or email may be null here; replaceStrings turns null into
            // "".
            final User creator = review.getCreator();
            if ( creator != null )
            {
                values.put( "review.creator.login", creator.getLogin() );
                values.put( "review.creator.name", creator.getDisplayName() );
                values.put( "review.creator.email", creator.getEmail() );
            }
        }
        return values;
    }

    /** Why the variables of the text can't be replaced (an unknown or unclosed one), null if they can. */
    public static String whyReplacementFails( String text )
    {
        if ( text == null )
            return null;
        final Matcher matcher = VARIABLE.matcher( text );
        int end = 0;
        while ( matcher.find() )
        {
            // A "${" in the text between the previous match and this one does not start a match,
            // so it is reported as unclosed.
            if ( text.substring( end, matcher.start() ).contains( "${" ) )
                return "A variable is not closed with '}'.";
            // Example: "${review.name}" is reported as "Unknown variable ${review.name}; known
            // are: ${review.id}, ${review.title}, …".
            if ( !VARIABLES.contains( matcher.group( 1 ).trim() ) )
                return "Unknown variable ${" + matcher.group( 1 ) + "}; known are: ${" + String.join( "}, ${", VARIABLES ) + "}.";
            end = matcher.end();
        }
        // Example: in "Hi ${review.id} and ${x", the tail " and ${x" still holds "${", so the
        // message reports an unclosed variable.
        if ( text.substring( end ).contains( "${" ) )
            return "A variable is not closed with '}'.";
        return null;
    }
}
