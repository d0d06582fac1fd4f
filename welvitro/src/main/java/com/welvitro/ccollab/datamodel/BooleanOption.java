/*
 * Encodes a user's three-way choice for an administrator-set option as the strings it is stored
 * and submitted as, and maps such a string back. fromString ignores case and falls back to
 * DEFAULT, so any unknown or missing value means following the administrator's setting.
 */
package com.welvitro.ccollab.datamodel;

/**
 * A user's choice for an option that an administrator also sets: on, off, or as the
 * administrator's setting says.
 */
public enum BooleanOption
{
    DEFAULT( "default" ),
    ENABLED( "enabled" ),
    DISABLED( "disabled" );

    private final String value;

    BooleanOption( String value )
    {
        this.value = value;
    }

    /** How the choice is stored and submitted. */
    public String getValue()
    {
        return value;
    }

    /** The choice of the value (any case); DEFAULT for none or an unknown one. */
    public static BooleanOption fromString( String value )
    {
        // E.g. "Enabled" gives ENABLED, while "yes" and null give DEFAULT, because
        // equalsIgnoreCase returns false for null.
        for ( BooleanOption option : values() )
            if ( option.value.equalsIgnoreCase( value ) )
                return option;
        return DEFAULT;
    }
}
