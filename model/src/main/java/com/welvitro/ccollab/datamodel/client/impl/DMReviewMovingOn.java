/*
 * Holds a review's phase, signing state and the reasons the current user may not annotate, finish
 * or wait, the last two per ActivityType. merge compares a newer copy and queues one IUpdate per
 * changed value, including one per activity whose finish or wait reason differs. Running an update
 * writes the new value and tells the moving-on listeners with the new value. The author role
 * fields and the approve text are copied at once without notice. Listeners and the review summary
 * link are transient and must be restored after deserialization.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.IReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.listener.IReviewMovingOnListener;

/**
 * The phase of a review and what the current user can do to move it on.
 */
public class DMReviewMovingOn implements IReviewMovingOn, Serializable
{
	private static final long serialVersionUID = 1L;

	private Phase phase;
	private String authorRoleName;
	private boolean authorRole;
	private boolean needsSignatures;
	private String approveText;
	private String explanation;
	private SignatureStatus signatureStatus;
	private String whyNotAllowedToAnnotate;
	/**
	 * Both maps are updated entry by entry in merge, never replaced, so a reference taken from a
	 * getter sees later changes.
	 */
	private HashMap<ActivityType, String> whyNotAllowedToFinish;
	private HashMap<ActivityType, String> whyNotAllowedToWait;

	private transient IReviewSummary reviewSummary;
	private transient List<IReviewMovingOnListener> listeners;

	/** For GWT-RPC. */
	protected DMReviewMovingOn()
	{
	}

	/**
	 * Both maps are stored as given and must be non-null, since merge and the per-activity getters
	 * call get on them without a check.
	 */
	public DMReviewMovingOn(Phase phase, String authorRoleName, boolean authorRole, boolean needsSignatures, String approveText,
			String explanation, SignatureStatus signatureStatus, String whyNotAllowedToAnnotate,
			HashMap<ActivityType, String> whyNotAllowedToFinish, HashMap<ActivityType, String> whyNotAllowedToWait)
	{
		this.phase = phase;
		this.authorRoleName = authorRoleName;
		this.authorRole = authorRole;
		this.needsSignatures = needsSignatures;
		this.approveText = approveText;
		this.explanation = explanation;
		this.signatureStatus = signatureStatus;
		this.whyNotAllowedToAnnotate = whyNotAllowedToAnnotate;
		this.whyNotAllowedToFinish = whyNotAllowedToFinish;
		this.whyNotAllowedToWait = whyNotAllowedToWait;
	}

