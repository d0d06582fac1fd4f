/*
 * Keeps a version listener on every version of a review file, following versions as they are added
 * to and removed from the file. A ReviewFileAdapter subscribed in watch feeds versionsAdded and
 * versionsRemoved into the AllItems base, and the returned Runnable unsubscribes it when the
 * version listener is removed.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.listener.IReviewFileListener;
import com.welvitro.ccollab.datamodel.client.listener.IVersionListener;

/**
 * Puts listeners on all versions of a review file, now and later.
 */
public class AllVersions extends AllItems<IVersion>
{
	private final IReviewFile reviewFile;

	AllVersions(IReviewFile reviewFile)
	{
		super(reviewFile);
		this.reviewFile = reviewFile;
	}

	/** With {@code init}, the listener is told each version's type as it is attached. */
	public void addVersionListener(final IVersionListener listener, boolean init)
	{
		add(listener, new Hook<IVersion>()
		{
			@Override
			public void attach(IVersion version)
			{
				version.addVersionListener(listener);
			}

			@Override
			public void detach(IVersion version)
			{
				version.removeVersionListener(listener);
			}

			@Override
			public void init(IVersion version)
			{
				// Reports the current type through versionTypeChanged, so the listener handles the
				// first value and later changes in one place.
				listener.versionTypeChanged(version, version.getVersionType());
			}
		}, init);
	}

	public void removeVersionListener(IVersionListener listener)
	{
		remove(listener);
	}

	@Override
	List<? extends IVersion> currentItems()
	{
		// Returned as given; AllItems.add copies it before attaching.
		return reviewFile.getVersions();
	}

	@Override
	Runnable watch(final Watcher<IVersion> watcher)
	{
		final IReviewFileListener fileListener = new ReviewFileAdapter()
		{
			@Override
			public void versionsAdded(IReviewFile file, ArrayList<? extends IVersion> addedVersions)
			{
				watcher.added(addedVersions);
			}

			@Override
			public void versionsRemoved(IReviewFile file, ArrayList<? extends IVersion> removedVersions)
			{
				watcher.removed(removedVersions);
			}
		};
		reviewFile.addReviewFileListener(fileListener);
		return new Runnable()
		{
			@Override
			public void run()
			{
				reviewFile.removeReviewFileListener(fileListener);
			}
		};
	}
}
