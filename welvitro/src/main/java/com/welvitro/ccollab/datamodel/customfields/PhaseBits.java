/*
 * A package-level helper that converts between review phases and the bit sets stored for them. The
 * phase item enums and both managers use it.
 */
package com.welvitro.ccollab.datamodel.customfields;

import java.util.EnumSet;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * How a set of review phases is stored in one number: the bit 1 << (code - 1) for each phase's
 * database code, so planning is 0x01 and all seven phases are 0x7f.
 */
final class PhaseBits
{
    /** Every phase. */
    static final int ALL = 0x7f;

    private PhaseBits()
    {
    }

    static int bit( Phase phase )
    {
        // For example, database code 3 gives 1 << 2, which is 4.
        return 1 << ( phase.getDbCode() - 1 );
    }

    /** The phases whose bits are set. */
    static Set<Phase> toPhases( int bits )
    {
        // An EnumSet iterates in the enum's declaration order, which VisiblePhasesManager relies
        // on to find the first chosen phase.
        final Set<Phase> phases = EnumSet.noneOf( Phase.class );
        for ( Phase phase : Phase.values() )
            if ( ( bits & bit( phase ) ) != 0 )
                phases.add( phase );
        return phases;
    }
}