	/** Links this object to the one that holds it. */
	public void setReviewSummary(IReviewSummary reviewSummary)
	{
		this.reviewSummary = reviewSummary;
	}

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMReviewMovingOn newer, List<IUpdate> updates)
	{
		// Every ActivityType is visited, so an activity missing from both maps compares null with
		// null. The loop variable is final so each closure keeps its own activity.
		for (final ActivityType activityType : ActivityType.values())
		{
			if (!Updates.same(whyNotAllowedToFinish.get(activityType), newer.whyNotAllowedToFinish.get(activityType)))
				updates.add(new IUpdate()
				{
					@Override
					public void run()
					{
						// Writes into this object's map in place. When newer has no entry, a null
						// value is stored, which get reads the same as an absent key.
						whyNotAllowedToFinish.put(activityType, newer.whyNotAllowedToFinish.get(activityType));
						for (IReviewMovingOnListener listener : listeners())
							listener.whyNotAllowedToFinishChanged(DMReviewMovingOn.this, activityType, whyNotAllowedToFinish.get(activityType));
					}
				});
			if (!Updates.same(whyNotAllowedToWait.get(activityType), newer.whyNotAllowedToWait.get(activityType)))
				updates.add(new IUpdate()
				{
					@Override
					public void run()
					{
						whyNotAllowedToWait.put(activityType, newer.whyNotAllowedToWait.get(activityType));
						for (IReviewMovingOnListener listener : listeners())
							listener.whyNotAllowedToWaitChanged(DMReviewMovingOn.this, activityType, whyNotAllowedToWait.get(activityType));
					}
				});
		}
		if (!Updates.same(phase, newer.phase))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					phase = newer.phase;
					for (IReviewMovingOnListener listener : listeners())
						listener.phaseChanged(DMReviewMovingOn.this, phase);
				}
			});
		// Primitive flag, compared with != instead of Updates.same.
		if (needsSignatures != newer.needsSignatures)
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					needsSignatures = newer.needsSignatures;
					for (IReviewMovingOnListener listener : listeners())
						listener.needSignaturesChanged(DMReviewMovingOn.this, needsSignatures);
				}
			});
		if (!Updates.same(explanation, newer.explanation))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					explanation = newer.explanation;
					for (IReviewMovingOnListener listener : listeners())
						listener.explanationChanged(DMReviewMovingOn.this, explanation);
				}
			});
		if (!Updates.same(signatureStatus, newer.signatureStatus))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					signatureStatus = newer.signatureStatus;
					for (IReviewMovingOnListener listener : listeners())
						listener.signatureStatusChanged(DMReviewMovingOn.this, signatureStatus);
				}
			});
		if (!Updates.same(whyNotAllowedToAnnotate, newer.whyNotAllowedToAnnotate))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToAnnotate = newer.whyNotAllowedToAnnotate;
					for (IReviewMovingOnListener listener : listeners())
						listener.whyNotAllowedToAnnotateChanged(DMReviewMovingOn.this, whyNotAllowedToAnnotate);
				}
			});
		// Copied at once, with no update and no notification, so these hold the newer values even
		// if the queued updates never run.
		authorRoleName = newer.authorRoleName;
		authorRole = newer.authorRole;
		approveText = newer.approveText;
	}

	@Override
	public String getWhyNotAllowedToFinish(ActivityType activityType)
	{
		// Null when the map has no entry, or a null entry, for this activity.
		return whyNotAllowedToFinish.get(activityType);
	}

	/** Why the user may not finish each kind of activity, by activity; absent means allowed. */
	public HashMap<ActivityType, String> getWhyNotAllowedToFinish()
	{
		// Returns the live map, which merge updates in place.
		return whyNotAllowedToFinish;
	}

	/** Why the user may not wait in each kind of activity, by activity; absent means allowed. */
	public HashMap<ActivityType, String> getWhyNotAllowedToWait()
	{
		return whyNotAllowedToWait;
	}

	@Override
	public String getWhyNotAllowedToWait(ActivityType activityType)
	{
		return whyNotAllowedToWait.get(activityType);
	}

	private List<IReviewMovingOnListener> listeners()
	{
		if (listeners == null)
			listeners = new ArrayList<IReviewMovingOnListener>();
		// The list is created on first use because the transient field starts out null, and a copy
		// is returned so a listener may unregister during a notification loop.
		return new ArrayList<IReviewMovingOnListener>(listeners);
	}

	@Override
	public void addMovingOnListener(IReviewMovingOnListener listener)
	{
		// Called only to create the list; the add must go to the field, not to the discarded copy.
		listeners();
		listeners.add(listener);
	}

	@Override
	public void removeMovingOnListener(IReviewMovingOnListener listener)
	{
		// Removing before any add finds a null list and does nothing; one remove drops only the
		// first occurrence of a listener added twice.
		if (listeners != null)
			listeners.remove(listener);
	}

	@Override
	public IReviewSummary getReviewSummary()
	{
		return reviewSummary;
	}

	@Override
	public Phase getPhase()
	{
		return phase;
	}

	@Override
	public String getAuthorRoleName()
	{
		return authorRoleName;
	}

	@Override
	public boolean isAuthorRole()
	{
		return authorRole;
	}

	@Override
	public boolean isNeedsSignatures()
	{
		return needsSignatures;
	}

	@Override
	public String getApproveText()
	{
		return approveText;
	}

	@Override
	public String getExplanation()
	{
		return explanation;
	}

	@Override
	public SignatureStatus getSignatureStatus()
	{
		return signatureStatus;
	}

	@Override
	public String getWhyNotAllowedToAnnotate()
	{
		return whyNotAllowedToAnnotate;
	}
}
