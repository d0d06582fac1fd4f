/*
 * Base for one segment of the phase diagram: a panel whose look is set by CSS classes for its
 * section, its shape and its state. Each subclass registers the states and shapes it allows and
 * implements setPhase to choose among them. setShape and setState remove the class of the previous
 * value before adding the new one, so each call leaves only the newest shape or state class set
 * through them. The shared style sheet is created and injected once, in the static block.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;

import java.util.HashSet;
import java.util.Set;

public abstract class BasePhaseControl extends HTMLPanel {

    /**
     * Allowed states and shapes. Subclass constructors fill them, and setState and setShape assert
     * against them when assertions are enabled.
     */
    protected Set<PhaseControlState> phaseStates = new HashSet<PhaseControlState>();
    protected Set<PhaseControlShape> phaseShapes = new HashSet<PhaseControlShape>();
    private PhaseControlState state;
    private PhaseControlShape shape;

    /**
     * Static, so the CSS resource is created and injected in the static block before any
     * constructor calls addStyleName with it.
     */
    protected static final PhaseDiagram.IResources.IStyle style;

    static {
        PhaseDiagram.IResources resources = GWT.create(PhaseDiagram.IResources.class);
        style = resources.style();
        style.ensureInjected();
    }

    public BasePhaseControl(String html) {
        super(html);

        addStyleName(style.phaseBaseShape());
    }

    public PhaseControlShape getShape() {
        return shape;
    }

    public void setShape(PhaseControlShape shape) {

        assert phaseShapes.contains(shape) : "Unsupported shape: " + shape;

        // Removes the previous shape's class first. This is skipped on the first call, when no
        // shape is set yet.
        if (this.shape != null) {
            applyShapeStyle(this.shape, false);
        }

        this.shape = shape;

        applyShapeStyle(shape, true);
    }

    public PhaseControlState getState() {
        return state;
    }

    public void setState(PhaseControlState state) {
        assert phaseStates.contains(state)  : "Unsupported state: " + state;

        if (this.state != null) {
            applyStateStyle(this.state, false);
        }

        this.state = state;

        applyStateStyle(state, true);
    }

    /**
     * begin true adds the state's class and false removes it; setStyleName toggles that one class
     * without touching the panel's other classes.
     */
    private void applyStateStyle(PhaseControlState pcs, boolean begin) {
        switch (pcs) {
            case ACTIVE:
                setStyleName(style.active(), begin);
                break;
            case AHEAD:
                setStyleName(style.ahead(), begin);
                break;
            case NEXT:
                setStyleName(style.next(), begin);
                break;
            case PASSED:
                setStyleName(style.passed(), begin);
                break;
            case DECLINED:
                setStyleName(style.declined(), begin);
                break;
            default:
                assert false : "Unknown phase state.";
        }
    }

    private void applyShapeStyle(PhaseControlShape pcs, boolean begin) {
        switch (pcs) {
            case START:
                setStyleName(style.start(), begin);
                break;
            case FINISH:
                setStyleName(style.finish(), begin);
                break;
            case ARROW:
                setStyleName(style.arrow(), begin);
                break;
            case CHISEL_SPIKE:
                setStyleName(style.chiselSpike(), begin);
                break;
            case CHISEL_TAIL:
                setStyleName(style.chiselTail(), begin);
                break;
            case DOUBLE_TAIL:
                setStyleName(style.doubleTail(), begin);
                break;
            case TOP_CHISEL_TAIL_REV:
                setStyleName(style.topChiselTailRev(), begin);
                break;
            case CHISEL_TAIL_FINISH:
                setStyleName(style.chiselTailFinish(), begin);
                break;
            default:
                assert false : "Unknown shape style.";
        }
    }

    public abstract void setPhase(Phase phase);

    /**
     * By default the status is ignored and the control just re-applies the phase. Controls whose
     * display depends on signing override this.
     */
    public void setSignatureStatus(Phase phase, SignatureStatus status) {
        setPhase(phase);
    }
}
