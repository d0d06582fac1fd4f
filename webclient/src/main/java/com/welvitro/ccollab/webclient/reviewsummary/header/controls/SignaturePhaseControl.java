/*
 * Renders the signature segment, whose display is driven mainly by setSignatureStatus rather than
 * setPhase. setPhase hides it for REJECTED and CANCELLED and otherwise marks it AHEAD.
 * setSignatureStatus shows it only when a status exists and the review is neither rejected nor
 * cancelled. In COMPLETED, it also turns the status into a state and a label.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.controls;

import com.google.gwt.user.client.Element;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;

public class SignaturePhaseControl extends BasePhaseControl {

    private static final String PHASE_TITLE = "SIGNATURE";

    public SignaturePhaseControl(String html) {
        super(PHASE_TITLE);

        addStyleName(style.signature());

        phaseStates.add(PhaseControlState.AHEAD);
        phaseStates.add(PhaseControlState.ACTIVE);
        phaseStates.add(PhaseControlState.PASSED);
        phaseStates.add(PhaseControlState.DECLINED);

        phaseShapes.add(PhaseControlShape.FINISH);
    }

    @Override public void setPhase(Phase phase)
    {
        setShape(PhaseControlShape.FINISH);
        switch (phase) {

            case REJECTED:
            case CANCELLED:
                setVisible(false);
                break;

            default:
                setState(PhaseControlState.AHEAD);
                break;
        }
    }

    /**
     * Overrides without calling the inherited version, so setPhase is not re-run here;
     * PhaseDiagram calls setPhase on this control beforehand.
     */
    @Override public void setSignatureStatus(Phase phase, SignatureStatus status)
    {
        // A null status hides the control and leaves its state and label unchanged.
        this.setVisible(status != null && phase != Phase.REJECTED && phase != Phase.CANCELLED);
        if (status == null) {
            return;
        }

        if (phase == Phase.COMPLETED) {
            Element element = this.getElement();
            switch (status) {
                case UNSIGNED:
                    setState(PhaseControlState.ACTIVE);
                    // setInnerHTML replaces the panel's content, so UNSIGNED restores the title
                    // while DECLINED and SIGNED show the enum name. For example, SIGNED sets state
                    // PASSED and label "SIGNED".
                    element.setInnerHTML(PHASE_TITLE);
                    break;

                case DECLINED:
                    setState(PhaseControlState.DECLINED);
                    element.setInnerHTML(status.name());
                    break;

                case SIGNED:
                    setState(PhaseControlState.PASSED);
                    element.setInnerHTML(status.name());
                    break;

                default:
                    assert false : "Unknown signature status.";
            }
        }
        else {
            setState(PhaseControlState.AHEAD);
        }
    }
}
