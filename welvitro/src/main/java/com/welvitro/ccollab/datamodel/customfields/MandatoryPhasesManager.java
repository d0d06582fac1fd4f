/*
 * Wraps one field's stored mandatory-phase bits and rework flag, fixed at construction. It reads
 * them two ways: as the form choice, and as the set of phases that need a value.
 */
package com.welvitro.ccollab.datamodel.customfields;

import java.util.Set;

import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * When a custom field needs a value, from the stored bits (see MandatoryPhaseItem) and the "allow
 * to rework" flag: the field must have a value to leave the phases returned by getMandatoryPhases.
 */
public class MandatoryPhasesManager
{
    private final int storedPhases;
    private final boolean allowToRework;

    public MandatoryPhasesManager( int storedPhases, boolean allowToRework )
    {
        this.storedPhases = storedPhases;
        this.allowToRework = allowToRework;
    }

    /** The bits of the choice: inspection with the rework flag is the choice "completed". */
    public int getIncludedPhases()
    {
        // For example, the inspection bit with allowToRework true reports the completed bit, so a
        // form shows Completed. Without the flag, or with other bits, the stored value comes back
        // unchanged.
        if ( allowToRework && storedPhases == MandatoryPhaseItem.INSPECTION.getDatabaseBitsValue() )
            return MandatoryPhaseItem.COMPLETED.getDatabaseBitsValue();
        return storedPhases;
    }

    /** The phases the review can leave only when the field has a value. */
    public Set<Phase> getMandatoryPhases()
    {
        // Both ways of storing "completed" require a value only to leave inspection. The rework
        // flag is not read here.
        if ( storedPhases == MandatoryPhaseItem.COMPLETED.getDatabaseBitsValue() )
            return PhaseBits.toPhases( MandatoryPhaseItem.INSPECTION.getDatabaseBitsValue() );
        return PhaseBits.toPhases( storedPhases );
    }
}
