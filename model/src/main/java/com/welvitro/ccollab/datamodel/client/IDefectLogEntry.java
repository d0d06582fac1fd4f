/*
 * Describes an entry of a review's defect list: the defect, its file and place now, and the place
 * and version where it was found. Listeners hear about changes.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IDefectLogEntryListener;

/**
 * A defect in the list of all defects of a review, with where it was found.
 */
public interface IDefectLogEntry
{
	IDefect getDefect();

	IReviewSummary getReviewSummary();

	/** The path of the file, or null for a defect on the review as a whole. */
	String getFilePath();

	/** The version in which the defect's place is now, or null for a defect on the review as a whole. */
	Integer getFileVersionId();

	/**
	 * Where the defect is in the version given by getFileVersionId.
	 */
	ILocator getLocator();

	/** The place where the defect was found, in the version where it was found. */
	ILocator getOrigin();

	/**
	 * The version of getOrigin's place.
	 */
	Integer getOriginFileVersionId();

	void addDefectLogEntryListener(IDefectLogEntryListener listener);

	void removeDefectLogEntryListener(IDefectLogEntryListener listener);
}
