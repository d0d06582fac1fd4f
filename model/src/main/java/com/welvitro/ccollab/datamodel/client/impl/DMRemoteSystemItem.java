/*
 * Keeps a linked remote item in step with newer server copies. merge queues one IUpdate each for a
 * changed title or status; each update, when run, copies the newer value and notifies the
 * listeners. The id, system and url are copied at once, with no event. The owning summary and the
 * listener list are transient, so a received item needs setReviewSummary and starts with no
 * listeners.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.IRemoteSystemItemListener;

/**
 * An item in a remote system (a ticket or pull request) linked to a review.
 */
public class DMRemoteSystemItem implements IRemoteSystemItem, Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private DMRemoteSystem remoteSystem;
	private String title;
	private String url;
	private String status;

	private transient IReviewSummary reviewSummary;
	private transient List<IRemoteSystemItemListener> listeners;

	/** For GWT-RPC. */
	protected DMRemoteSystemItem()
	{
	}

	public DMRemoteSystemItem(int id, DMRemoteSystem remoteSystem, String title, String url, String status)
	{
		this.id = id;
		this.remoteSystem = remoteSystem;
		this.title = title;
		this.url = url;
		this.status = status;
	}

	/** Links this object to the one that holds it. */
	public void setReviewSummary(IReviewSummary reviewSummary)
	{
		this.reviewSummary = reviewSummary;
	}

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMRemoteSystemItem newer, List<IUpdate> updates)
	{
		if (!Updates.same(title, newer.title))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					// newer is read when the update runs, not when merge queued it.
					title = newer.title;
					for (IRemoteSystemItemListener listener : listeners())
						listener.remoteSystemItemTitleChanged(DMRemoteSystemItem.this, title);
				}
			});
		if (!Updates.same(status, newer.status))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					status = newer.status;
					for (IRemoteSystemItemListener listener : listeners())
						listener.remoteSystemItemStatusChanged(DMRemoteSystemItem.this, status);
				}
			});
		// Applied at once, before any queued update runs, and never reported to listeners.
		id = newer.id;
		remoteSystem = newer.remoteSystem;
		url = newer.url;
	}

	private List<IRemoteSystemItemListener> listeners()
	{
		if (listeners == null)
			listeners = new ArrayList<IRemoteSystemItemListener>();
		// Hands out a copy, so listeners can add or remove listeners during notification without
		// disturbing the loop.
		return new ArrayList<IRemoteSystemItemListener>(listeners);
	}

	@Override
	public void addIRemoteSystemItemListener(IRemoteSystemItemListener listener)
	{
		// Called only to create the list when it is still null; its return value is ignored. A
		// listener added twice hears each event twice, and remove drops only one occurrence.
		listeners();
		listeners.add(listener);
	}

	@Override
	public void removeIRemoteSystemItemListener(IRemoteSystemItemListener listener)
	{
		if (listeners != null)
			listeners.remove(listener);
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
	public DMRemoteSystem getRemoteSystem()
	{
		return remoteSystem;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public String getUrl()
	{
		return url;
	}

	@Override
	public String getStatus()
	{
		return status;
	}
}
