/*
 * Holds the changelists of one version control system in a review and keeps a stable list of them
 * up to date. Received data is a map from changelist id to changelist, plus the set of ids folded
 * into one consolidated changelist. From these, getChangelists builds the shown list once. merge
 * pairs that list with the newer copy's by id sets and lets paired changelists merge themselves.
 * On additions or removals, it rebuilds the map from the newer copy while reusing the objects
 * already shown, relinks added changelists and notifies listeners.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummaryChangelist;

/**
 * The materials of a review that come from one version control system: its changelists by id, and
 * those of them that are shown consolidated as one. The changelists shown are merged with those of
 * the newer copy, told apart by their ids.
 */
public class DMScmMaterials implements IScmMaterials, Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String displayName;
	private String token;
	private ScmConsolidationMethod defaultConsolidationMethod;
	/**
	 * Keyed by changelist id. It also holds the changelists folded into the consolidated one,
	 * which the shown list leaves out.
	 */
	private HashMap<Integer, DMReviewSummaryChangelist> changelistsMap;
	private HashSet<Integer> consolidatedChangelistIds;
	private DMReviewSummaryChangelist consolidatedChangelist;

	private transient IReviewSummary reviewSummary;
	private transient List<IScmMaterialsListener> listeners;

	/** For GWT-RPC. */
	protected DMScmMaterials()
	{
	}

	public DMScmMaterials(int id, String displayName, String token, ScmConsolidationMethod defaultConsolidationMethod,
			HashMap<Integer, DMReviewSummaryChangelist> changelistsMap, HashSet<Integer> consolidatedChangelistIds,
			DMReviewSummaryChangelist consolidatedChangelist)
	{
		this.id = id;
		this.displayName = displayName;
		this.token = token;
		this.defaultConsolidationMethod = defaultConsolidationMethod;
		this.changelistsMap = changelistsMap;
		this.consolidatedChangelistIds = consolidatedChangelistIds;
		this.consolidatedChangelist = consolidatedChangelist;
	}

	/** Links this object to the one that holds it. */
	public void setReviewSummary(IReviewSummary reviewSummary)
	{
		this.reviewSummary = reviewSummary;
	}

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMScmMaterials newer, List<IUpdate> updates)
	{
		// The shown list itself goes to Updates.mergeList, and idOf makes each changelist's id set
		// its identity for the pairing.
		Updates.mergeList(getChangelists(), newer.getChangelists(), new Updates.Items<DMReviewSummaryChangelist>()
		{
			@Override
			public Object idOf(DMReviewSummaryChangelist changelist)
			{
				return changelist.getIds();
			}

			@Override
			public void merge(DMReviewSummaryChangelist current, DMReviewSummaryChangelist newerChangelist,
					List<IUpdate> changelistUpdates)
			{
				// When both sides are unversioned, the casts make Java pick the overload for that
				// type, since Java chooses overloads by static type. Otherwise the base merge
				// runs.
				if (current instanceof DMUnversionedReviewSummaryChangelist
						&& newerChangelist instanceof DMUnversionedReviewSummaryChangelist)
					((DMUnversionedReviewSummaryChangelist) current).merge(
							(DMUnversionedReviewSummaryChangelist) newerChangelist, changelistUpdates);
				else
					current.merge(newerChangelist, changelistUpdates);
			}
		}, updates, new Updates.ListChange<DMReviewSummaryChangelist>()
		{
			@Override
			public void run(ArrayList<DMReviewSummaryChangelist> added, ArrayList<DMReviewSummaryChangelist> removed)
			{
				// The newer maps, holding the changelists kept (and merged) here rather than their newer copies.
				changelistsMap = new HashMap<Integer, DMReviewSummaryChangelist>();
				for (Map.Entry<Integer, DMReviewSummaryChangelist> entry : newer.changelistsMap.entrySet())
					changelistsMap.put(entry.getKey(), shownOrNewer(entry.getValue()));
				consolidatedChangelistIds = newer.consolidatedChangelistIds;
				// The consolidated changelist is swapped the same way, and stays null when the
				// newer copy has none.
				consolidatedChangelist = newer.consolidatedChangelist == null ? null
						: shownOrNewer(newer.consolidatedChangelist);
				// Added changelists come from the newer copy, so they are relinked to this object
				// before listeners hear of them.
				for (DMReviewSummaryChangelist changelist : added)
					changelist.setScmMaterials(DMScmMaterials.this);
				for (IScmMaterialsListener listener : listeners())
				{
					// Each listener gets additions before deletions, and only for a side that is
					// non-empty.
					if (!added.isEmpty())
						listener.changelistsAdded(DMScmMaterials.this, added);
					if (!removed.isEmpty())
						listener.changelistsDeleted(DMScmMaterials.this, removed);
				}
			}
		});
		// Assigned at once, not in an update, so no listener hears of them and they change even if
		// the updates never run.
		id = newer.id;
		displayName = newer.displayName;
		token = newer.token;
		defaultConsolidationMethod = newer.defaultConsolidationMethod;
	}

	/** The changelists kept up to date by {@link #merge}, in the order shown. */
	private transient ArrayList<DMReviewSummaryChangelist> shown;

	/**
	 * The changelists as the review shows them: the consolidated one first (when there is one),
	 * then those not consolidated into it, by id.
	 */
	@Override
	public ArrayList<DMReviewSummaryChangelist> getChangelists()
	{
		// Built only on the first call. Later assignments to changelistsMap or
		// consolidatedChangelistIds do not rebuild it. For example, map keys 7, 3 and 5 with
		// consolidated ids {3, 5} give [consolidated changelist, changelist 7]. A null id set
		// leaves nothing out.
		if (shown == null)
		{
			shown = new ArrayList<DMReviewSummaryChangelist>();
			if (consolidatedChangelist != null)
				shown.add(consolidatedChangelist);
			ArrayList<Integer> ids = new ArrayList<Integer>(changelistsMap.keySet());
			Collections.sort(ids);
			for (Integer id : ids)
				if (consolidatedChangelistIds == null || !consolidatedChangelistIds.contains(id))
					shown.add(changelistsMap.get(id));
		}
		return shown;
	}

	/** The changelist shown here with the same ids as the newer one, else the newer one. */
	private DMReviewSummaryChangelist shownOrNewer(DMReviewSummaryChangelist newer)
	{
		// A linear search of the shown list comparing id sets with Updates.same; it builds the
		// shown list first if it does not exist yet.
		for (DMReviewSummaryChangelist changelist : getChangelists())
			if (Updates.same(changelist.getIds(), newer.getIds()))
				return changelist;
		return newer;
	}

	/** Links the changelists to these materials, after they were received. */
	public void initChangelists()
	{
		// Only the shown changelists get the link; those folded into the consolidated changelist
		// stay unlinked.
		for (DMReviewSummaryChangelist changelist : getChangelists())
			changelist.setScmMaterials(this);
	}

	/**
	 * Created lazily because the field is transient. A copy is returned so that listeners may add
	 * or remove listeners while being notified.
	 */
	private List<IScmMaterialsListener> listeners()
	{
		if (listeners == null)
			listeners = new ArrayList<IScmMaterialsListener>();
		return new ArrayList<IScmMaterialsListener>(listeners);
	}

	@Override
	public void addMaterialsListener(IScmMaterialsListener listener)
	{
		listeners();
		listeners.add(listener);
	}

	@Override
	public void removeMaterialsListener(IScmMaterialsListener listener)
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
	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public String getToken()
	{
		return token;
	}

	@Override
	public ScmConsolidationMethod getDefaultConsolidationMethod()
	{
		return defaultConsolidationMethod;
	}

	public HashMap<Integer, DMReviewSummaryChangelist> getChangelistsMap()
	{
		return changelistsMap;
	}

	public HashSet<Integer> getConsolidatedChangelistIds()
	{
		return consolidatedChangelistIds;
	}

	public DMReviewSummaryChangelist getconsolidatedChangelist()
	{
		return consolidatedChangelist;
	}
}
