package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.impl.IUpdate;
import com.welvitro.ccollab.datamodel.client.impl.Updates;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelistListener;

/**
 * A changelist (or several consolidated ones) in the materials of a review, with the rows of its
 * file table as the server renders them. Changelists are told apart by their ids.
 */
public class DMUnversionedReviewSummaryChangelist implements IUnversionedReviewSummaryChangelist, Serializable
{
	private static final long serialVersionUID = 1L;

	private HashSet<Integer> ids;
	private String name;
	private String description;
	private Date date;
	private ArrayList<String> authors;
	private ArrayList<DMReviewSummaryFile> files;
	private ArrayList<IReviewSummaryChange> changes;
	private int numConvos;
	private HashMap<String, FileModifications> pathToFileModifications;
	private HashSet<String> hiddenPathVersions;
	private SafeHtml table;
	private LinkedHashMap<String, SafeHtml> convoRows;
	private HashMap<Integer, SafeHtml> overallConvoRows;
	private HashMap<Integer, SafeHtml> annotations;
	private Boolean hiddenRevertedFiles;

	private transient IScmMaterials scmMaterials;
	private transient List<IReviewSummaryChangelistListener> listeners;
	private transient List<IUnversionedReviewSummaryChangelistListener> unversionedListeners;

	/** For GWT-RPC. */
	protected DMUnversionedReviewSummaryChangelist()
	{
	}

	public DMUnversionedReviewSummaryChangelist(HashSet<Integer> ids, String name, String description, Date date, ArrayList<String> authors,
			ArrayList<DMReviewSummaryFile> files, ArrayList<IReviewSummaryChange> changes, int numConvos,
			HashMap<String, FileModifications> pathToFileModifications, HashSet<String> hiddenPathVersions,
			SafeHtml table, LinkedHashMap<String, SafeHtml> convoRows, HashMap<Integer, SafeHtml> overallConvoRows,
			HashMap<Integer, SafeHtml> annotations, Boolean hiddenRevertedFiles)
	{
		this.ids = ids;
		this.name = name;
		this.description = description;
		this.date = date;
		this.authors = authors;
		this.files = files;
		this.changes = changes;
		this.numConvos = numConvos;
		this.pathToFileModifications = pathToFileModifications;
		this.hiddenPathVersions = hiddenPathVersions;
		this.table = table;
		this.convoRows = convoRows;
		this.overallConvoRows = overallConvoRows;
		this.annotations = annotations;
		this.hiddenRevertedFiles = hiddenRevertedFiles;
	}

