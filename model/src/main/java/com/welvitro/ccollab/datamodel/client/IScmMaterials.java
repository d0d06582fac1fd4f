/*
 * Groups a review's changelists from one version control system under an id, display name and
 * system token, linked back to its IReviewSummary. It also names the default
 * ScmConsolidationMethod, and listeners follow changes.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;

import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;

/**
 * The materials of a review that come from one version control system.
 */
public interface IScmMaterials
{
	int getId();

	String getDisplayName();

	/** The token of the version control system, such as "git". */
	String getToken();

	IReviewSummary getReviewSummary();

	ScmConsolidationMethod getDefaultConsolidationMethod();

	List<? extends IReviewSummaryChangelist> getChangelists();

	void addMaterialsListener(IScmMaterialsListener listener);

	void removeMaterialsListener(IScmMaterialsListener listener);
}
