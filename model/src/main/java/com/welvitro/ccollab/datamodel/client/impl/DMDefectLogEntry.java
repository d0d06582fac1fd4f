/*
 * Holds one defect log entry for the client and keeps it in step with newer copies from the
 * server. merge asks DMDefect.merge to queue the defect's updates, then queues one IUpdate each
 * for a changed file version id or locator. Each of those updates, when run, copies the newer
 * value and tells the listeners. The path and origin values are copied at once, with no event. The
 * owning summary and the listener list are transient, so a received entry has no summary until
 * setReviewSummary is called and starts with no listeners.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.IDefectLogEntryListener;

/**
 * A defect in the defect log of a review, with where it is. Its defect is merged with the newer
 * copy's defect.
 */
public class DMDefectLogEntry implements IDefectLogEntry, Serializable
{
	private static final long serialVersionUID = 1L;

	private DMDefect defect;
	private String filePath;
	private Integer fileVersionId;
	private ILocator locator;
	private ILocator origin;
	private Integer originFileVersionId;

	/**
	 * Both transient fields are null after the object is rebuilt from the wire. listeners()
	 * recreates the list on demand, but reviewSummary stays null until setReviewSummary sets it.
	 */
	private transient IReviewSummary reviewSummary;
	private transient List<IDefectLogEntryListener> listeners;

	/** For GWT-RPC. */
	protected DMDefectLogEntry()
	{
	}

	public DMDefectLogEntry(DMDefect defect, String filePath, Integer fileVersionId, ILocator locator, ILocator origin,
			Integer originFileVersionId)
	{
		this.defect = defect;
		this.filePath = filePath;
		this.fileVersionId = fileVersionId;
		this.locator = locator;
		this.origin = origin;
		this.originFileVersionId = originFileVersionId;
	}

	/** Links this object to the one that holds it. */
	public void setReviewSummary(IReviewSummary reviewSummary)
	{
		this.reviewSummary = reviewSummary;
	}

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMDefectLogEntry newer, List<IUpdate> updates)
	{
		// Runs first, so the defect's updates are queued ahead of this entry's own updates in the
		// same list.
		defect.merge(newer.defect, updates);
		if (!Updates.same(fileVersionId, newer.fileVersionId))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					// newer is read when the update runs, not when merge queued it, so the value
					// applied is whatever newer holds at run time.
					fileVersionId = newer.fileVersionId;
					for (IDefectLogEntryListener listener : listeners())
						listener.fileVersionIdChanged(DMDefectLogEntry.this, fileVersionId);
				}
			});
		if (!Updates.same(locator, newer.locator))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					locator = newer.locator;
					for (IDefectLogEntryListener listener : listeners())
						listener.locatorChanged(DMDefectLogEntry.this, locator);
				}
			});
		// These three change at once and no listener is told. They take effect as soon as merge
		// returns, before any queued update runs.
		filePath = newer.filePath;
		origin = newer.origin;
		originFileVersionId = newer.originFileVersionId;
	}

	private List<IDefectLogEntryListener> listeners()
	{
		if (listeners == null)
			listeners = new ArrayList<IDefectLogEntryListener>();
		// Returns a copy, so a listener that adds or removes listeners while being notified does
		// not disturb the loop that is iterating over them.
		return new ArrayList<IDefectLogEntryListener>(listeners);
	}

	@Override
	public void addDefectLogEntryListener(IDefectLogEntryListener listener)
	{
		// Called only to create the list when it is still null; the returned copy is dropped. A
		// listener added twice hears each event twice, and remove drops only one occurrence.
		listeners();
		listeners.add(listener);
	}

	@Override
	public void removeDefectLogEntryListener(IDefectLogEntryListener listener)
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
	public DMDefect getDefect()
	{
		return defect;
	}

	@Override
	public String getFilePath()
	{
		return filePath;
	}

	@Override
	public Integer getFileVersionId()
	{
		return fileVersionId;
	}

	@Override
	public ILocator getLocator()
	{
		return locator;
	}

	@Override
	public ILocator getOrigin()
	{
		return origin;
	}

	@Override
	public Integer getOriginFileVersionId()
	{
		return originFileVersionId;
	}
}
