/*
 * Describes a changelist whose files and conversations arrive as rendered SafeHtml pieces: the
 * file table, conversation rows keyed by the row they follow, and overall conversation rows and
 * annotations keyed by latest file version id. Listeners added through the pair below hear of
 * changes to each piece, so a view can patch single rows instead of redrawing the whole table.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.gwt.safehtml.shared.SafeHtml;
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

	/** The rendered table of the changelist's files. */
	SafeHtml getTable();

	/** The rendered rows of the conversations, by the id of the row each follows, in table order. */
	LinkedHashMap<String, SafeHtml> getConvoRows();

	/** The rendered rows of the files' overall conversations, by latest file version id. */
	Map<Integer, SafeHtml> getOverallConvoRows();

	/** The rendered annotations of the files, by latest file version id. */
	Map<Integer, SafeHtml> getAnnotations();

	/**
	 * The return type is a boxed Boolean, so null is allowed besides true and false.
	 */
	Boolean getHiddenRevertedFiles();

	void addUnversionedChangelistListener(IUnversionedReviewSummaryChangelistListener listener);

	void removeUnversionedChangelistListener(IUnversionedReviewSummaryChangelistListener listener);
}
