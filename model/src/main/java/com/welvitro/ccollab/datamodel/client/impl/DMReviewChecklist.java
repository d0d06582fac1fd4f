/*
 * Holds a review checklist with its items and custom fields, and merges a newer copy into it.
 * Items are matched by id and merged in place, so the item objects, and any listeners on them,
 * survive the merge. The remaining values, including the custom field list, are replaced at once
 * with no updates.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IReviewChecklist;

/**
 * A checklist added to a review; its items are merged with those of the newer copy.
 */
public class DMReviewChecklist implements IReviewChecklist, Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private boolean mandatory;
	private ArrayList<DMChecklistItem> checklistItems;
	private ArrayList<DMCustomField> checklistCustomFields;

	/** For GWT-RPC. */
	protected DMReviewChecklist()
	{
	}

	public DMReviewChecklist(int id, String title, boolean mandatory, ArrayList<DMChecklistItem> checklistItems,
			ArrayList<DMCustomField> checklistCustomFields)
	{
		this.id = id;
		this.title = title;
		this.mandatory = mandatory;
		this.checklistItems = checklistItems;
		this.checklistCustomFields = checklistCustomFields;
	}

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMReviewChecklist newer, List<IUpdate> updates)
	{
		// Compares every pair, so the cost grows with the product of both sizes. An item missing
		// from newer is kept unchanged, and an item found only in newer is not added. Example: ids
		// [1,2] merged with newer [2,3] merge only item 2.
		for (DMChecklistItem item : checklistItems)
			for (DMChecklistItem newerItem : newer.checklistItems)
				if (item.getId() == newerItem.getId())
					item.merge(newerItem, updates);
		id = newer.id;
		title = newer.title;
		mandatory = newer.mandatory;
		checklistCustomFields = newer.checklistCustomFields;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public boolean isMandatory()
	{
		return mandatory;
	}

	@Override
	public ArrayList<DMChecklistItem> getChecklistItems()
	{
		return checklistItems;
	}

	@Override
	public ArrayList<DMCustomField> getChecklistCustomFields()
	{
		return checklistCustomFields;
	}
}
