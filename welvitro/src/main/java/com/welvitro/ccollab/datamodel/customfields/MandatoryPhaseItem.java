/*
 * Enumerates the choices for when a custom field needs a value, each with its stored bits from
 * PhaseBits and the name shown in forms. The form value is the bits written as decimal text.
 * fromBitValue and fromStringValue turn stored numbers and form or API text back into a choice.
 */
package com.welvitro.ccollab.datamodel.customfields;

import java.util.Arrays;

import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * The choices of when a custom field needs a value: never, before the review leaves inspection,
 * or before it completes. Completion is stored as inspection with the "allow to rework" flag (the
 * review may go to rework without a value), or, as the administration API stores it, as its own
 * bits with that flag; MandatoryPhasesManager reads both alike.
 */
public enum MandatoryPhaseItem
{
    /**
     * Zero holds no phase bit, so PhaseBits.toPhases gives an empty set and no phase needs a
     * value.
     */
    NONE( 0, "None" ),
    INSPECTION( PhaseBits.bit( Phase.INSPECTING ), "Inspection" ),
    COMPLETED( PhaseBits.bit( Phase.COMPLETED ), "Completed" );

    private final int databaseBitsValue;
    private final String htmlName;

    private MandatoryPhaseItem( int databaseBitsValue, String htmlName )
    {
        this.databaseBitsValue = databaseBitsValue;
        this.htmlName = htmlName;
    }

    public int getDatabaseBitsValue()
    {
        return databaseBitsValue;
    }

    /** The name shown in forms. */
    public String getHtmlName()
    {
        return htmlName;
    }

    /** The value of the choice in forms: its bits. */
    public String getHtmlValue()
    {
        return Integer.toString( databaseBitsValue );
    }

    /** The choice with the bits; bits that are no choice mean NONE. */
    public static MandatoryPhaseItem fromBitValue( int bits )
    {
        // Only an exact match counts, so bits that combine phases, such as inspection plus
        // completed, give NONE.
        for ( MandatoryPhaseItem item : values() )
            if ( item.databaseBitsValue == bits )
                return item;
        return NONE;
    }

    /**
     * The choice named by the value (the constant's name or the form name, in any case); no value
     * is NONE, an unknown one an IllegalArgumentException.
     */
    public static MandatoryPhaseItem fromStringValue( String value )
    {
        if ( value == null || value.trim().isEmpty() )
            return NONE;
        for ( MandatoryPhaseItem item : values() )
            if ( item.name().equalsIgnoreCase( value.trim() ) || item.htmlName.equalsIgnoreCase( value.trim() ) )
                return item;
        // Unlike fromBitValue, unknown text is an error rather than NONE. The message lists the
        // constant names.
        throw new IllegalArgumentException( "Unknown mandatory phase: " + value + "; one of " + Arrays.toString( values() ) );
    }
}
