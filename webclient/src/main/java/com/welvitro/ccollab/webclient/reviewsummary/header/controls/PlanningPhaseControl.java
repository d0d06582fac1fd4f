/*
 * Renders the planning start segment: active while the review is in PLANNING and passed in every
 * other phase.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.controls;

import com.welvitro.ccollab.datamodel.client.Phase;

public class PlanningPhaseControl extends BasePhaseControl {

    private static final String PHASE_TITLE = "PLANNING";

    public PlanningPhaseControl(String html) {
        super(PHASE_TITLE);

        addStyleName(style.planning());

        phaseStates.add(PhaseControlState.ACTIVE);
        phaseStates.add(PhaseControlState.PASSED);

        phaseShapes.add(PhaseControlShape.START);
    }

    @Override
    public void setPhase(Phase phase) {
        // The shape is re-applied on every call; setShape removes the start class and then adds it
        // again.
        setShape(PhaseControlShape.START);
        switch (phase) {
            case PLANNING:
                setState(PhaseControlState.ACTIVE);
                break;

            default:
                setState(PhaseControlState.PASSED);
                break;
        }
    }
}
