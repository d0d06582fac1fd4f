/*
 * Exposes only the id of a file's latest version, plus listener registration so views can follow
 * changes to that file.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

/**
 * A file in the materials of a review summary.
 */
public interface IReviewSummaryFile
{
	int getLatestVersionId();

	void addFileListener(IReviewSummaryFileListener listener);

	void removeFileListener(IReviewSummaryFileListener listener);
}
