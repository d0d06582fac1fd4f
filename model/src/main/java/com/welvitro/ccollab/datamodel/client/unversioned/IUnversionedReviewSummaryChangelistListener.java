/*
 * Declares one callback for each rendered piece of a changelist. Each callback receives the
 * changelist and the new data, so a view can update only the affected part.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.FileModifications;

/**
 * Told of changes to the rendered rows of a changelist in the materials.
 */
public interface IUnversionedReviewSummaryChangelistListener
{
	void tableChanged(IUnversionedReviewSummaryChangelist changelist, SafeHtml table);

	/**
	 * Added rows come as a LinkedHashMap, which keeps them in table order; changed rows below come
	 * as a plain Map with no promised order.
	 */
	void convoRowsAdded(IUnversionedReviewSummaryChangelist changelist, LinkedHashMap<String, SafeHtml> newConvoRows);

	void convoRowsChanged(IUnversionedReviewSummaryChangelist changelist, Map<String, SafeHtml> changedConvoRows);

	void overallConvosAdded(IUnversionedReviewSummaryChangelist changelist, Map<Integer, SafeHtml> newOverallConvoRows);

	void annotationsChanged(IUnversionedReviewSummaryChangelist changelist, Map<Integer, SafeHtml> changedAnnotations);

	void numConvosChanged(IUnversionedReviewSummaryChangelist changelist, int numConvos);

	void hiddenRevertedFilesChanged(IUnversionedReviewSummaryChangelist changelist, Boolean hiddenRevertedFiles);

	void versionsChanged(IUnversionedReviewSummaryChangelist changelist, Map<String, FileModifications> pathToFileModifications);
}
