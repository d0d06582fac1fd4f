package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.Map;
import java.util.Set;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.FileModifications;

/**
 * A changelist of the unversioned review summary, which the server renders as table rows.
 */
public interface IUnversionedReviewSummaryChangelist extends IReviewSummaryChangelist
{
	int getNumConvos();

	/** The file versions of the changelist, by path. */
	Map<String, FileModifications> getPathToFileModifications();

	/** The path versions that the user has hidden. */
	Set<String> getHiddenPathVersions();

	void addUnversionedChangelistListener(IUnversionedReviewSummaryChangelistListener listener);

	void removeUnversionedChangelistListener(IUnversionedReviewSummaryChangelistListener listener);
}
