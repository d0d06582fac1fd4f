/*
 * Gives a listener to one file of the review materials whose only handler, for progress changes,
 * does nothing, so a subclass overrides it as needed.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

/**
 * A listener to a file of the review materials that ignores everything; subclasses handle what
 * they need.
 */
public class ReviewSummaryFileAdapter implements IReviewSummaryFileListener
{
	@Override
	public void progressChanged(IReviewSummaryFile file, Integer progress)
	{
	}
}
