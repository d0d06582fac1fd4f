/*
 * Pairs a model's current items with the items of a newer copy by id and collects the resulting
 * IUpdates. mergeList queues the item merges first and the list change after them, so running the
 * updates in order merges the matched items before the ListChange sees additions and removals.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for comparing a model object with a newer copy from the server: each difference becomes
 * an {@link IUpdate} that applies it and tells the listeners.
 */
public final class Updates
{
	private Updates()
	{
	}

	/** How the items of a list are told apart, and how a newer copy of an item is merged. */
	public interface Items<T>
	{
		Object idOf(T item);

		void merge(T current, T newer, List<IUpdate> updates);
	}

	/** Applies the items that the newer list adds or drops; the update runs after the list changed. */
	public interface ListChange<T>
	{
		void run(ArrayList<T> added, ArrayList<T> removed);
	}

	public static boolean same(Object a, Object b)
	{
		// Two nulls count as the same, and a null never matches a non-null value.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Adds the updates that make {@code current} hold the items of {@code newer}: matched items are
	 * merged, then one update adds the new items and drops the missing ones and reports both.
	 */
	public static <T> void mergeList(final List<T> current, final List<T> newer, Items<T> items, List<IUpdate> updates,
			final ListChange<T> change)
	{
		final ArrayList<T> added = new ArrayList<T>();
		// Starts as a copy of all current items, and each matched one is taken out, so what
		// remains is what the newer list dropped; a second newer item with an already matched id
		// counts as added. For current [A1, B2] and newer [B2', C3], B2 is merged, C3 added and A1
		// removed.
		final ArrayList<T> removed = new ArrayList<T>(current);
		for (T newItem : newer)
		{
			T match = null;
			for (T item : removed)
			{
				if (same(items.idOf(item), items.idOf(newItem)))
				{
					match = item;
					break;
				}
			}
			if (match == null)
				added.add(newItem);
			else
			{
				removed.remove(match);
				items.merge(match, newItem, updates);
			}
		}
		// Item merges may already have queued their own updates even when no list update is
		// needed.
		if (added.isEmpty() && removed.isEmpty())
			return;
		updates.add(new IUpdate()
		{
			@Override
			public void run()
			{
				current.removeAll(removed);
				current.addAll(added);
				change.run(added, removed);
			}
		});
	}
}
