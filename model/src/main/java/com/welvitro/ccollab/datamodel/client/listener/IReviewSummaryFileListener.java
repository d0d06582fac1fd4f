/*
 * Callback interface through which a file in a review's materials reports its new progress value
 * to observers.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;

/**
 * Told of changes to a file in the materials of a review.
 */
public interface IReviewSummaryFileListener
{
	void progressChanged(IReviewSummaryFile file, Integer progress);
}
