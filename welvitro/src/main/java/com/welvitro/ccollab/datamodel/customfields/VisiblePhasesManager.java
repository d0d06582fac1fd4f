/*
 * Holds one field's stored visibility bits and sub-phase flag, both fixed at construction, and
 * computes from them the set of phases in which the field is shown.
 */
package com.welvitro.ccollab.datamodel.customfields;

import java.util.Set;

import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * The phases in which a custom field is shown, from the stored bits (see VisiblePhaseItem) and
 * whether the choice applies to sub-phases: then the field is also shown in every phase after the
 * first one chosen (a field visible from inspection on is also visible in rework and afterwards).
 */
public class VisiblePhasesManager
{
    private final int includedPhases;
    private final boolean applyForSubPhases;

    public VisiblePhasesManager( int includedPhases, boolean applyForSubPhases )
    {
        this.includedPhases = includedPhases;
        this.applyForSubPhases = applyForSubPhases;
    }

    /** The stored bits of the chosen phases. */
    public int getIncludedPhases()
    {
        return includedPhases;
    }

    public boolean isApplyForSubPhases()
    {
        return applyForSubPhases;
    }

    /** The phases in which the field is shown. */
    public Set<Phase> getLogicalWorkingPhases()
    {
        final Set<Phase> phases = PhaseBits.toPhases( includedPhases );
        if ( applyForSubPhases && !phases.isEmpty() )
        {
            // The first phase is taken in the EnumSet's declaration order, but later phases are
            // chosen by database code. With inspection chosen and the flag set, every phase with a
            // higher code is added. An empty choice (NEVER) stays empty.
            final int first = phases.iterator().next().getDbCode();
            for ( Phase phase : Phase.values() )
                if ( phase.getDbCode() > first )
                    phases.add( phase );
        }
        return phases;
    }
}
