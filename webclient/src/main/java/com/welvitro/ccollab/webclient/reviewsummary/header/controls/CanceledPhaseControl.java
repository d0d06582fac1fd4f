/*
 * Shows the CANCELLED end marker only while the review is cancelled, as an active segment with a
 * finish shape.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.controls;

import com.welvitro.ccollab.datamodel.client.Phase;

public class CanceledPhaseControl extends BasePhaseControl {

    private static final String PHASE_TITLE = "CANCELED";

    public CanceledPhaseControl(String html) {
        super(PHASE_TITLE);

        addStyleName(style.canceled());

        phaseStates.add(PhaseControlState.ACTIVE);

        phaseShapes.add(PhaseControlShape.FINISH);
    }

    @Override public void setPhase(Phase phase)
    {
        setShape(PhaseControlShape.FINISH);
        switch (phase) {

            case CANCELLED:
                setVisible(true);
                setState(PhaseControlState.ACTIVE);
                break;

            // Hides the control without changing its state. The state keeps its last value, or
            // stays null if the review was never cancelled.
            default:
                setVisible(false);
                break;
        }
    }
}
