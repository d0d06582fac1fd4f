package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.DMUnversionedReviewSummaryChangelist;

/**
 * The materials of a review that come from one version control system; its changelists are merged
 * with those of the newer copy.
 */
public class DMScmMaterials implements IScmMaterials, Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String displayName;
	private String token;
	private ScmConsolidationMethod defaultConsolidationMethod;
	private ArrayList<DMUnversionedReviewSummaryChangelist> changelists;

	private transient IReviewSummary reviewSummary;
	private transient List<IScmMaterialsListener> listeners;

	/** For GWT-RPC. */
	protected DMScmMaterials()
	{
	}

	public DMScmMaterials(int id, String displayName, String token, ScmConsolidationMethod defaultConsolidationMethod,
			ArrayList<DMUnversionedReviewSummaryChangelist> changelists)
	{
		this.id = id;
		this.displayName = displayName;
		this.token = token;
		this.defaultConsolidationMethod = defaultConsolidationMethod;
		this.changelists = changelists;
	}

	/** Links this object to the one that holds it. */
	public void setReviewSummary(IReviewSummary reviewSummary)
	{
		this.reviewSummary = reviewSummary;
	}

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMScmMaterials newer, List<IUpdate> updates)
	{
		Updates.mergeList(changelists, newer.changelists, new Updates.Items<DMUnversionedReviewSummaryChangelist>()
		{
			@Override
			public Object idOf(DMUnversionedReviewSummaryChangelist changelist)
			{
				return changelist.getIds();
			}

			@Override
			public void merge(DMUnversionedReviewSummaryChangelist current, DMUnversionedReviewSummaryChangelist newerChangelist,
					List<IUpdate> changelistUpdates)
			{
				current.merge(newerChangelist, changelistUpdates);
			}
		}, updates, new Updates.ListChange<DMUnversionedReviewSummaryChangelist>()
		{
			@Override
			public void run(ArrayList<DMUnversionedReviewSummaryChangelist> added,
					ArrayList<DMUnversionedReviewSummaryChangelist> removed)
			{
				for (DMUnversionedReviewSummaryChangelist changelist : added)
					changelist.setScmMaterials(DMScmMaterials.this);
				for (IScmMaterialsListener listener : listeners())
				{
					if (!added.isEmpty())
						listener.changelistsAdded(DMScmMaterials.this, added);
					if (!removed.isEmpty())
						listener.changelistsDeleted(DMScmMaterials.this, removed);
				}
			}
		});
		id = newer.id;
		displayName = newer.displayName;
		token = newer.token;
		defaultConsolidationMethod = newer.defaultConsolidationMethod;
	}

	/** Links the changelists to these materials, after they were received. */
	public void initChangelists()
	{
		for (DMUnversionedReviewSummaryChangelist changelist : changelists)
			changelist.setScmMaterials(this);
	}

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

	@Override
	public ArrayList<DMUnversionedReviewSummaryChangelist> getChangelists()
	{
		return changelists;
	}
}
