/*
 * Joins the review file and unversioned conversation provider contracts and adds the file's
 * overall change, the versions that changed it and the review's participants. Listeners register
 * for participant changes through the add and remove pair below.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.List;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.IVersion;

/**
 * A review file as the unversioned client model has it.
 */
public interface IUnversionedReviewFile extends IReviewFile, IUnversionedConversationProvider
{
	/** The change type of the file as a whole (over all its versions). */
	ChangeType getChangeType();

	/** The versions that changed the file. */
	List<IVersion> getChangedVersions();

	List<IUser> getParticipants();

	void addUnversionedReviewFileListener(IUnversionedReviewFileListener listener);

	void removeUnversionedReviewSummaryListener(IUnversionedReviewFileListener listener);
}
