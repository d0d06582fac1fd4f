/*
 * Enumerates the visibility choices forms offer for a custom field, each with stored bits from
 * PhaseBits and a form name. ANY sets all seven bits and NEVER sets none. The form value is the
 * bits in decimal, and the static lookups map stored bits and form or API text back to a choice.
 * VisiblePhasesManager extends a choice to later phases when the sub-phase flag is set.
 */
package com.welvitro.ccollab.datamodel.customfields;

import java.util.Arrays;

import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * The choices of the phases in which a custom field is shown: never, in every phase, or from one
 * phase of the review on (with its later phases when the field applies to sub-phases). Each
 * choice is stored as a bit set of phases, a bit per phase (see PhaseBits).
 */
public enum VisiblePhaseItem
{
    /**
     * Each single-phase choice has one bit. ANY is PhaseBits.ALL (0x7f), which also covers the
     * phases that have no choice of their own.
     */
    NEVER( 0, "Never Visible" ),
    PLANNING( PhaseBits.bit( Phase.PLANNING ), "Planning" ),
    ANNOTATING( PhaseBits.bit( Phase.ANNOTATING ), "Annotating" ),
    INSPECTION( PhaseBits.bit( Phase.INSPECTING ), "Inspection" ),
    REWORK( PhaseBits.bit( Phase.REWORK ), "Rework" ),
    COMPLETED( PhaseBits.bit( Phase.COMPLETED ), "Completed" ),
    ANY( PhaseBits.ALL, "Any" );

    private final int databaseBitsValue;
    private final String htmlName;

    private VisiblePhaseItem( int databaseBitsValue, String htmlName )
    {
        this.databaseBitsValue = databaseBitsValue;
        this.htmlName = htmlName;
    }

    /** The phases of the choice as stored. */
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

    /** The choice with the stored bits; bits that are no choice show as ANY. */
    public static VisiblePhaseItem fromBitValue( int bits )
    {
        // Bits that match no single choice, such as a combination of phases, show as ANY.
        // MandatoryPhaseItem falls back to NONE instead.
        for ( VisiblePhaseItem item : values() )
            if ( item.databaseBitsValue == bits )
                return item;
        return ANY;
    }

    /**
     * The choice named by the value (the constant's name or the form name, in any case); no value
     * is ANY, an unknown one an IllegalArgumentException.
     */
    public static VisiblePhaseItem fromStringValue( String value )
    {
        // Missing text means always visible, the opposite default from MandatoryPhaseItem's NONE.
        if ( value == null || value.trim().isEmpty() )
            return ANY;
        for ( VisiblePhaseItem item : values() )
            if ( item.name().equalsIgnoreCase( value.trim() ) || item.htmlName.equalsIgnoreCase( value.trim() ) )
                return item;
        throw new IllegalArgumentException( "Unknown visible phase: " + value + "; one of " + Arrays.toString( values() ) );
    }
}
