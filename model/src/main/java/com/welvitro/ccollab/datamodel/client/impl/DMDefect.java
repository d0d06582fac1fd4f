/*
 * A client-side copy of a defect that can be brought up to date from a newer copy and tells
 * registered listeners what changed. merge compares the two copies at once but only queues IUpdate
 * objects. The fields change, and listeners fire, only when the caller runs those updates, each
 * reading the newer copy's value at that time. Listeners are transient, so they are never
 * serialized and are created lazily after deserialization; this is why every path to them checks
 * for null.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;

/**
 * A defect of a conversation, with the values of its custom fields by field title. Merging a newer
 * copy ({@link #merge}) tells the listeners of each change.
 */
public class DMDefect implements IDefect, Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String text;
	private DefectState state;
	private String externalName;
	private DMContributor creator;
	private Date creationDate;
	private HashMap<String, HashSet<String>> customFieldValues;
	private String whyNotAllowedToFix;
	private String whyNotAllowedToModify;
	private String whyNotAllowedToDelete;

	private transient List<IDefectListener> listeners;
	private transient Map<ICustomField, List<ICustomFieldListener>> customFieldListeners;

	/** For GWT-RPC. */
	protected DMDefect()
	{
	}

	public DMDefect(int id, String text, DefectState state, String externalName, DMContributor creator, Date creationDate,
			HashMap<String, HashSet<String>> customFieldValues, String whyNotAllowedToFix, String whyNotAllowedToModify,
			String whyNotAllowedToDelete)
	{
		this.id = id;
		this.text = text;
		this.state = state;
		this.externalName = externalName;
		this.creator = creator;
		this.creationDate = creationDate;
		this.customFieldValues = customFieldValues;
		this.whyNotAllowedToFix = whyNotAllowedToFix;
		this.whyNotAllowedToModify = whyNotAllowedToModify;
		this.whyNotAllowedToDelete = whyNotAllowedToDelete;
	}

	/** Adds the updates that turn this defect into the newer copy. */
	public void merge(final DMDefect newer, List<IUpdate> updates)
	{
		// Each field that Updates.same reports as different adds one update; fields it reports as
		// equal add none.
		if (!Updates.same(text, newer.text))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					text = newer.text;
					// listeners() hands back a copy, so a listener may add or remove listeners
					// during the callback without disturbing this loop.
					for (IDefectListener listener : listeners())
						listener.textChanged(DMDefect.this, text);
				}
			});
		if (!Updates.same(state, newer.state))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					state = newer.state;
					for (IDefectListener listener : listeners())
						listener.stateChanged(DMDefect.this, state);
				}
			});
		if (!Updates.same(externalName, newer.externalName))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					externalName = newer.externalName;
					for (IDefectListener listener : listeners())
						listener.externalNameChanged(DMDefect.this, externalName);
				}
			});
		if (!Updates.same(whyNotAllowedToFix, newer.whyNotAllowedToFix))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToFix = newer.whyNotAllowedToFix;
					for (IDefectListener listener : listeners())
						listener.whyNotAllowedToFixChanged(DMDefect.this, whyNotAllowedToFix);
				}
			});
		if (!Updates.same(whyNotAllowedToModify, newer.whyNotAllowedToModify))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToModify = newer.whyNotAllowedToModify;
					for (IDefectListener listener : listeners())
						listener.whyNotAllowedToModifyChanged(DMDefect.this, whyNotAllowedToModify);
				}
			});
		if (!Updates.same(customFieldValues, newer.customFieldValues))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					// The old map is kept so that each watched field can be compared before and
					// after. Only fields with registered listeners are looked at, and only those
					// whose value differs are notified.
					HashMap<String, HashSet<String>> old = customFieldValues;
					customFieldValues = newer.customFieldValues;
					for (Map.Entry<ICustomField, List<ICustomFieldListener>> entry : customFieldListeners().entrySet())
					{
						String title = entry.getKey().getTitle();
						// Example: old {Severity: {Major}} and new {Severity: {Minor}} call each
						// Severity listener with a copy of {Minor}. A field missing from a map is
						// compared as an empty set.
						if (!Updates.same(valueOf(old, title), valueOf(customFieldValues, title)))
							for (ICustomFieldListener listener : new ArrayList<ICustomFieldListener>(entry.getValue()))
								listener.customFieldChanged(DMDefect.this, entry.getKey(), getCustomFieldValue(entry.getKey()));
					}
				}
			});
		// Unlike the other fields, this one is overwritten at once during merge, with no update
		// queued and no listener told.
		whyNotAllowedToDelete = newer.whyNotAllowedToDelete;
	}

	private static HashSet<String> valueOf(HashMap<String, HashSet<String>> values, String title)
	{
		// Never returns null: a null map or a missing title yields a new empty set, so callers may
		// compare and copy the result without checks.
		HashSet<String> value = values == null ? null : values.get(title);
		return value == null ? new HashSet<String>() : value;
	}

	private List<IDefectListener> listeners()
	{
		if (listeners == null)
			listeners = new ArrayList<IDefectListener>();
		// The first call creates the real list; the list returned is a copy, for iteration only.
		return new ArrayList<IDefectListener>(listeners);
	}

	private Map<ICustomField, List<ICustomFieldListener>> customFieldListeners()
	{
		if (customFieldListeners == null)
			customFieldListeners = new HashMap<ICustomField, List<ICustomFieldListener>>();
		return customFieldListeners;
	}

	@Override
	public void addDefectListener(IDefectListener listener)
	{
		// Called for its side effect of creating the list. The copy it returns is ignored, since
		// anything added to that copy would be lost.
		listeners();
		listeners.add(listener);
	}

	@Override
	public void removeDefectListener(IDefectListener listener)
	{
		if (listeners != null)
			listeners.remove(listener);
	}

	@Override
	public void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener)
	{
		// The map is keyed by the field object. For DMCustomField keys, equality by id means two
		// objects with the same id share one listener list.
		List<ICustomFieldListener> fieldListeners = customFieldListeners().get(customField);
		if (fieldListeners == null)
		{
			fieldListeners = new ArrayList<ICustomFieldListener>();
			// customFieldListeners() above has already created the map, so the field is non-null
			// here.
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

	/** The defect's value of the field (empty when it has none). */
	@Override
	public HashSet<String> getCustomFieldValue(ICustomField customField)
	{
		// Returns a copy, so a caller may change the returned set without touching the defect's
		// values.
		return new HashSet<String>(valueOf(customFieldValues, customField.getTitle()));
	}

	@Override
	public HashMap<String, HashSet<String>> getCustomFieldValues()
	{
		// Returns the map itself, not a copy.
		return customFieldValues;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public String getText()
	{
		return text;
	}

	@Override
	public DefectState getState()
	{
		return state;
	}

	@Override
	public String getExternalName()
	{
		return externalName;
	}

	@Override
	public DMContributor getCreator()
	{
		return creator;
	}

	@Override
	public Date getCreationDate()
	{
		return creationDate;
	}

	@Override
	public String getWhyNotAllowedToFix()
	{
		return whyNotAllowedToFix;
	}

	@Override
	public String getWhyNotAllowedToModify()
	{
		return whyNotAllowedToModify;
	}

	@Override
	public String getWhyNotAllowedToDelete()
	{
		return whyNotAllowedToDelete;
	}
}
