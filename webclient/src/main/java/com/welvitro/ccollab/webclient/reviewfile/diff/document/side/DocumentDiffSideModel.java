package com.welvitro.ccollab.webclient.reviewfile.diff.document.side;

import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.ICoordinateDiffModel;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.PagedImageDiffSideModel;
import com.welvitro.util.ToStringBuilder;

/**
 * View model used for the individual pages of a document diff
 */
public class DocumentDiffSideModel extends PagedImageDiffSideModel
{
	/**
	 * Set once in the constructor, so showing another page needs a new model.
	 */
	final int page;

	/**
 	 * @param diffModel diff model
	 * @param version version represented by the model
	 * @param afterVersion version representing the after side of the diff
	 * @param page current page
     */
	public DocumentDiffSideModel(ICoordinateDiffModel diffModel, IVersion version, IVersion afterVersion, int page)
	{
		super(diffModel, version, afterVersion);
		this.page = page;
	}

	@Override
	public int getPage()
	{
		return page;
	}

	/**
	 * Puts the superclass description first so the page number appears next to the shared diff
	 * state.
	 */
	public String toString()
	{
		final ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("super()", super.toString());
		builder.append("page", getPage());
		return builder.toString();
	}
}
