/*
 * Renders the annotation segment of the phase diagram, always as an arrow, and maps the review
 * phase to one of its three allowed states.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.controls;

import com.welvitro.ccollab.datamodel.client.Phase;

public class AnnotationPhaseControl extends BasePhaseControl {

    private static final String PHASE_TITLE = "ANNOTATION";

    public AnnotationPhaseControl(String html) {
        super(PHASE_TITLE);

        addStyleName(style.annotation());

        phaseStates.add(PhaseControlState.NEXT);
        phaseStates.add(PhaseControlState.ACTIVE);
        phaseStates.add(PhaseControlState.PASSED);

        phaseShapes.add(PhaseControlShape.ARROW);
    }

    @Override public void setPhase(Phase phase)
    {
        setShape(PhaseControlShape.ARROW);
        // PLANNING marks this segment NEXT and ANNOTATING makes it ACTIVE. Every other phase,
        // including CANCELLED and REJECTED, falls to PASSED.
        switch (phase)
        {
            case PLANNING:
                setState(PhaseControlState.NEXT);
                break;
            case ANNOTATING:
                setState(PhaseControlState.ACTIVE);
                break;
            default:
                setState(PhaseControlState.PASSED);
                break;
        }
    }
}
