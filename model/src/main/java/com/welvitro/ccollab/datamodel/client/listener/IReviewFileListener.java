/*
 * Declares callbacks for versions being added to or removed from a review file, for entries of its
 * path-to-version-id map being added or removed, and for its change information being replaced.
 * The version callbacks pass only the affected versions, and the map callbacks pass only the
 * affected entries.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import java.util.ArrayList;
import java.util.Map;

import com.welvitro.ccollab.datamodel.client.IFileChangeInformation;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;

/**
 * Told of changes to a review file.
 */
public interface IReviewFileListener
{
	void versionsAdded(IReviewFile reviewFile, ArrayList<? extends IVersion> addedVersions);

	void versionsRemoved(IReviewFile reviewFile, ArrayList<? extends IVersion> removedVersions);

	void reviewPathVersionIdsAdded(IReviewFile reviewFile, Map<String, Integer> newReviewPathVersionIds);

	void reviewPathVersionIdsRemoved(IReviewFile reviewFile, Map<String, Integer> removedReviewPathVersionIds);

	void fileChangeInformationChanged(IReviewFile reviewFile, IFileChangeInformation fileChangeInformation);
}
