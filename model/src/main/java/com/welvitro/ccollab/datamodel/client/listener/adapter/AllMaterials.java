/*
 * Keeps an SCM materials listener on every version-control materials object of an unversioned
 * review summary. currentItems reads the summary's materials, and watch subscribes a review
 * summary listener that forwards scmMaterialsAdded and scmMaterialsDeleted to the AllItems base,
 * so new materials get the listener and deleted ones lose it. The stop Runnable removes that
 * summary listener when the materials listener is removed.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;

/**
 * Puts listeners on the materials of a review from all version control systems, now and later.
 */
public class AllMaterials extends AllItems<IScmMaterials>
{
	private final IUnversionedReviewSummary reviewSummary;

	AllMaterials(IUnversionedReviewSummary reviewSummary)
	{
		super(reviewSummary);
		this.reviewSummary = reviewSummary;
	}

	/** With {@code init}, the listener is told the changelists of each materials as it is attached. */
	public void addScmMaterialsListener(final IScmMaterialsListener listener, boolean init)
	{
		// The listener object is the key, so adding it again for the same summary does nothing
		// until removeScmMaterialsListener is called.
		add(listener, new Hook<IScmMaterials>()
		{
			@Override
			public void attach(IScmMaterials materials)
			{
				materials.addMaterialsListener(listener);
			}

			@Override
			public void detach(IScmMaterials materials)
			{
				materials.removeMaterialsListener(listener);
			}

			@Override
			public void init(IScmMaterials materials)
			{
				ScmMaterialsAdapter.init(materials, listener);
			}
		}, init);
	}

	public void removeScmMaterialsListener(IScmMaterialsListener listener)
	{
		remove(listener);
	}

	@Override
	List<? extends IScmMaterials> currentItems()
	{
		// Returned as given; AllItems.add copies it before tracking.
		return reviewSummary.getMaterials();
	}

	@Override
	Runnable watch(final Watcher<IScmMaterials> watcher)
	{
		final IReviewSummaryListener summaryListener = new ReviewSummaryAdapter()
		{
			@Override
			public void scmMaterialsAdded(IReviewSummary source, ArrayList<? extends IScmMaterials> addedScmMaterials)
			{
				watcher.added(addedScmMaterials);
			}

			@Override
			public void scmMaterialsDeleted(IReviewSummary source, ArrayList<? extends IScmMaterials> removedScmMaterials)
			{
				watcher.removed(removedScmMaterials);
			}
		};
		reviewSummary.addReviewSummaryListener(summaryListener);
		return new Runnable()
		{
			@Override
			public void run()
			{
				reviewSummary.removeReviewSummaryListener(summaryListener);
			}
		};
	}
}
