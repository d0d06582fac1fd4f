/*
 * Builds the review header's phase diagram from a UiBinder template that holds eight phase
 * controls, and keeps those controls in step with the review. setPhase passes the phase to every
 * control and sets the diagram's tooltip. setSignatureStatus does the same first, then passes the
 * phase and status to each control. The IResources bundle defines the CSS class names that the
 * diagram and all of its controls share.
 */
package com.welvitro.ccollab.webclient.reviewsummary.header.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;

import java.util.HashSet;
import java.util.Set;

public class PhaseDiagram extends Composite {

    /**
     * Provided to UiBinder rather than created by it, so the template uses this instance. The
     * static block sets it before any constructor binds the template.
     */
    @UiField(provided = true)
    static IResources resources;
    static IResources.IStyle style;

    private static PhaseDiagramUiBinder ourUiBinder = GWT.create(PhaseDiagramUiBinder.class);

    @UiField PlanningPhaseControl planningPhaseControl;
    @UiField AnnotationPhaseControl annotationPhaseControl;
    @UiField InspectionPhaseControl inspectionPhaseControl;
    @UiField ReworkPhaseControl reworkPhaseControl;
    @UiField CompletedPhaseControl completedPhaseControl;
    @UiField SignaturePhaseControl signaturePhaseControl;
    @UiField CanceledPhaseControl canceledPhaseControl;
    @UiField RejectedPhaseControl rejectedPhaseControl;

    /**
     * A HashSet, so iteration order is unspecified. Each control's update depends only on the
     * phase, the status and its own fields, never on the other controls.
     */
    private Set<BasePhaseControl> phaseControls = new HashSet<BasePhaseControl>();

    static {
        resources = GWT.create(IResources.class);
        style = resources.style();
        style.ensureInjected();
    }

    public PhaseDiagram() {
        initWidget(ourUiBinder.createAndBindUi(this));

        // Filled after createAndBindUi, because that call is what assigns the @UiField controls;
        // before it they would be null.
        phaseControls.add(planningPhaseControl);
        phaseControls.add(annotationPhaseControl);
        phaseControls.add(inspectionPhaseControl);
        phaseControls.add(reworkPhaseControl);
        phaseControls.add(completedPhaseControl);
        phaseControls.add(signaturePhaseControl);
        phaseControls.add(canceledPhaseControl);
        phaseControls.add(rejectedPhaseControl);
    }

    public void setPhase(Phase phase) {
        for (BasePhaseControl pc : phaseControls) {
            pc.setPhase(phase);
        }

        // setTitle makes this text the diagram's tooltip. A null phase already fails in the
        // controls' switch statements before this line.
        String title = "Current Phase: " + phase.getName();
        this.setTitle(title);
    }

    public void setSignatureStatus(Phase phase, SignatureStatus status) {
        // Every control gets setPhase before setSignatureStatus. Without this order,
        // SignaturePhaseControl's setPhase, which sets AHEAD, would overwrite the state its
        // setSignatureStatus derives from the status.
        this.setPhase(phase);
        for (BasePhaseControl pc : phaseControls) {
            pc.setSignatureStatus(phase, status);
        }
    }

    public interface IResources extends ClientBundle {
        @Source("PhaseDiagram.css")
        public IStyle style();

        /**
         * Each method returns the class name for the selector of the same name in
         * PhaseDiagram.css.
         */
        public interface IStyle extends CssResource {

            String phaseDiagram();

            String phaseBaseShape();

            String start();

            String arrow();

            String finish();

            String chiselSpike();

            String chiselTail();

            String doubleTail();

            String topChiselTailRev();

            String chiselTailFinish();

            // PhaseControlState style selectors
            String active();

            String ahead();

            String next();

            String passed();

            String declined();

            // Phase section style selectors
            String planning();

            String annotation();

            String inspection();

            String rework();

            String completed();

            String signature();

            String rejected();

            String canceled();
        }
    }

    interface PhaseDiagramUiBinder extends UiBinder<HTMLPanel, PhaseDiagram> {
    }
}
