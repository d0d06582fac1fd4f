/*
 * Contract for the file header widget that chooses which file versions are compared. It offers
 * left and right version list boxes, a commits list box, a simple-mode toolbar built from default
 * change data, and an advance mode switch. It also fills in versions from a review file and looks
 * a version up by its id.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileHeader;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.IFileChangeData;
import com.welvitro.ccollab.datamodel.client.IFileChangeInformation;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.webclient.common.custominput.IsCustomValueListBox;
import com.welvitro.ccollab.webclient.reviewfile.IReviewFileView;

public interface FileComparationModeView extends IsWidget
{
	/**
	 * isLeft picks the left-hand list box when true and the right-hand one when false.
	 */
	IsCustomValueListBox<?> getVersionComboBox(boolean isLeft);
	
	IReviewFileView.DiffHeaderType.IHeaderTypeVisitor<Void> createHeaderTypeVisitor();

	void setupVersionsToolbar();

	void initializeSimpleModeToolbar(IFileChangeInformation defaultChangedData);

	IsCustomValueListBox<?> getCommitsComboBox();

	void setBeforeAtTheLeft(boolean value);

	void setAdvanceMode(boolean value);

	boolean isAdvanceMode();

	void fillinVersions(IReviewFile reviewFile);

	IVersion findExistingVersion(int versionId);

	boolean setSelectRevisionItem(IFileChangeData leftChangeData);

	IFileChangeData getSelectRevisionItem();

	void setReviewId(int reviewId);
}
