/*
 * Abstract base for keeping defect listeners and per-field custom field listeners on a changing
 * set of defects. Subclasses, such as the ones made by AllDefectLogEntries.defect() and
 * ConversationAdapter.AllHelper.allDefects(), supply currentItems and watch for their model. The
 * add and remove methods here only build hooks and keys for the AllItems registry.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.HashSet;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;

/**
 * Puts listeners on all defects of a conversation or of a review's defect log, now and later.
 */
public abstract class AllDefects extends AllItems<IDefect>
{
	/**
	 * The model is used only as part of the registration key, where it is compared by identity.
	 */
	AllDefects(Object model)
	{
		super(model);
	}

	/** With {@code init}, the listener is told each defect's state as it is attached. */
	public void addDefectListener(final IDefectListener listener, boolean init)
	{
		// Keyed by the listener alone, while custom field registrations use a FieldListenerKey, so
		// one object can be both kinds of listener without the keys clashing.
		add(listener, new Hook<IDefect>()
		{
			@Override
			public void attach(IDefect defect)
			{
				defect.addDefectListener(listener);
			}

			@Override
			public void detach(IDefect defect)
			{
				defect.removeDefectListener(listener);
			}

			@Override
			public void init(IDefect defect)
			{
				DefectAdapter.init(defect, listener);
			}
		}, init);
	}

	public void removeDefectListener(IDefectListener listener)
	{
		remove(listener);
	}

	/** With {@code init}, the listener is told each defect's value of the field as it is attached. */
	public void addCustomFieldListener(final ICustomField field, final ICustomFieldListener listener, boolean init)
	{
		add(new FieldListenerKey(field, listener), new Hook<IDefect>()
		{
			@Override
			public void attach(IDefect defect)
			{
				defect.addCustomFieldListener(field, listener);
			}

			@Override
			public void detach(IDefect defect)
			{
				defect.removeCustomFieldListener(field, listener);
			}

			@Override
			public void init(IDefect defect)
			{
				// The current set of strings is passed to the listener as a change, so it sees
				// each defect's value once when attached.
				HashSet<String> value = defect.getCustomFieldValue(field);
				listener.customFieldChanged(defect, field, value);
			}
		}, init);
	}

	public void removeCustomFieldListener(ICustomField field, ICustomFieldListener listener)
	{
		remove(new FieldListenerKey(field, listener));
	}

	/** The defects now. */
	@Override
	abstract List<? extends IDefect> currentItems();
}
