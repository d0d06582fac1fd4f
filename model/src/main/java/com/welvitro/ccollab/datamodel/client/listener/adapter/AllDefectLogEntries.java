/*
 * Keeps defect log entry listeners on every entry of a review's defect log, as entries are logged
 * and deleted. watch maps the summary's defectLogAdded and defectLogDeleted callbacks onto the
 * AllItems watcher. defect() builds an AllDefects view over the same log that maps each entry to
 * its defect and reuses this object's watch, so a defect listener follows entries as they come and
 * go.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.IDefectLogEntryListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;

/**
 * Puts listeners on all entries of a review's defect log, now and later, or (through
 * {@link #defect()}) on their defects.
 */
public class AllDefectLogEntries extends AllItems<IDefectLogEntry>
{
	private final IUnversionedReviewSummary reviewSummary;

	AllDefectLogEntries(IUnversionedReviewSummary reviewSummary)
	{
		super(reviewSummary);
		this.reviewSummary = reviewSummary;
	}

	/** With {@code init}, the listener is told each entry's place as it is attached. */
	public void addDefectLogEntryListener(final IDefectLogEntryListener listener, boolean init)
	{
		// The listener object is the key, so a second add for the same summary does nothing until
		// removeDefectLogEntryListener is called.
		add(listener, new Hook<IDefectLogEntry>()
		{
			@Override
			public void attach(IDefectLogEntry entry)
			{
				entry.addDefectLogEntryListener(listener);
			}

			@Override
			public void detach(IDefectLogEntry entry)
			{
				entry.removeDefectLogEntryListener(listener);
			}

			@Override
			public void init(IDefectLogEntry entry)
			{
				// Init reports the entry's file version id and then its locator, each as if it had
				// just changed.
				listener.fileVersionIdChanged(entry, entry.getFileVersionId());
				listener.locatorChanged(entry, entry.getLocator());
			}
		}, init);
	}

	public void removeDefectLogEntryListener(IDefectLogEntryListener listener)
	{
		remove(listener);
	}

	/** The defects of the entries, now and later. */
	public AllDefects defect()
	{
		// Each call makes a new object, but every result is the same anonymous class over the same
		// summary, so a listener added through one defect() result can be removed through another;
		// its class also differs from the one AllHelper uses for conversations.
		return new AllDefects(reviewSummary)
		{
			@Override
			List<? extends IDefect> currentItems()
			{
				// Maps the log as it is now; AllItems.add copies the result before attaching.
				return defectsOf(reviewSummary.getDefectLog());
			}

			@Override
			Runnable watch(final Watcher<IDefect> watcher)
			{
				// Reuses the entry watch and maps each batch of added or removed entries to their
				// defects, so a defect is detached when its log entry is deleted.
				return AllDefectLogEntries.this.watch(new Watcher<IDefectLogEntry>()
				{
					@Override
					public void added(List<? extends IDefectLogEntry> entries)
					{
						watcher.added(defectsOf(entries));
					}

					@Override
					public void removed(List<? extends IDefectLogEntry> entries)
					{
						watcher.removed(defectsOf(entries));
					}
				});
			}
		};
	}

	/**
	 * Builds a new list sized to the entry count, in entry order, with one defect per entry.
	 */
	private static List<IDefect> defectsOf(List<? extends IDefectLogEntry> entries)
	{
		List<IDefect> defects = new ArrayList<IDefect>(entries.size());
		for (IDefectLogEntry entry : entries)
			defects.add(entry.getDefect());
		return defects;
	}

	@Override
	List<? extends IDefectLogEntry> currentItems()
	{
		// Returned as given; AllItems.add copies it into its own list, so later changes to the log
		// do not alter the snapshot.
		return reviewSummary.getDefectLog();
	}

	@Override
	Runnable watch(final Watcher<IDefectLogEntry> watcher)
	{
		// Only the two defect log callbacks are overridden, and each forwards its list unchanged.
		final IReviewSummaryListener summaryListener = new ReviewSummaryAdapter()
		{
			@Override
			public void defectLogAdded(IReviewSummary source, ArrayList<? extends IDefectLogEntry> addedDefectLog)
			{
				watcher.added(addedDefectLog);
			}

			@Override
			public void defectLogDeleted(IReviewSummary source, ArrayList<? extends IDefectLogEntry> deletedDefectLog)
			{
				watcher.removed(deletedDefectLog);
			}
		};
		// The Runnable captures this same listener instance, so running it ends exactly this
		// subscription.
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
