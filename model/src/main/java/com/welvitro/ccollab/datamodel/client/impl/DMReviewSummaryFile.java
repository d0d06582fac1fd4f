/*
 * Holds one file of a changelist in a review summary and updates itself from a newer received
 * copy. merge defers only the progress change, into an IUpdate that later sets it and notifies
 * file listeners. Every other value is copied over right away, and no listener hears of those
 * changes. Listeners sit in a transient list that is created on first use.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

/**
 * A file in the materials of a review summary, with how far the current user got through it (in
 * percent).
 */
public class DMReviewSummaryFile implements IReviewSummaryFile, Serializable
{
	private static final long serialVersionUID = 1L;

	private int latestVersionId;
	private String path;
	private ChangeType changeType;
	private FileSource fileSource;
	private String annotation;
	private String statusText;
	private int linesAdded;
	private int linesModified;
	private int linesDeleted;
	private int numReworks;
	private ArrayList<DMConversationSummary> conversations;
	private DMLocalFile localFile;
	/**
	 * Boxed, so it can hold null as well as a percentage; getProgress returns it as it is, null
	 * included.
	 */
	private Integer progress;

	private transient List<IReviewSummaryFileListener> listeners;

	/** For GWT-RPC. */
	protected DMReviewSummaryFile()
	{
	}

	public DMReviewSummaryFile(int latestVersionId, String path, ChangeType changeType, FileSource fileSource, String annotation,
			String statusText, int linesAdded, int linesModified, int linesDeleted, int numReworks,
			ArrayList<DMConversationSummary> conversations, Integer progress)
	{
		// Delegates with a null local file, so a file built this way has none until a merge brings
		// one in.
		this(latestVersionId, path, changeType, fileSource, annotation, statusText, linesAdded, linesModified, linesDeleted,
				numReworks, conversations, progress, null);
	}

	/** @param localFile the file on the user's computer the latest version was uploaded from, or null */
	public DMReviewSummaryFile(int latestVersionId, String path, ChangeType changeType, FileSource fileSource, String annotation,
			String statusText, int linesAdded, int linesModified, int linesDeleted, int numReworks,
			ArrayList<DMConversationSummary> conversations, Integer progress, DMLocalFile localFile)
	{
		this.localFile = localFile;
		this.latestVersionId = latestVersionId;
		this.path = path;
		this.changeType = changeType;
		this.fileSource = fileSource;
		this.annotation = annotation;
		this.statusText = statusText;
		this.linesAdded = linesAdded;
		this.linesModified = linesModified;
		this.linesDeleted = linesDeleted;
		this.numReworks = numReworks;
		this.conversations = conversations;
		this.progress = progress;
	}

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMReviewSummaryFile newer, List<IUpdate> updates)
	{
		// Progress is the only value with listeners here. When it differs, the update sets it from
		// the newer copy and tells each listener the new value.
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
		// These are overwritten immediately, before any update runs, so a progress listener called
		// later already sees the newer path, counts and conversations. The conversation list and
		// local file are then shared with the newer copy.
		latestVersionId = newer.latestVersionId;
		path = newer.path;
		changeType = newer.changeType;
		fileSource = newer.fileSource;
		annotation = newer.annotation;
		statusText = newer.statusText;
		linesAdded = newer.linesAdded;
		linesModified = newer.linesModified;
		linesDeleted = newer.linesDeleted;
		numReworks = newer.numReworks;
		conversations = newer.conversations;
		localFile = newer.localFile;
	}

	/**
	 * Created lazily because the field is transient. A copy is returned so that listeners may add
	 * or remove listeners while being notified.
	 */
	private List<IReviewSummaryFileListener> listeners()
	{
		if (listeners == null)
			listeners = new ArrayList<IReviewSummaryFileListener>();
		return new ArrayList<IReviewSummaryFileListener>(listeners);
	}

	@Override
	public void addFileListener(IReviewSummaryFileListener listener)
	{
		// Only creates the list; the listener goes into the field with no duplicate check.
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

	public ChangeType getChangeType()
	{
		return changeType;
	}

	public FileSource getFileSource()
	{
		return fileSource;
	}

	public String getAnnotation()
	{
		return annotation;
	}

	public String getStatusText()
	{
		return statusText;
	}

	public int getLinesAdded()
	{
		return linesAdded;
	}

	public int getLinesModified()
	{
		return linesModified;
	}

	public int getLinesDeleted()
	{
		return linesDeleted;
	}

	public int getNumReworks()
	{
		return numReworks;
	}

	public ArrayList<DMConversationSummary> getConversations()
	{
		return conversations;
	}

	public Integer getProgress()
	{
		return progress;
	}

	/** The file on the user's computer that the latest version was uploaded from, or null. */
	public DMLocalFile getLocalFile()
	{
		return localFile;
	}
}
