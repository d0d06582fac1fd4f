/*
 * Loads the content for one side of an image diff, building on the paged-image side activity,
 * which holds the model and works with the API client and error handler. The view is supplied when
 * the assisted factory creates the activity, while the API client and error handler are injected.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.image.side;

import com.google.gwt.safehtml.shared.SafeUri;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.ImageReturnType;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.place.LegacyUIPlace;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.PagedImageDiffSideActivity;

public class ImageDiffSideActivity extends PagedImageDiffSideActivity<ImageDiffSideModel, IImageDiffSideView, ImageDiffSideActivity>
{
	@Inject
	public ImageDiffSideActivity(
		@Assisted IImageDiffSideView view,
		IUnversionedClientApiAsync api,
		IErrorHandler errorHandler)
	{
		super(view, api, errorHandler);
	}

	@Override
	protected SafeUri getUri(int shift)
	{
		// shift is ignored: the URL uses only the review id and version id and asks for BASE64, so
		// every shift gives the same URL.
		return LegacyUIPlace.getVersionContentUrl(model.getFile().getReviewId(), model.getVersion().getId(), ImageReturnType.BASE64);
	}

	public interface IImageDiffSideActivityFactory
	{
		public ImageDiffSideActivity create(IImageDiffSideView view);
	}
}
