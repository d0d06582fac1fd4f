/*
 * Activity for paged-image diffs that passes mouse-tool and marker-visibility choices on to the
 * view and both side views. It also owns a handler registration that lives between start and stop.
 * start creates a fresh MultiHandlerRegistration after the superclass start runs. onStop removes
 * its handlers and sets the field to null, so for this field a stop without a start, or a second
 * stop, does nothing. The remaining overrides only call up to the coordinate diff activity.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage;

import com.google.gwt.event.shared.EventBus;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.reviewfile.diff.AbstractDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.CoordinateDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.IPagedImageDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.PagedImageDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.PagedImageDiffSideModel;

public abstract class PagedImageDiffActivity<M extends IPagedImageDiffModel, 
											 V extends IPagedImageDiffView<V, P, SV, SP>, 
											 P extends PagedImageDiffActivity<M, V, P, SM, SV, SP>, 
											 SM extends PagedImageDiffSideModel, 
											 SV extends IPagedImageDiffSideView<SV, SP>, 
											 SP extends PagedImageDiffSideActivity<SM, SV, SP>> 
											 extends CoordinateDiffActivity<M, V, P, SM, SV, SP>
{
	/**
	 * Created in start, released and set to null in onStop, and null at any other time.
	 */
	private MultiHandlerRegistration optionHandler;
    public PagedImageDiffActivity(V view, ILocalSettingsFactory  localSettingsFactory)
    {
        super(view, localSettingsFactory);
    }

	/**
	 * Applies the same tool and lock flag to both the left and right sides, so the two panes
	 * respond to the mouse in the same way.
	 */
	public void setMouseToolType(IPagedImageDiffSideView.ToogleButtonType buttonType, boolean isLock)
	{
		view.getLeft().setMouseToolType(buttonType, isLock);
		view.getRight().setMouseToolType(buttonType, isLock);
	}
	
	@Override
	public void start(EventBus eventBus, IModelRefreshContext<? extends M> modelRefreshContext)
	{
		super.start(eventBus, modelRefreshContext);
		optionHandler = new MultiHandlerRegistration();
	}

	public void setMarkersVisible(boolean showMarker)
	{
		view.setMarkersVisible(showMarker);
	}

	@Override
	public void onStop(IModelRefreshContext<? extends M> modelRefreshContext)
	{
		super.onStop(modelRefreshContext);
		if (optionHandler != null)
		{
			optionHandler.removeHandler();
			optionHandler = null;
		}
	}

	@Override
    protected void startAfterSide()
    {
        super.startAfterSide();
    }

	@Override
	protected void startBeforeSide()
	{
		super.startBeforeSide();
	}

	@Override
	public void initDiffState(AbstractDiffActivity<?, ?, ?> previousDiffActivity)
	{
		super.initDiffState(previousDiffActivity);
	}
}
