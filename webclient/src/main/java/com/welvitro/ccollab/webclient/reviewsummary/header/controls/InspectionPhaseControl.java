/*
 * Renders the inspection segment, normally shaped as a chisel spike, and maps the review phase to
 * NEXT, ACTIVE or PASSED.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.controls;

import com.welvitro.ccollab.datamodel.client.Phase;

public class InspectionPhaseControl extends BasePhaseControl {

    private static final String PHASE_TITLE = "INSPECTION";

    public InspectionPhaseControl(String html) {
        super(PHASE_TITLE);

        addStyleName(style.inspection());

        phaseStates.add(PhaseControlState.NEXT);
        phaseStates.add(PhaseControlState.ACTIVE);
        phaseStates.add(PhaseControlState.PASSED);

        phaseShapes.add(PhaseControlShape.CHISEL_SPIKE);
        phaseShapes.add(PhaseControlShape.DOUBLE_TAIL);
    }

    @Override public void setPhase(Phase phase)
    {
        setShape(PhaseControlShape.CHISEL_SPIKE);

        switch (phase) {
            case PLANNING:
            case ANNOTATING:
                setState(PhaseControlState.NEXT);
                break;

            case INSPECTING:
                setState(PhaseControlState.ACTIVE);
                break;

            // During REWORK the segment is NEXT, and the second setShape call replaces the
            // chisel-spike class set above with the double-tail class.
            case REWORK:
                setState(PhaseControlState.NEXT);
                setShape(PhaseControlShape.DOUBLE_TAIL);
                break;

            // COMPLETED, CANCELLED, REJECTED and any other phase mark the segment PASSED.
            default:
                setState(PhaseControlState.PASSED);
                break;
        }
    }
}
