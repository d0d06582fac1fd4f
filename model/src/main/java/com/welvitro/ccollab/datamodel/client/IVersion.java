/*
 * Read-only view of one file version in a review: id, title and path; the kinds of file, change,
 * source and version; an optional page count; and the unversioned review file it belongs to.
 * Listeners follow changes.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IVersionListener;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewFile;

/**
 * A version of a file in a review.
 */
public interface IVersion
{
	int getId();

	String getTitle();

	String getPath();

	FileType getFileType();

	ChangeType getChangeType();

	FileSource getFileSource();

	VersionType getVersionType();

	/** The number of pages of a document, or null when not known. */
	Integer getNumPages();

	IUnversionedReviewFile getReviewFile();

	void addVersionListener(IVersionListener listener);

	void removeVersionListener(IVersionListener listener);
}
