/*
 * Holds one checklist item of a review: its checked status, the user and time of the last change,
 * and custom field values keyed by field title. merge compares the item with a newer copy and
 * queues IUpdate objects for a changed status and for changed field values. The values change, and
 * listeners hear of it, only when the caller runs those updates. The other values are overwritten
 * at once, without notification. The listener lists are transient and are created on first use.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.IChecklistItemListener;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;

/**
 * An item of a checklist in a review.
 */
public class DMChecklistItem implements IChecklistItem, Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private boolean status;
	private DMContributor user;
	private Date timestamp;
	/**
	 * A field missing from this map, or a null map, reads as an empty set through valueOf.
	 */
	private HashMap<String, HashSet<String>> customFieldValues;

	/**
	 * Transient, so after deserialization it is null until setReviewSummary links it again.
	 */
	private transient IReviewSummary reviewSummary;
	private transient List<IChecklistItemListener> listeners;
	private transient Map<ICustomField, List<ICustomFieldListener>> customFieldListeners;

	/** For GWT-RPC. */
	protected DMChecklistItem()
	{
	}

	public DMChecklistItem(int id, String name, boolean status, DMContributor user, Date timestamp,
			HashMap<String, HashSet<String>> customFieldValues)
	{
		this.id = id;
		this.name = name;
		this.status = status;
		this.user = user;
		this.timestamp = timestamp;
		this.customFieldValues = customFieldValues;
	}

	/** Links this object to the one that holds it. */
	public void setReviewSummary(IReviewSummary reviewSummary)
	{
		this.reviewSummary = reviewSummary;
	}

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMChecklistItem newer, List<IUpdate> updates)
	{
		if (status != newer.status)
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					// user and timestamp are read when the update runs; merge has already set them
					// from the newer copy, so listeners get the newer user and time.
					status = newer.status;
					for (IChecklistItemListener listener : listeners())
						listener.checklistItemChanged(DMChecklistItem.this, status, user, timestamp);
				}
			});
		if (!Updates.same(customFieldValues, newer.customFieldValues))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					// Keeps the map that is in effect when the update runs, so that each watched
					// field can be compared before and after the swap.
					HashMap<String, HashSet<String>> old = customFieldValues;
					customFieldValues = newer.customFieldValues;
					for (Map.Entry<ICustomField, List<ICustomFieldListener>> entry : customFieldListeners().entrySet())
					{
						String title = entry.getKey().getTitle();
						// Only fields that have listeners are checked. Both sides go through
						// valueOf, so a value missing from one map is compared as an empty set.
						// The listener list is copied so that a listener may remove itself while
						// it is being told.
						if (!Updates.same(valueOf(old, title), valueOf(customFieldValues, title)))
							for (ICustomFieldListener listener : new ArrayList<ICustomFieldListener>(entry.getValue()))
								listener.customFieldChanged(DMChecklistItem.this, entry.getKey(), getCustomFieldValue(entry.getKey()));
					}
				}
			});
		// Set at once rather than through an update, so these changes reach no listener, and they
		// are in place before any queued update runs.
		id = newer.id;
		name = newer.name;
		user = newer.user;
		timestamp = newer.timestamp;
	}

	private List<IChecklistItemListener> listeners()
	{
		if (listeners == null)
			listeners = new ArrayList<IChecklistItemListener>();
		// Returns a copy, so a listener that adds or removes listeners during a notification does
		// not disturb the loop over them.
		return new ArrayList<IChecklistItemListener>(listeners);
	}

	@Override
	public void addChecklistItemListener(IChecklistItemListener listener)
	{
		// Called only to create the list while it is still null; the copy it returns is discarded.
		listeners();
		listeners.add(listener);
	}

	@Override
	public void removeChecklistItemListener(IChecklistItemListener listener)
	{
		if (listeners != null)
			listeners.remove(listener);
	}

	private static HashSet<String> valueOf(HashMap<String, HashSet<String>> values, String title)
	{
		HashSet<String> value = values == null ? null : values.get(title);
		// Never returns null: no map, or no entry for the title, gives a new empty set.
		return value == null ? new HashSet<String>() : value;
	}

	private Map<ICustomField, List<ICustomFieldListener>> customFieldListeners()
	{
		if (customFieldListeners == null)
			customFieldListeners = new HashMap<ICustomField, List<ICustomFieldListener>>();
		return customFieldListeners;
	}

	@Override
	public void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener)
	{
		List<ICustomFieldListener> fieldListeners = customFieldListeners().get(customField);
		if (fieldListeners == null)
		{
			fieldListeners = new ArrayList<ICustomFieldListener>();
			customFieldListeners.put(customField, fieldListeners);
		}
		fieldListeners.add(listener);
	}

	@Override
	public void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener)
	{
		List<ICustomFieldListener> fieldListeners = customFieldListeners().get(customField);
		if (fieldListeners != null)
			fieldListeners.remove(listener);
	}

	/** The value of the field (empty when there is none). */
	@Override
	public HashSet<String> getCustomFieldValue(ICustomField customField)
	{
		// A copy, so changing the returned set does not change the stored value.
		return new HashSet<String>(valueOf(customFieldValues, customField.getTitle()));
	}

	/** The values of the custom fields, by field title. */
	public HashMap<String, HashSet<String>> getCustomFieldValues()
	{
		return customFieldValues;
	}

	@Override
	public IReviewSummary getReviewSummary()
	{
		return reviewSummary;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public boolean getStatus()
	{
		return status;
	}

	@Override
	public DMContributor getUser()
	{
		return user;
	}

	@Override
	public Date getTimestamp()
	{
		return timestamp;
	}
}
