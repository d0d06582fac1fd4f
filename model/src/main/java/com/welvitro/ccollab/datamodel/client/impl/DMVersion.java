/*
 * Holds the details of one file version in a review and keeps them current from newer copies sent
 * by the server. merge copies every field from the newer copy at once, but holds back a change of
 * version type as an IUpdate that, when run, sets the type and tells the registered
 * IVersionListeners. The link to the holding review file and the listener list are transient, so
 * serialization does not carry them, and on a received copy they must be set again with
 * setReviewFile and addVersionListener.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.FileType;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.VersionType;
import com.welvitro.ccollab.datamodel.client.listener.IVersionListener;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewFile;

/**
 * A version of a file in a review.
 */
public class DMVersion implements IVersion, Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private String name;
	private String path;
	private FileType fileType;
	private ChangeType changeType;
	private FileSource fileSource;
	private VersionType versionType;
	private Integer numPages;
	private String author;
	private Date date;
	private String comment;
	private String scmVersion;
	private String contentMd5;
	private String localFilePath;

	/**
	 * Set by setReviewFile after construction; null until then.
	 */
	private transient IUnversionedReviewFile reviewFile;
	/**
	 * Created lazily by listeners(), so it is null both before the first listener is added and
	 * after deserialization.
	 */
	private transient List<IVersionListener> listeners;

	/** For GWT-RPC. */
	protected DMVersion()
	{
	}

	public DMVersion(int id, String title, String name, String path, FileType fileType, ChangeType changeType,
			FileSource fileSource, VersionType versionType, Integer numPages, String author, Date date,
			String comment, String scmVersion, String contentMd5, String localFilePath)
	{
		this.id = id;
		this.title = title;
		this.name = name;
		this.path = path;
		this.fileType = fileType;
		this.changeType = changeType;
		this.fileSource = fileSource;
		this.versionType = versionType;
		this.numPages = numPages;
		this.author = author;
		this.date = date;
		this.comment = comment;
		this.scmVersion = scmVersion;
		this.contentMd5 = contentMd5;
		this.localFilePath = localFilePath;
	}

	/** Links this object to the one that holds it. */
	public void setReviewFile(IUnversionedReviewFile reviewFile)
	{
		this.reviewFile = reviewFile;
	}

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMVersion newer, List<IUpdate> updates)
	{
		// Only the version type is compared; when it differs, the new value is kept in the update
		// rather than stored here, so getVersionType returns the old value until the update runs.
		if (!Updates.same(versionType, newer.versionType))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					versionType = newer.versionType;
					for (IVersionListener listener : listeners())
						listener.versionTypeChanged(DMVersion.this, versionType);
				}
			});
		// These fields change at once and without telling listeners, before any queued update
		// runs; the id is overwritten too.
		id = newer.id;
		title = newer.title;
		name = newer.name;
		path = newer.path;
		fileType = newer.fileType;
		changeType = newer.changeType;
		fileSource = newer.fileSource;
		numPages = newer.numPages;
		author = newer.author;
		date = newer.date;
		comment = newer.comment;
		scmVersion = newer.scmVersion;
		contentMd5 = newer.contentMd5;
		localFilePath = newer.localFilePath;
	}

	/**
	 * Creates the list on first use and returns a snapshot copy, so a listener that adds or
	 * removes listeners while being notified does not disturb the loop in merge's update.
	 */
	private List<IVersionListener> listeners()
	{
		if (listeners == null)
			listeners = new ArrayList<IVersionListener>();
		return new ArrayList<IVersionListener>(listeners);
	}

	@Override
	public void addVersionListener(IVersionListener listener)
	{
		// Called only to create the list if needed; the returned copy is discarded.
		listeners();
		listeners.add(listener);
	}

	@Override
	public void removeVersionListener(IVersionListener listener)
	{
		if (listeners != null)
			listeners.remove(listener);
	}

	@Override
	public IUnversionedReviewFile getReviewFile()
	{
		return reviewFile;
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

	public String getName()
	{
		return name;
	}

	@Override
	public String getPath()
	{
		return path;
	}

	@Override
	public FileType getFileType()
	{
		return fileType;
	}

	@Override
	public ChangeType getChangeType()
	{
		return changeType;
	}

	@Override
	public FileSource getFileSource()
	{
		return fileSource;
	}

	@Override
	public VersionType getVersionType()
	{
		return versionType;
	}

	@Override
	public Integer getNumPages()
	{
		return numPages;
	}

	public String getAuthor()
	{
		return author;
	}

	public Date getDate()
	{
		return date;
	}

	public String getComment()
	{
		return comment;
	}

	public String getScmVersion()
	{
		return scmVersion;
	}

	public String getContentMd5()
	{
		return contentMd5;
	}

	public String getLocalFilePath()
	{
		return localFilePath;
	}
}
