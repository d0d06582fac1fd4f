/*
 * Renders the rework segment, a chisel tail that steps from AHEAD through NEXT and ACTIVE to
 * PASSED as the review phase changes.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.controls;

import com.welvitro.ccollab.datamodel.client.Phase;

public class ReworkPhaseControl extends BasePhaseControl {

    private static final String PHASE_TITLE = "REWORK";

    public ReworkPhaseControl(String html) {
        super(PHASE_TITLE);

        addStyleName(style.rework());

        phaseStates.add(PhaseControlState.AHEAD);
        phaseStates.add(PhaseControlState.NEXT);
        phaseStates.add(PhaseControlState.ACTIVE);
        phaseStates.add(PhaseControlState.PASSED);

        phaseShapes.add(PhaseControlShape.CHISEL_TAIL);
        phaseShapes.add(PhaseControlShape.TOP_CHISEL_TAIL_REV);
    }

    @Override public void setPhase(Phase phase)
    {
        setShape(PhaseControlShape.CHISEL_TAIL);
        switch (phase) {
            case PLANNING:
            case ANNOTATING:
                setState(PhaseControlState.AHEAD);
                break;

            case INSPECTING:
                setState(PhaseControlState.NEXT);
                break;

            // While active in REWORK the outline switches to TOP_CHISEL_TAIL_REV. setShape drops
            // the chisel-tail class set above, so only the reversed outline applies.
            case REWORK:
                setState(PhaseControlState.ACTIVE);
                setShape(PhaseControlShape.TOP_CHISEL_TAIL_REV);
                break;

            // COMPLETED, CANCELLED, REJECTED and any other phase mark the segment PASSED.
            default:
                setState(PhaseControlState.PASSED);
                break;
        }
    }
}
