package com.welvitro.ccollab.webclient.reviewfile.diff.document.side;

import com.google.gwt.safehtml.shared.SafeUri;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.place.LegacyUIPlace;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.PagedImageDiffSideActivity;

/**
 * Activity that controls a single side of a document diff
 */
public class DocumentDiffSideActivity extends PagedImageDiffSideActivity<DocumentDiffSideModel, IDocumentDiffSideView, DocumentDiffSideActivity>
{
	/**
	 * Factory used to create instances of DocumentDiffSideActivity
	 */
	public interface IDocumentDiffSideActivityFactory
	{
		/**
		 * Creates a DocumentDiffSideActivity instance
		 *
		 * @param view view associated with the side activity
		 * @return DocumentDiffSideActivity instance
		 */
		DocumentDiffSideActivity create(IDocumentDiffSideView view);
	}

	/**
	 * Created through IDocumentDiffSideActivityFactory, which supplies only the view; the injector
	 * provides the api and error handler.
	 */
	@Inject
	public DocumentDiffSideActivity(@Assisted IDocumentDiffSideView view, IUnversionedClientApiAsync api, IErrorHandler errorHandler)
	{
		super(view, api, errorHandler);
	}

	/**
	 * Builds the image URL relative to the model's current page. With page 4, offset 0 asks for
	 * page 4 and offset 1 for page 5. No range check is made here, so callers must keep page plus
	 * offset inside the document.
	 */
	@Override
	protected SafeUri getUri(int offset)
	{
		int reviewId = model.getFile().getReviewId();

		return LegacyUIPlace.getDocumentImageUrl(reviewId, model.getVersion().getId(), model.getPage() + offset, 100);
	}

	/**
	 * Get the current document page being viewed
	 *
	 * @return document page being viewed
	 */
	public int getPage()
	{
		return model.getPage();
	}

	/**
	 * Get the version being viewed
	 * @return version being viewed
	 */
	public IVersion getVersion()
	{
		return model.getVersion();
	}
}
