/*
 * Callback interface for changelists joining or leaving one version-control materials object;
 * AllMaterials attaches implementations to every materials object of a review.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import java.util.List;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;

/**
 * Told of changes to the materials from one version control system.
 */
public interface IScmMaterialsListener
{
	void changelistsAdded(IScmMaterials materials, List<? extends IReviewSummaryChangelist> addedChangelists);

	void changelistsDeleted(IScmMaterials materials, List<? extends IReviewSummaryChangelist> deletedChangelists);
}