	/** Links this object to the one that holds it. */
	public void setScmMaterials(IScmMaterials scmMaterials)
	{
		this.scmMaterials = scmMaterials;
	}

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMUnversionedReviewSummaryChangelist newer, List<IUpdate> updates)
	{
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
					authors = newer.authors;
					for (IReviewSummaryChangelistListener listener : listeners())
					{
						if (!addedAuthors.isEmpty())
							listener.authorsAdded(DMUnversionedReviewSummaryChangelist.this, addedAuthors);
						if (!deletedAuthors.isEmpty())
							listener.authorsDeleted(DMUnversionedReviewSummaryChangelist.this, deletedAuthors);
					}
				}
			});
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
						listener.filesAdded(DMUnversionedReviewSummaryChangelist.this, added);
			}
		});
		final LinkedHashMap<String, SafeHtml> newConvoRows = new LinkedHashMap<String, SafeHtml>();
		final HashMap<String, SafeHtml> changedConvoRows = new HashMap<String, SafeHtml>();
		for (Map.Entry<String, SafeHtml> row : newer.convoRows.entrySet())
		{
			if (!convoRows.containsKey(row.getKey()))
				newConvoRows.put(row.getKey(), row.getValue());
			else if (!Updates.same(convoRows.get(row.getKey()), row.getValue()))
				changedConvoRows.put(row.getKey(), row.getValue());
		}
		final HashMap<Integer, SafeHtml> newOverallConvoRows = new HashMap<Integer, SafeHtml>();
		for (Map.Entry<Integer, SafeHtml> row : newer.overallConvoRows.entrySet())
			if (!overallConvoRows.containsKey(row.getKey()))
				newOverallConvoRows.put(row.getKey(), row.getValue());
		final HashMap<Integer, SafeHtml> changedAnnotations = new HashMap<Integer, SafeHtml>();
		for (Map.Entry<Integer, SafeHtml> annotation : newer.annotations.entrySet())
			if (!Updates.same(annotations.get(annotation.getKey()), annotation.getValue()))
				changedAnnotations.put(annotation.getKey(), annotation.getValue());
		if (!newConvoRows.isEmpty() || !changedConvoRows.isEmpty() || !newOverallConvoRows.isEmpty()
				|| !changedAnnotations.isEmpty())
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					convoRows.putAll(newer.convoRows);
					overallConvoRows.putAll(newer.overallConvoRows);
					annotations.putAll(newer.annotations);
					for (IUnversionedReviewSummaryChangelistListener listener : unversionedListeners())
					{
						if (!newConvoRows.isEmpty())
							listener.convoRowsAdded(DMUnversionedReviewSummaryChangelist.this, newConvoRows);
						if (!changedConvoRows.isEmpty())
							listener.convoRowsChanged(DMUnversionedReviewSummaryChangelist.this, changedConvoRows);
						if (!newOverallConvoRows.isEmpty())
							listener.overallConvosAdded(DMUnversionedReviewSummaryChangelist.this, newOverallConvoRows);
						if (!changedAnnotations.isEmpty())
							listener.annotationsChanged(DMUnversionedReviewSummaryChangelist.this, changedAnnotations);
					}
				}
			});
		if (!Updates.same(ids, newer.ids))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					ids = newer.ids;
					for (IReviewSummaryChangelistListener listener : listeners())
						listener.idsChanged(DMUnversionedReviewSummaryChangelist.this, ids);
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
						listener.nameChanged(DMUnversionedReviewSummaryChangelist.this, name);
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
						listener.descriptionChanged(DMUnversionedReviewSummaryChangelist.this, description);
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
						listener.dateChanged(DMUnversionedReviewSummaryChangelist.this, date);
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
						listener.changelistChanged(DMUnversionedReviewSummaryChangelist.this, changes);
				}
			});
		if (numConvos != newer.numConvos)
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					numConvos = newer.numConvos;
					for (IUnversionedReviewSummaryChangelistListener listener : unversionedListeners())
						listener.numConvosChanged(DMUnversionedReviewSummaryChangelist.this, numConvos);
				}
			});
		if (!Updates.same(pathToFileModifications, newer.pathToFileModifications))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					pathToFileModifications = newer.pathToFileModifications;
					for (IUnversionedReviewSummaryChangelistListener listener : unversionedListeners())
						listener.versionsChanged(DMUnversionedReviewSummaryChangelist.this, pathToFileModifications);
				}
			});
		if (!Updates.same(table, newer.table))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					table = newer.table;
					for (IUnversionedReviewSummaryChangelistListener listener : unversionedListeners())
						listener.tableChanged(DMUnversionedReviewSummaryChangelist.this, table);
				}
			});
		if (!Updates.same(hiddenRevertedFiles, newer.hiddenRevertedFiles))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					hiddenRevertedFiles = newer.hiddenRevertedFiles;
					for (IUnversionedReviewSummaryChangelistListener listener : unversionedListeners())
						listener.hiddenRevertedFilesChanged(DMUnversionedReviewSummaryChangelist.this, hiddenRevertedFiles);
				}
			});
		hiddenPathVersions = newer.hiddenPathVersions;
	}

	private List<IReviewSummaryChangelistListener> listeners()
	{
		if (listeners == null)
			listeners = new ArrayList<IReviewSummaryChangelistListener>();
		return new ArrayList<IReviewSummaryChangelistListener>(listeners);
	}

	@Override
	public void addChangelistListener(IReviewSummaryChangelistListener listener)
	{
		listeners();
		listeners.add(listener);
	}

	@Override
	public void removeChangelistListener(IReviewSummaryChangelistListener listener)
	{
		if (listeners != null)
			listeners.remove(listener);
	}

	private List<IUnversionedReviewSummaryChangelistListener> unversionedListeners()
	{
		if (unversionedListeners == null)
			unversionedListeners = new ArrayList<IUnversionedReviewSummaryChangelistListener>();
		return new ArrayList<IUnversionedReviewSummaryChangelistListener>(unversionedListeners);
	}

	@Override
	public void addUnversionedChangelistListener(IUnversionedReviewSummaryChangelistListener listener)
	{
		unversionedListeners();
		unversionedListeners.add(listener);
	}

	@Override
	public void removeUnversionedChangelistListener(IUnversionedReviewSummaryChangelistListener listener)
	{
		if (unversionedListeners != null)
			unversionedListeners.remove(listener);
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

	@Override
	public int getNumConvos()
	{
		return numConvos;
	}

	@Override
	public HashMap<String, FileModifications> getPathToFileModifications()
	{
		return pathToFileModifications;
	}

	@Override
	public HashSet<String> getHiddenPathVersions()
	{
		return hiddenPathVersions;
	}

	@Override
	public SafeHtml getTable()
	{
		return table;
	}

	@Override
	public LinkedHashMap<String, SafeHtml> getConvoRows()
	{
		return convoRows;
	}

	@Override
	public HashMap<Integer, SafeHtml> getOverallConvoRows()
	{
		return overallConvoRows;
	}

	@Override
	public HashMap<Integer, SafeHtml> getAnnotations()
	{
		return annotations;
	}

	@Override
	public Boolean getHiddenRevertedFiles()
	{
		return hiddenRevertedFiles;
	}
}
