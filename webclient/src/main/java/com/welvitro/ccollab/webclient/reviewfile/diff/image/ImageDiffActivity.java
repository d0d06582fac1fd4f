/*
 * Drives an image diff. It picks the side-by-side or the over/under view once, from the requested
 * orientation, and builds one ImageDiffSideActivity for each side through the injected factory.
 * After start, and again when state is handed over from another image diff activity, it asks the
 * server to check the diff for the review, the current version and the before version. A failed
 * check stops both sides and reports the error. Mouse tool changes are sent to both views, so the
 * view that is not in use is kept in the same mode.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.image;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.errorhandler.PopupErrorHandler;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettingsFactory;
import com.welvitro.ccollab.webclient.reviewfile.diff.AbstractDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.DiffSide;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.side.IImageDiffSideView;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.side.ImageDiffSideActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.image.side.ImageDiffSideModel;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.IPagedImageDiffModel;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.PagedImageDiffActivity;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.IPagedImageDiffSideView;

public class ImageDiffActivity extends PagedImageDiffActivity<IPagedImageDiffModel, IAbstractImageDiffView, ImageDiffActivity, ImageDiffSideModel, IImageDiffSideView, ImageDiffSideActivity>
{
	@Inject
	public ImageDiffActivity(Provider<IImageSideBySideDiffView> sideBySideview,
	                         Provider<IImageOverUnderDiffView> overUnderView,
	                         ILocalSettingsFactory localSettingsFactory,
	                         ImageDiffSideActivity.IImageDiffSideActivityFactory sideFactory,
	                         IUnversionedClientApiAsync api, IErrorHandler errorHandler,
	                         @Assisted DiffOrientation diffOrientation)
	{
		// Any orientation other than SIDE_BY_SIDE gets the over/under view, and only the chosen
		// provider is asked for a view here.
		super(diffOrientation == DiffOrientation.SIDE_BY_SIDE ? sideBySideview.get() : overUnderView.get(), localSettingsFactory);

		this.sideFactory = sideFactory;
		this.sideBySideview = sideBySideview;
		this.overUnderView = overUnderView;

		this.api = api;
		this.errorHandler = errorHandler;
	}

	/**
	 * Factory used to create instances of ImageDiffActivity
	 */
	public interface ImageDiffActivityFactory
	{
		/**
		 * Creates a ImageDiffActivity instance
		 *
		 * @param diffOrientation the type of ordering of the sides (over-under, side by side)
		 * @return ImageDiffActivity instance
		 */
		ImageDiffActivity create(DiffOrientation diffOrientation);
	}

	private final IUnversionedClientApiAsync api;
	private final IErrorHandler errorHandler;
	private final ImageDiffSideActivity.IImageDiffSideActivityFactory sideFactory;
	/**
	 * These providers are kept so that setMouseToolType can reach both views; the over/under view
	 * is a Guice singleton, so its provider returns the shared instance.
	 */
	private Provider<IImageSideBySideDiffView> sideBySideview;
	private Provider<IImageOverUnderDiffView> overUnderView;

	@Override
	public void start(EventBus eventBus, IModelRefreshContext<? extends IPagedImageDiffModel> context)
	{
		super.start(eventBus, context);

		checkDiffs();
	}

	@Override
	public void setMouseToolType(IPagedImageDiffSideView.ToogleButtonType type, boolean isLock)
	{
		sideBySideview.get().setMouseToolType(type, isLock);
		overUnderView.get().setMouseToolType(type, isLock);

	}

	/**
	 * The side argument is ignored, so the before and after sides are built the same way from
	 * their view.
	 */
	protected ImageDiffSideActivity createSideActivity(IImageDiffSideView view, DiffSide side)
	{
		return sideFactory.create(view);
	}

	protected ImageDiffSideModel createSideModel(IVersion version)
	{
		// Each side gets the shared diff model, the version it shows, and the diff model's own
		// version as the after version.
		return new ImageDiffSideModel(context.getModel(), version, context.getModel().getVersion());
	}

	private void checkDiffs()
	{
		api.checkImageDiff(model.getFile().getReviewId(), model.getVersion().getId(), model.getBeforeVersion().getId(), context.ifActive(new AsyncCallback<Boolean>()
		{
			public void onSuccess(Boolean result)
			{
				//TODO how do we get to a point where the diff doesn't exist?
			}

			public void onFailure(Throwable caught)
			{
				// Both sides are stopped before the error is reported.
				stopAfterSide();
				stopBeforeSide();

				try
				{
					errorHandler.onError(caught);
				}
				catch (Throwable t)
				{
					PopupErrorHandler.popupError("Image diff error", "Unexpected error while getting the image diffs", t);
				}
			}
		}));
	}

	@Override
	public void initDiffState(AbstractDiffActivity<?, ?, ?> previousDiffActivity)
	{
		super.initDiffState(previousDiffActivity);

		// Another check is requested only when the state comes from another image diff activity.
		if(previousDiffActivity instanceof ImageDiffActivity)
		{
			checkDiffs();
		}
	}
}
