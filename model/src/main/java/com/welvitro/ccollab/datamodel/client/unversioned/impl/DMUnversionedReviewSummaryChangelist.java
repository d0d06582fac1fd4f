/*
 * Holds a review summary changelist together with the server-rendered HTML of its file table,
 * conversation rows, overall conversation rows and annotations, plus a conversation count and file
 * flags. merge compares this copy with a newer one and queues IUpdate objects rather than changing
 * state at once. When run, each update copies the newer values in and notifies the listeners
 * registered through addUnversionedChangelistListener. The listener list is transient and built on
 * first use, and notifications always go to a snapshot of it.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.impl.IUpdate;
import com.welvitro.ccollab.datamodel.client.impl.Updates;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryChangelistListener;

/**
 * A changelist of the web client's review summary, with the rows of its file table as the server
 * renders them. Merging a newer copy ({@link #merge}) tells the changelist's listeners first, then
 * the listeners to its rendered rows.
 */
public class DMUnversionedReviewSummaryChangelist extends DMReviewSummaryChangelist
		implements IUnversionedReviewSummaryChangelist
{
	private static final long serialVersionUID = 1L;

	private int numConvos;
	/**
	 * Compared and replaced as a whole by merge; listeners hear of it through versionsChanged.
	 */
	private HashMap<String, FileModifications> pathToFileModifications;
	/**
	 * The only field merge sets at once, without queuing an update or telling listeners.
	 */
	private HashSet<String> hiddenPathVersions;
	private SafeHtml table;
	/**
	 * Kept in step with convoRowUpdates: merge walks both in insertion order and pairs the n-th
	 * entry of one with the n-th entry of the other, so both must hold the same rows in the same
	 * order.
	 */
	private LinkedHashMap<String, SafeHtml> convoRows;
	private LinkedHashMap<String, SafeHtml> convoRowUpdates;
	/**
	 * Only grows through merge: newer rows are added with putAll, and rows missing from the newer
	 * copy stay.
	 */
	private HashMap<Integer, SafeHtml> overallConvoRows;
	private HashMap<Integer, SafeHtml> annotations;
	private Boolean hiddenRevertedFiles;

	/**
	 * Transient, so it is null after deserialization and after the GWT-RPC constructor;
	 * unversionedListeners() creates it on first use.
	 */
	private transient List<IUnversionedReviewSummaryChangelistListener> unversionedListeners;

	/** For GWT-RPC. */
	protected DMUnversionedReviewSummaryChangelist()
	{
	}

	/**
	 * @param convoRows the rendered rows of the conversations, by the id of the row each follows, in table order
	 * @param convoRowUpdates the rendered cells of the same rows after their first two (a row's update replaces these), by row id, in table order
	 * @param overallConvoRows the rendered rows of the files' overall conversations, by latest file version id
	 * @param annotations the rendered annotations of the files, by latest file version id
	 */
	public DMUnversionedReviewSummaryChangelist(HashSet<Integer> ids, String scmId, String name, String description,
			Date date, ArrayList<String> authors, ArrayList<DMReviewSummaryFile> files, ArrayList<IReviewSummaryChange> changes,
			int numConvos, HashMap<String, FileModifications> pathToFileModifications, HashSet<String> hiddenPathVersions,
			SafeHtml table, LinkedHashMap<String, SafeHtml> convoRows, LinkedHashMap<String, SafeHtml> convoRowUpdates,
			HashMap<Integer, SafeHtml> overallConvoRows,
			HashMap<Integer, SafeHtml> annotations, Boolean hiddenRevertedFiles)
	{
		super(ids, scmId, name, description, date, authors, files, changes);
		this.numConvos = numConvos;
		this.pathToFileModifications = pathToFileModifications;
		this.hiddenPathVersions = hiddenPathVersions;
		this.table = table;
		this.convoRows = convoRows;
		this.convoRowUpdates = convoRowUpdates;
		this.overallConvoRows = overallConvoRows;
		this.annotations = annotations;
		this.hiddenRevertedFiles = hiddenRevertedFiles;
	}

	/** Adds the updates that turn this changelist into the newer copy. */
	public void merge(final DMUnversionedReviewSummaryChangelist newer, List<IUpdate> updates)
	{
		// The base changelist's updates go into the list ahead of the ones queued below.
		super.merge(newer, updates);
		// The updates read newer's fields only when they run, so newer must not change between
		// merge and the running of the queued updates.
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
		// Walks newer's rows and row updates together: a row whose update key this copy lacks is
		// new and is kept whole, while a known key whose cells differ is changed and only its
		// cells are kept. For example, with this copy's updates {a: x, b: y} and newer's {a: x, b:
		// z, c: w}, row a is skipped, b goes to changedConvoRows as z, and c's full row goes to
		// newConvoRows.
		final LinkedHashMap<String, SafeHtml> newConvoRows = new LinkedHashMap<String, SafeHtml>();
		final HashMap<String, SafeHtml> changedConvoRows = new HashMap<String, SafeHtml>();
		final Iterator<Map.Entry<String, SafeHtml>> rowUpdates = newer.convoRowUpdates.entrySet().iterator();
		for (Map.Entry<String, SafeHtml> row : newer.convoRows.entrySet())
		{
			// Throws NoSuchElementException if newer holds fewer row updates than rows.
			final Map.Entry<String, SafeHtml> rowUpdate = rowUpdates.next();
			if (!convoRowUpdates.containsKey(rowUpdate.getKey()))
				newConvoRows.put(row.getKey(), row.getValue());
			else if (!Updates.same(convoRowUpdates.get(rowUpdate.getKey()), rowUpdate.getValue()))
				changedConvoRows.put(rowUpdate.getKey(), rowUpdate.getValue());
		}
		// An overall row counts only when its key is new; a known key is not reported again, even
		// if its HTML differs.
		final HashMap<Integer, SafeHtml> newOverallConvoRows = new HashMap<Integer, SafeHtml>();
		for (Map.Entry<Integer, SafeHtml> row : newer.overallConvoRows.entrySet())
			if (!overallConvoRows.containsKey(row.getKey()))
				newOverallConvoRows.put(row.getKey(), row.getValue());
		// Compares against this copy's value under each key, which is null for a key this copy
		// lacks; keys found only in this copy are not reported.
		final HashMap<Integer, SafeHtml> changedAnnotations = new HashMap<Integer, SafeHtml>();
		for (Map.Entry<Integer, SafeHtml> annotation : newer.annotations.entrySet())
			if (!Updates.same(annotations.get(annotation.getKey()), annotation.getValue()))
				changedAnnotations.put(annotation.getKey(), annotation.getValue());
		// One update carries all four kinds of row change, so the stored maps are swapped once.
		// Each listener then hears every non-empty kind in a fixed order: added rows, changed
		// rows, added overall rows, changed annotations.
		if (!newConvoRows.isEmpty() || !changedConvoRows.isEmpty() || !newOverallConvoRows.isEmpty()
				|| !changedAnnotations.isEmpty())
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					// Rows and row updates are taken from newer as they stand, which drops rows
					// newer lacks. Overall rows and annotations are instead merged into the
					// existing maps and keep entries that newer lacks.
					convoRows = newer.convoRows;
					convoRowUpdates = newer.convoRowUpdates;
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
		// The count is compared by value; this update and each one after it replace one field and
		// fire their own listener method.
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
		// Because it is set here rather than in an update, it takes effect before any queued
		// update runs, and no listener is told.
		hiddenPathVersions = newer.hiddenPathVersions;
	}

	/**
	 * Returns a copy, so a listener may add or remove listeners while being notified without
	 * disturbing the loop over the list.
	 */
	private List<IUnversionedReviewSummaryChangelistListener> unversionedListeners()
	{
		if (unversionedListeners == null)
			unversionedListeners = new ArrayList<IUnversionedReviewSummaryChangelistListener>();
		return new ArrayList<IUnversionedReviewSummaryChangelistListener>(unversionedListeners);
	}

	@Override
	public void addUnversionedChangelistListener(IUnversionedReviewSummaryChangelistListener listener)
	{
		// Called only to make sure the list exists before adding to it.
		unversionedListeners();
		unversionedListeners.add(listener);
	}

	@Override
	public void removeUnversionedChangelistListener(IUnversionedReviewSummaryChangelistListener listener)
	{
		// Removing a listener before any has been added does nothing.
		if (unversionedListeners != null)
			unversionedListeners.remove(listener);
	}

	@Override
	public int getNumConvos()
	{
		return numConvos;
	}

	/**
	 * The getters return the stored objects themselves, so changes made through them alter this
	 * changelist without notifying listeners.
	 */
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
