/*
 * Renders the completed segment, whose outline depends on both the phase and whether a signature
 * status has been set. setPhase picks the state and refreshes the shape. setSignatureStatus stores
 * the status and recomputes the shape.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.controls;

import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;

public class CompletedPhaseControl extends BasePhaseControl {

    private static final String PHASE_TITLE = "COMPLETED";

    /**
     * Null until setSignatureStatus is called; changeShape reads it to choose between the finish
     * and non-finish outlines.
     */
    private SignatureStatus signatureStatus;

    public CompletedPhaseControl(String html) {
        super(PHASE_TITLE);

        addStyleName(style.completed());

        phaseStates.add(PhaseControlState.AHEAD);
        phaseStates.add(PhaseControlState.NEXT);
        phaseStates.add(PhaseControlState.ACTIVE);
        phaseStates.add(PhaseControlState.PASSED);

        phaseShapes.add(PhaseControlShape.ARROW);
        phaseShapes.add(PhaseControlShape.FINISH);
        phaseShapes.add(PhaseControlShape.CHISEL_TAIL);
        phaseShapes.add(PhaseControlShape.CHISEL_TAIL_FINISH);
    }

    /**
     * With no status, REWORK gives CHISEL_TAIL_FINISH and most other phases give FINISH; with a
     * status these become CHISEL_TAIL and ARROW. CANCELLED and REJECTED always give ARROW.
     */
    private void changeShape(Phase phase) {
        if (phase == Phase.REWORK) {
            setShape(this.signatureStatus == null ? PhaseControlShape.CHISEL_TAIL_FINISH : PhaseControlShape.CHISEL_TAIL);
        }else if (phase == Phase.CANCELLED || phase == Phase.REJECTED) {
            setShape(PhaseControlShape.ARROW);
        }
        else {
            setShape(this.signatureStatus == null ? PhaseControlShape.FINISH : PhaseControlShape.ARROW);
        }
    }

    @Override public void setSignatureStatus(Phase phase, SignatureStatus status)
    {
        // The inherited call re-runs setPhase with the old status, so changeShape must run again
        // once the field is updated. For example, COMPLETED with SIGNED first yields FINISH, then
        // ARROW, with state ACTIVE.
        super.setSignatureStatus(phase, status);
        this.signatureStatus = status;

        changeShape(phase);
    }

    @Override public void setPhase(Phase phase)
    {
        changeShape(phase);

        switch (phase) {
            case PLANNING:
            case ANNOTATING:
                setState(PhaseControlState.AHEAD);
                break;

            case INSPECTING:
                setState(PhaseControlState.NEXT);
                break;

            case REWORK:
                setState(PhaseControlState.AHEAD);
                break;

            case COMPLETED:
                setState(PhaseControlState.ACTIVE);
                break;

            default:
                setState(PhaseControlState.PASSED);
                break;
        }
    }
}
