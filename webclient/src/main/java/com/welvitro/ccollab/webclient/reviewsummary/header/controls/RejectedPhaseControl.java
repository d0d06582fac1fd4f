/*
 * Shows the REJECTED end marker only while the review is rejected, as an active segment with a
 * finish shape.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.controls;

import com.welvitro.ccollab.datamodel.client.Phase;

public class RejectedPhaseControl extends BasePhaseControl {

    private static final String PHASE_TITLE = "REJECTED";

    public RejectedPhaseControl(String html) {
        super(PHASE_TITLE);

        addStyleName(style.rejected());

        phaseStates.add(PhaseControlState.ACTIVE);

        phaseShapes.add(PhaseControlShape.FINISH);
    }

    @Override public void setPhase(Phase phase)
    {
        setShape(PhaseControlShape.FINISH);
        switch (phase) {

            case REJECTED:
                setVisible(true);
                setState(PhaseControlState.ACTIVE);
                break;

            // Other phases only hide the control. Its state keeps its last value, or stays null if
            // the review was never rejected.
            default:
                setVisible(false);
                break;
        }
    }
}
