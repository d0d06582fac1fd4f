/*
 * Holds the state of one side of a single-image diff, reusing the paged-image side model but
 * fixing the page at 1.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.image.side;

import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.IPagedImageDiffModel;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.side.PagedImageDiffSideModel;
import com.welvitro.util.ToStringBuilder;

public class ImageDiffSideModel extends PagedImageDiffSideModel
{
	public ImageDiffSideModel(IPagedImageDiffModel diffModel, IVersion version, IVersion afterVersion)
	{
		super(diffModel, version, afterVersion);
	}

	@Override
	public int getPage()
	{
		// A plain image has one page, so this always returns 1.
		return 1;
	}

	@Override
	public String toString()
	{
		// afterVersion is passed to the constructor but left out of this string, which shows only
		// the diff model and version.
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("diffModel", getDiffModel());
		builder.append("version", getVersion());

		return builder.toString();
	}
}
