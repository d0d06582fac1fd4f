/*
 * Gathers what a viewer needs for one review file: its versions, the upstream versions they are
 * compared with, the latest version id for each path, the comparison choices, automatic links,
 * viewer options, refresh interval and starting locator. Conversations come through
 * IConversationProvider, and listeners registered here follow changes to the file.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;
import java.util.Map;

import com.welvitro.ccollab.datamodel.client.listener.IReviewFileListener;

/**
 * A file of a review, with its versions and conversations.
 */
public interface IReviewFile extends IConversationProvider
{
	List<? extends IVersion> getVersions();

	/** The versions outside the review that the review's versions are compared with. */
	List<? extends IVersion> getUpstreamVersions();

	/** The id of the latest version of each path of the review. */
	Map<String, Integer> getReviewPathVersionIds();

	IFileChangeInformation getFileChangeInformation();

	List<? extends IAutomaticLink> getAutomaticLinks();

	IDiffViewerOptions getDiffViewerOptions();

	/** Seconds between refreshes of the file view. */
	int getRefreshInterval();

	/** Where the viewer starts when no place was asked for. */
	ILocator getInitialLocator();

	void addReviewFileListener(IReviewFileListener listener);

	void removeReviewFileListener(IReviewFileListener listener);
}
