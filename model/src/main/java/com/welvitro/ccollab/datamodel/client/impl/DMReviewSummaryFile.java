package com.welvitro.ccollab.datamodel.client.impl;

import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

/**
 * A file in the materials of a review summary, with how far the current user got through it (in
 * percent).
 */
public class DMReviewSummaryFile implements IReviewSummaryFile
{
	private static final long serialVersionUID = 1L;

	private int latestVersionId;
	private String path;
	private Integer progress;

	private transient List<IReviewSummaryFileListener> listeners;

	/** For GWT-RPC. */
	protected DMReviewSummaryFile()
	{
	}

	public DMReviewSummaryFile(int latestVersionId, String path, Integer progress)
	{
		this.latestVersionId = latestVersionId;
		this.path = path;
		this.progress = progress;
	}

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMReviewSummaryFile newer, List<IUpdate> updates)
	{
		if (!Updates.same(progress, newer.progress))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					progress = newer.progress;
					for (IReviewSummaryFileListener listener : listeners())
						listener.progressChanged(DMReviewSummaryFile.this, progress);
				}
			});
		latestVersionId = newer.latestVersionId;
		path = newer.path;
	}

	private List<IReviewSummaryFileListener> listeners()
	{
		if (listeners == null)
			listeners = new ArrayList<IReviewSummaryFileListener>();
		return new ArrayList<IReviewSummaryFileListener>(listeners);
	}

	@Override
	public void addFileListener(IReviewSummaryFileListener listener)
	{
		listeners();
		listeners.add(listener);
	}

	@Override
	public void removeFileListener(IReviewSummaryFileListener listener)
	{
		if (listeners != null)
			listeners.remove(listener);
	}

	@Override
	public int getLatestVersionId()
	{
		return latestVersionId;
	}

	public String getPath()
	{
		return path;
	}

	public Integer getProgress()
	{
		return progress;
	}
}
