/*
 * Declares callbacks for changes to a summary changelist's name, description, date and id set, for
 * authors and files being added, for authors being deleted and for its changes being reported. The
 * author callbacks pass only the affected names.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;

/**
 * Told of changes to a changelist in the materials of a review.
 */
public interface IReviewSummaryChangelistListener
{
	void nameChanged(IReviewSummaryChangelist changelist, String name);

	void descriptionChanged(IReviewSummaryChangelist changelist, String description);

	void dateChanged(IReviewSummaryChangelist changelist, Date date);

	void idsChanged(IReviewSummaryChangelist changelist, Set<Integer> ids);

	void authorsAdded(IReviewSummaryChangelist changelist, ArrayList<String> addedAuthors);

	void authorsDeleted(IReviewSummaryChangelist changelist, ArrayList<String> deletedAuthors);

	void filesAdded(IReviewSummaryChangelist changelist, ArrayList<? extends IReviewSummaryFile> addedFiles);

	/**
	 * Passes a List rather than the ArrayList that the other list callbacks here use.
	 */
	void changelistChanged(IReviewSummaryChangelist changelist, List<? extends IReviewSummaryChange> changes);
}
