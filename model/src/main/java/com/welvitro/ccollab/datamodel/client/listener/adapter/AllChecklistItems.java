/*
 * Keeps custom field listeners on every item of every checklist in a review summary. currentItems
 * flattens the checklists into one list when a listener is added, and the AllItems base attaches a
 * hook to each of those items. Because watch returns null, items that appear later never get the
 * listener, and removal detaches only the items captured at add time.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewChecklist;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;

/**
 * Puts listeners on the items of all checklists of a review. A review's checklists are known when
 * the summary is loaded, so only the items present when a listener is added get it.
 */
public class AllChecklistItems extends AllItems<IChecklistItem>
{
	private final IReviewSummary reviewSummary;

	AllChecklistItems(IReviewSummary reviewSummary)
	{
		super(reviewSummary);
		this.reviewSummary = reviewSummary;
	}

	/** With {@code init}, the listener is told each item's value of the field as it is attached. */
	public void addCustomFieldListener(final ICustomField field, final ICustomFieldListener listener, boolean init)
	{
		// Keyed by the field and listener pair, so one listener can be registered for several
		// fields, and removal must pass the same field and listener objects to find the
		// registration.
		add(new FieldListenerKey(field, listener), new Hook<IChecklistItem>()
		{
			@Override
			public void attach(IChecklistItem item)
			{
				item.addCustomFieldListener(field, listener);
			}

			@Override
			public void detach(IChecklistItem item)
			{
				item.removeCustomFieldListener(field, listener);
			}

			@Override
			public void init(IChecklistItem item)
			{
				// Reports the current value as a change, so the listener sees each item's value
				// once as it is attached.
				listener.customFieldChanged(item, field, item.getCustomFieldValue(field));
			}
		}, init);
	}

	public void removeCustomFieldListener(ICustomField field, ICustomFieldListener listener)
	{
		remove(new FieldListenerKey(field, listener));
	}

	@Override
	List<? extends IChecklistItem> currentItems()
	{
		// A fresh list is built on every call, so the snapshot that add takes does not change when
		// the checklists do.
		List<IChecklistItem> items = new ArrayList<IChecklistItem>();
		for (IReviewChecklist checklist : reviewSummary.getReviewChecklists())
			items.addAll(checklist.getChecklistItems());
		return items;
	}

	/** The model tells of no new checklist items, so there is nothing to watch. */
	@Override
	Runnable watch(Watcher<IChecklistItem> watcher)
	{
		// Null tells AllItems there is no stop action; Registration.end skips it and only detaches
		// the items it holds.
		return null;
	}
}
