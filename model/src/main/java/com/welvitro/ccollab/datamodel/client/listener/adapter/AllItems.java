/*
 * Shared machinery for keeping one listener on every item of a model's collection as that
 * collection changes. add snapshots currentItems, attaches the hook (and runs init if asked) on
 * each item, then calls watch with a Watcher that attaches to later additions and detaches removed
 * items it tracks. The hook, the tracked list and watch's stop action go into a static map under a
 * key of model, concrete helper class and listener. remove looks up that key, so any helper of the
 * same class over the same model can undo a registration; it then stops watching and detaches
 * every tracked item.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a listener on every item of a kind that a model holds: on the items it holds when the
 * listener is added, and on those it gets later, until the listener is removed. Subclasses say
 * which items the model holds and how the model tells of added and removed items.
 * <p>
 * The registrations are kept here, by model, kind and listener, so that a listener can be removed
 * through any helper object for the same model.
 *
 * @param <I> the items
 */
abstract class AllItems<I>
{
	/**
	 * One map for all models and helper classes; an entry, and through its key the model and
	 * listener, stays in it until remove is called with a matching key.
	 */
	private static final Map<Key, Registration<?>> REGISTRATIONS = new HashMap<Key, Registration<?>>();

	/** What a listener does to one item. */
	interface Hook<I>
	{
		void attach(I item);

		void detach(I item);

		/** Tells the listener of the item's current state. */
		void init(I item);
	}

	/** Told of the items that the model gets or loses. */
	interface Watcher<I>
	{
		void added(List<? extends I> items);

		void removed(List<? extends I> items);
	}

	private final Object model;

	AllItems(Object model)
	{
		this.model = model;
	}

	/** The items that the model holds now. */
	abstract List<? extends I> currentItems();

	/** Starts telling the watcher of added and removed items; the result (if any) stops it. */
	abstract Runnable watch(Watcher<I> watcher);

	/**
	 * Attaches the hook's listener to all items, now and later; with {@code init} the listener is
	 * told the state of each item as it is attached. Adding the same listener twice does nothing.
	 */
	void add(Object listener, final Hook<I> hook, final boolean init)
	{
		// getClass() is the concrete helper class, so two AllDefects from separate allDefects()
		// calls on one conversation share a key, while the anonymous class from
		// AllDefectLogEntries.defect() gets a different one.
		Key key = new Key(model, getClass(), listener);
		// An existing registration is left as it is, with no second attach and no init.
		if (REGISTRATIONS.containsKey(key))
			return;
		// Copied so the tracked list belongs to this registration alone; the watcher below adds to
		// it and removes from it.
		final List<I> items = new ArrayList<I>(currentItems());
		for (I item : items)
		{
			hook.attach(item);
			if (init)
				hook.init(item);
		}
		// Watching starts only after the existing items are attached; the returned Runnable may be
		// null.
		Runnable stop = watch(new Watcher<I>()
		{
			@Override
			public void added(List<? extends I> addedItems)
			{
				for (I item : addedItems)
				{
					// Recorded before attaching so that a later removal event or remove() call
					// detaches it.
					items.add(item);
					hook.attach(item);
					if (init)
						hook.init(item);
				}
			}

			@Override
			public void removed(List<? extends I> removedItems)
			{
				// Only items this registration tracks, matched by equals, are detached; a removal
				// for an item it never attached is ignored.
				for (I item : removedItems)
					if (items.remove(item))
						hook.detach(item);
			}
		});
		// Stored only after all attaching is done; from here on the early return above treats the
		// listener as registered.
		REGISTRATIONS.put(key, new Registration<I>(hook, items, stop));
	}

	/** Detaches the listener from all items and stops following the model for it. */
	void remove(Object listener)
	{
		// The entry is taken out first, so a second remove, or one for an unknown listener, finds
		// nothing and does nothing.
		Registration<?> registration = REGISTRATIONS.remove(new Key(model, getClass(), listener));
		if (registration != null)
			registration.end();
	}

	private static class Registration<I>
	{
		private final Hook<I> hook;
		private final List<I> items;
		private final Runnable stop;

		Registration(Hook<I> hook, List<I> items, Runnable stop)
		{
			this.hook = hook;
			this.items = items;
			this.stop = stop;
		}

		void end()
		{
			// Watching stops first, so the tracked list no longer grows while it is walked and
			// cleared.
			if (stop != null)
				stop.run();
			for (I item : items)
				hook.detach(item);
			items.clear();
		}
	}

	/** Model, kind and listener, each compared by identity. */
	private static class Key
	{
		private final Object model;
		private final Object kind;
		private final Object listener;

		Key(Object model, Object kind, Object listener)
		{
			this.model = model;
			this.kind = kind;
			this.listener = listener;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof Key))
				return false;
			Key other = (Key) obj;
			// Model and kind are compared by identity, but the listener by equals, which lets a
			// FieldListenerKey built fresh in a remove call match the one built in add.
			return model == other.model && kind == other.kind && listener.equals(other.listener);
		}

		@Override
		public int hashCode()
		{
			// Consistent with equals: identity hashes for model and kind, the listener's own
			// hashCode.
			return (System.identityHashCode(model) * 31 + System.identityHashCode(kind)) * 31 + listener.hashCode();
		}
	}

	/** A custom field listener on one field: registered under both. */
	static final class FieldListenerKey
	{
		private final Object field;
		private final Object listener;

		FieldListenerKey(Object field, Object listener)
		{
			this.field = field;
			this.listener = listener;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Both parts are compared by identity, so only the same field object and the same
			// listener object match.
			return obj instanceof FieldListenerKey && ((FieldListenerKey) obj).field == field
					&& ((FieldListenerKey) obj).listener == listener;
		}

		@Override
		public int hashCode()
		{
			return System.identityHashCode(field) * 31 + System.identityHashCode(listener);
		}
	}
}
