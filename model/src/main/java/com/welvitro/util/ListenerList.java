/*
 * One ArrayList backs adding, removing and the copied reads; add first scans it for an equal
 * listener, so adding takes time linear in the number held.
 */
package com.welvitro.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The listeners of an object, in the order they were added. A listener is held once however often
 * it is added. {@link #getListeners()} returns a copy, so a listener may remove itself (or add
 * another) while the listeners are being told of an event.
 *
 * @param <L> the listener type
 */
public class ListenerList<L>
{
	private final List<L> listeners = new ArrayList<L>();

	public void add(L listener)
	{
		// contains uses equals, so two distinct listeners that are equal count as one.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void remove(L listener)
	{
		listeners.remove(listener);
	}

	public List<L> getListeners()
	{
		return new ArrayList<L>(listeners);
	}
}
