/*
 * One callback, which receives the review file and the whole new participant list rather than only
 * the users who were added or removed.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.List;

import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IUser;

/**
 * Told when the participants of a review file's review change.
 */
public interface IUnversionedReviewFileListener
{
	void reviewParticipantsChanged(IReviewFile reviewFile, List<IUser> participants);
}
