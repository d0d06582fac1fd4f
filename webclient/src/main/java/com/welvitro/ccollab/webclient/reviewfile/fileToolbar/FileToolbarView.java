/*
 * Contract the file toolbar presenter uses to drive its view: it fills in review and file details,
 * status icon and alt text, download and external diff links, search counts and image zoom level,
 * and reads back toolbar state such as the drag buttons and zoom level. The diff orientation and
 * display order controls are reached through getDiffViewerAppearance rather than directly.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar;

import com.google.gwt.safehtml.shared.SafeUri;
import com.welvitro.ccollab.datamodel.client.PagedImageDiffZoomLevel;
import com.welvitro.ccollab.datamodel.client.unversioned.ImageSprite;
import com.welvitro.ccollab.webclient.reviewfile.fileToolbar.help.IHelpView;

public interface FileToolbarView
{
	void onStartActivity();

	IDiffViewerAppearance getDiffViewerAppearance();

	void setHelpView(final IHelpView view);

	void setReview(final String reviewName, final String reviewId);

	void setFilePath(final String path);

	void setFileStatusSprite(final ImageSprite status);

	boolean isZoomFromLocalStorage();

	void setIsZoomFromLocalStorage(final boolean zoomFromLocalStorage);

	void setFileStatusAlt(final String alt);

	/**
	 * Receives the explanation shown when the previous-file button is disabled; the next method
	 * does the same for the next-file button.
	 */
	void setWhyPrevFileButtonNotEnabled(final String text);

	void setWhyNextFileButtonNotEnabled(final String text);
	
	void setExternalDiffUrl(final SafeUri safeUri);

	void setDownloadUrl(final SafeUri safeUri);

	boolean isDragZoomButtonDown();

	boolean isDragLockButtonDown();

	void enableDisplayButton(final boolean enable);

	/**
	 * Shows the search position as an index out of a total match count.
	 */
	void setSearchResult(int total, int searchIndex);

	void setZoomLevel(final PagedImageDiffZoomLevel zoomLevel);

	PagedImageDiffZoomLevel getZoomLevel();
}
