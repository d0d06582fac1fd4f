/*
 * Lets callers read and set the diff viewer's orientation and display order, choose the header
 * type that decides whether the display order can change, and show or hide the orientation choice.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar;

import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;

public interface IDiffViewerAppearance
{
	DiffOrientation getDiffOrientation();

	void setDiffOrientation(DiffOrientation orientation);

	/**
	 * Implementations may report AFTER_ON_RIGHT regardless of the stored order when the layout
	 * cannot show "after" on the left.
	 */
	DisplayOrder getDisplayOrder();

	void setDisplayOrder(final DisplayOrder order);

	void setDiffHeaderType(IReviewFileView.DiffHeaderType diffType);

	void enableOrientation(final boolean enableOrientation);
}
