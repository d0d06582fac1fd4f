/*
 * Drives a two-pane diff in which each pane is run by its own side presenter working on its own
 * sub-model. On start it decides which screen side shows the after version and which side, if any,
 * shows the before version. It then picks the header type from the file's version count and starts
 * the after side before the before side. Each side gets a ResettableEventBus wrapping the shared
 * bus and a SubModelRefreshContext built from the parent context and a model made by the subclass,
 * so a side can be stripped of its handlers and deactivated without touching the parent. onStop
 * tears both sides down after the parent has stopped.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.coordinate;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.ResettableEventBus;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.refresh.SubModelRefreshContext;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;
import com.welvitro.ccollab.webclient.reviewfile.diff.AbstractDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.DiffSide;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.CoordinateDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.CoordinateDiffSideModel;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.ICoordinateDiffSideView;

/**
 * Presenter for a Diff that is to be depicted by relative coordinates within the file.
 *
 * @param <M> the Model type
 * @param <P> the Type of the Presenter
 * @param <V> the Type of the View
 */
public abstract class CoordinateDiffActivity<M extends ICoordinateDiffModel, V extends ICoordinateDiffView<V, P, SV, SP>, P extends CoordinateDiffActivity<M, V, P, SM, SV, SP>, SM extends CoordinateDiffSideModel, SV extends ICoordinateDiffSideView<SV, SP>, SP extends CoordinateDiffSideActivity<SM, SV, SP>> extends AbstractDiffActivity<M, V, P>
{

    /**
     * Screen side holding the after version; it is set in start before either side starts, and
     * startAfterSide depends on it.
     */
    protected DiffSide afterSide;
    /**
     * Null when the diff compares a version with itself; that hides the left pane and skips the
     * before presenter entirely.
     */
    protected DiffSide beforeSide;
    protected SP afterActivity;
    protected SP beforeActivity;

    /**
     * Per-side refresh contexts; stopSide marks each one inactive before the side presenter's
     * onStop runs.
     */
    private SubModelRefreshContext<SM> afterContext;
    private SubModelRefreshContext<SM> beforeContext;

    /**
     * Per-side buses wrapping the shared bus, so removeHandlers drops only the handlers that side
     * registered.
     */
    private ResettableEventBus afterBus;
    private ResettableEventBus beforeBus;

    /**
     * Maps a DiffSide to the view's matching pane: LEFT yields getLeft and RIGHT yields getRight.
     */
    private final DiffSide.IDiffSideVisitor<SV> sideViewVisitor = new DiffSide.IDiffSideVisitor<SV>()
    {
        @Override
        public SV visitLeft() {
            return view.getLeft();
        }

        @Override
        public SV visitRight() {
            return view.getRight();
        }
    };


    public CoordinateDiffActivity(V view, ILocalSettingsFactory localSettingsFactory) {
        super(view, localSettingsFactory);
    }

    @Override
    public void start(EventBus eventBus, IModelRefreshContext<? extends M> context) {
        super.start(eventBus, context);

        // The same version on both sides leaves nothing to compare, so only the after presenter
        // runs, placed on RIGHT.
        if(model.getVersion().equals(model.getBeforeVersion())){
            afterSide = DiffSide.RIGHT;
            beforeSide = null;
        }
        else {
            // Otherwise the model's display order chooses which of LEFT and RIGHT holds the after
            // version and which holds the before version.
            DisplayOrder displayOrder = model.getDisplayOrder();
            afterSide = displayOrder.getAfter(DiffSide.LEFT, DiffSide.RIGHT);
            beforeSide = displayOrder.getBefore(DiffSide.LEFT, DiffSide.RIGHT);
        }

        // Example: a file with one version gets a single-version header, and so does a file with
        // two versions whose current version is DELETED; every other count gets the side-by-side
        // header.
        int numVersions = context.getModel().getFile().getVersions().size();
        if (numVersions == 1 || (numVersions == 2 && model.getVersion().getChangeType() == ChangeType.DELETED))
        {
            view.setHeaderType(IReviewFileView.DiffHeaderType.SINGLE_VERSION);
        }
        else
        {
            view.setHeaderType(IReviewFileView.DiffHeaderType.SIDE_BY_SIDE);
        }

        // The sides start only after afterSide and beforeSide are assigned above, because both
        // start methods read them.
        startSides();
    }

    @Override
    public void onStop(IModelRefreshContext<? extends M> context) {
        super.onStop(context);
        stopSides();
    }

    protected SV getSideView(DiffSide side){
        return side.accept(sideViewVisitor);
    }

    private void startSides() {
        startAfterSide();
        startBeforeSide();
    }

    protected void startAfterSide()
    {
        // The after side's model is built from model.getVersion(); its bus, context and presenter
        // are kept in fields so stopAfterSide can release them.
        afterBus = new ResettableEventBus(eventBus);
        SV afterView = getSideView(afterSide);
        afterActivity = createSideActivity(afterView, afterSide);
        afterContext = new SubModelRefreshContext<SM>(context, createSideModel(model.getVersion()));
        afterActivity.start(afterBus, afterContext);
    }

    protected void startBeforeSide() {
        // Left pane visibility follows beforeSide, so a diff of a version against itself hides the
        // left pane.
        view.setLeftVisible(beforeSide != null);

        if (beforeSide != null)
        {
            beforeBus = new ResettableEventBus(eventBus);
            SV beforeView = getSideView(beforeSide);
            beforeActivity = createSideActivity(beforeView, beforeSide);
            beforeContext = new SubModelRefreshContext<SM>(context, createSideModel(model.getBeforeVersion()));
            beforeActivity.start(beforeBus, beforeContext);
        }
    }


    private void stopSides() {
        stopAfterSide();
        stopBeforeSide();
    }

    protected void stopAfterSide()
    {
        stopSide(afterBus, afterContext, afterActivity);
        afterBus = null;
        afterContext = null;
        afterActivity = null;
    }

    protected void stopBeforeSide()
    {
        // The before side may never have started, so a null presenter skips its teardown.
        if (beforeActivity != null)
        {
            stopSide(beforeBus, beforeContext, beforeActivity);
            beforeBus = null;
            beforeContext = null;
            beforeActivity = null;
        }
    }

    /**
     * Removes handlers, then deactivates the context, then calls the presenter's onStop with that
     * same context; a null bus is tolerated, but the context and presenter must be non-null.
     */
    protected void stopSide(ResettableEventBus sideBus, SubModelRefreshContext<SM> sideContext, SP sideActivity)
    {
        if (sideBus != null)
        {
            sideBus.removeHandlers();
        }
        sideContext.setActive(false);
        if (sideBus != null)
        {
            sideBus.removeHandlers();
        }
        sideActivity.onStop(sideContext);
    }

    /**
     * Subclasses build the side model for a version and the side presenter bound to a pane; each
     * is called once per started side.
     */
    protected abstract SM createSideModel(IVersion version);
    protected abstract SP createSideActivity(SV sideView, DiffSide side);

}
