/*
 * Gives a listener to one version control system's materials with empty handlers to subclass, and
 * static init and deInit that report the current changelists as added or deleted, so a listener
 * can set up and later release what it built for them.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.List;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;

/**
 * A listener to the materials from one version control system that ignores everything;
 * subclasses handle what they need.
 */
public class ScmMaterialsAdapter implements IScmMaterialsListener
{
	/** Tells the listener of the changelists the materials hold now. */
	public static void init(IScmMaterials materials, IScmMaterialsListener listener)
	{
		// The list reaches the handler as getChangelists returns it, with no copy made here.
		listener.changelistsAdded(materials, materials.getChangelists());
	}

	/** Undoes {@link #init}: tells the listener that the changelists are gone. */
	public static void deInit(IScmMaterials materials, IScmMaterialsListener listener)
	{
		listener.changelistsDeleted(materials, materials.getChangelists());
	}

	@Override
	public void changelistsAdded(IScmMaterials materials, List<? extends IReviewSummaryChangelist> addedChangelists)
	{
	}

	@Override
	public void changelistsDeleted(IScmMaterials materials, List<? extends IReviewSummaryChangelist> deletedChangelists)
	{
	}
}
