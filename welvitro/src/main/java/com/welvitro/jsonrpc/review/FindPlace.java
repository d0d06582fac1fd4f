/*
 * Names the fields that a text search of reviews can be limited to, read from a request value.
 */
package com.welvitro.jsonrpc.review;

import java.util.Locale;

/**
 * Where a search of reviews by text looks: review titles, user comments, custom field values or all
 * of them.
 */
public enum FindPlace
{
    EVERYWHERE,
    REVIEW_TITLES,
    USER_COMMENTS,
    CUSTOM_FIELDS;

    /**
     * The place the name gives, in any case (e.g. "review_titles"); the default place for no name
     * or a name of no place.
     */
    public static FindPlace getFrom( String name, FindPlace defaultPlace )
    {
        if ( name == null )
            return defaultPlace;
        for ( FindPlace place : values() )
            if ( place.name().equals( name.trim().toUpperCase( Locale.ROOT ) ) )
                return place;
        return defaultPlace;
    }
}
