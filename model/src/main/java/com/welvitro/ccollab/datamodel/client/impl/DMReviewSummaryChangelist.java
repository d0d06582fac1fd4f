/*
 * Holds one changelist, or a consolidation of several, from a review's materials, and brings it up
 * to date from a newer received copy. merge compares this object with the newer copy. For each
 * watched value that differs, it appends an IUpdate that later copies the value over and then
 * notifies listeners. Files are merged one by one, matched by path. scmId is overwritten at once,
 * with no update.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;

/**
 * A changelist (or several consolidated ones) in the materials of a review. Changelists are told
 * apart by their ids.
 */
public class DMReviewSummaryChangelist implements IReviewSummaryChangelist, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The changelist's identity: DMScmMaterials pairs changelists by this set.
	 */
	private HashSet<Integer> ids;
	private String scmId;
	private String name;
	private String description;
	private Date date;
	private ArrayList<String> authors;
	private ArrayList<DMReviewSummaryFile> files;
	private ArrayList<IReviewSummaryChange> changes;

	private transient IScmMaterials scmMaterials;
	private transient List<IReviewSummaryChangelistListener> listeners;

	/** For GWT-RPC. */
	protected DMReviewSummaryChangelist()
	{
	}

	public DMReviewSummaryChangelist(HashSet<Integer> ids, String scmId, String name, String description, Date date,
			ArrayList<String> authors, ArrayList<DMReviewSummaryFile> files, ArrayList<IReviewSummaryChange> changes)
	{
		this.ids = ids;
		this.scmId = scmId;
		this.name = name;
		this.description = description;
		this.date = date;
		this.authors = authors;
		this.files = files;
		this.changes = changes;
	}

	/** Links this object to the one that holds it. */
	public void setScmMaterials(IScmMaterials scmMaterials)
	{
		this.scmMaterials = scmMaterials;
	}

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMReviewSummaryChangelist newer, List<IUpdate> updates)
	{
		// Differences are found with removeAll on copies. Current [a, b] and newer [b, c] give
		// added [c] and deleted [a]. removeAll drops every equal entry, so a pure reordering such
		// as [a, b] to [b, a] adds no update and the old order stays.
		final ArrayList<String> addedAuthors = new ArrayList<String>(newer.authors);
		addedAuthors.removeAll(authors);
		final ArrayList<String> deletedAuthors = new ArrayList<String>(authors);
		deletedAuthors.removeAll(newer.authors);
		if (!addedAuthors.isEmpty() || !deletedAuthors.isEmpty())
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					// From here on, this object and the newer copy share the same author list.
					authors = newer.authors;
					for (IReviewSummaryChangelistListener listener : listeners())
					{
						// Each listener hears of added authors before deleted ones, and only for a
						// side that is non-empty.
						if (!addedAuthors.isEmpty())
							listener.authorsAdded(DMReviewSummaryChangelist.this, addedAuthors);
						if (!deletedAuthors.isEmpty())
							listener.authorsDeleted(DMReviewSummaryChangelist.this, deletedAuthors);
					}
				}
			});
		// Matched files merge their own changes into the same update list. Only added files are
		// announced; the removed list is passed in but not reported.
		Updates.mergeList(files, newer.files, new Updates.Items<DMReviewSummaryFile>()
		{
			@Override
			public Object idOf(DMReviewSummaryFile file)
			{
				return file.getPath();
			}

			@Override
			public void merge(DMReviewSummaryFile current, DMReviewSummaryFile newerFile, List<IUpdate> fileUpdates)
			{
				current.merge(newerFile, fileUpdates);
			}
		}, updates, new Updates.ListChange<DMReviewSummaryFile>()
		{
			@Override
			public void run(ArrayList<DMReviewSummaryFile> added, ArrayList<DMReviewSummaryFile> removed)
			{
				if (!added.isEmpty())
					for (IReviewSummaryChangelistListener listener : listeners())
						listener.filesAdded(DMReviewSummaryChangelist.this, added);
			}
		});
		// The ids, name, description, date and changes each get their own update. When
		// Updates.same reports a difference, that update replaces the field and then hands the new
		// value to every listener.
		if (!Updates.same(ids, newer.ids))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					ids = newer.ids;
					for (IReviewSummaryChangelistListener listener : listeners())
						listener.idsChanged(DMReviewSummaryChangelist.this, ids);
				}
			});
		if (!Updates.same(name, newer.name))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					name = newer.name;
					for (IReviewSummaryChangelistListener listener : listeners())
						listener.nameChanged(DMReviewSummaryChangelist.this, name);
				}
			});
		if (!Updates.same(description, newer.description))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					description = newer.description;
					for (IReviewSummaryChangelistListener listener : listeners())
						listener.descriptionChanged(DMReviewSummaryChangelist.this, description);
				}
			});
		if (!Updates.same(date, newer.date))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					date = newer.date;
					for (IReviewSummaryChangelistListener listener : listeners())
						listener.dateChanged(DMReviewSummaryChangelist.this, date);
				}
			});
		if (!Updates.same(changes, newer.changes))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					changes = newer.changes;
					for (IReviewSummaryChangelistListener listener : listeners())
						listener.changelistChanged(DMReviewSummaryChangelist.this, changes);
				}
			});
		// Assigned at once rather than in an update, so it changes even if the updates never run,
		// and no listener hears of it.
		scmId = newer.scmId;
	}

	/**
	 * Created lazily because the field is transient. A copy is returned so that listeners may add
	 * or remove listeners during notification.
	 */
	private List<IReviewSummaryChangelistListener> listeners()
	{
		if (listeners == null)
			listeners = new ArrayList<IReviewSummaryChangelistListener>();
		return new ArrayList<IReviewSummaryChangelistListener>(listeners);
	}

	@Override
	public void addChangelistListener(IReviewSummaryChangelistListener listener)
	{
		// Called only to create the list; the listener goes into the field, and adding it twice
		// keeps both entries.
		listeners();
		listeners.add(listener);
	}

	@Override
	public void removeChangelistListener(IReviewSummaryChangelistListener listener)
	{
		if (listeners != null)
			listeners.remove(listener);
	}

	@Override
	public IScmMaterials getScmMaterials()
	{
		return scmMaterials;
	}

	@Override
	public HashSet<Integer> getIds()
	{
		return ids;
	}

	public String getScmId()
	{
		return scmId;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public Date getDate()
	{
		return date;
	}

	@Override
	public ArrayList<String> getAuthors()
	{
		return authors;
	}

	@Override
	public ArrayList<DMReviewSummaryFile> getFiles()
	{
		return files;
	}

	@Override
	public ArrayList<IReviewSummaryChange> getChanges()
	{
		return changes;
	}
}
