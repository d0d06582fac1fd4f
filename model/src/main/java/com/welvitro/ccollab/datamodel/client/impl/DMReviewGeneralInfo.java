/*
 * Holds a review's general settings, the current user's permissions as reason strings, and custom
 * field values keyed by field title. A newer copy of the same review is folded in by merge, which
 * queues one IUpdate per changed value. Running an update assigns the new value and then tells the
 * general-info listeners, or, for custom fields, only the listeners of fields whose value differs.
 * Listener lists and the link to the review summary are transient. After deserialization they
 * start out null, so listeners must be added again and setReviewSummary called again.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;

/**
 * The general information of a review: title, template, group, access, deadline, and what the
 * current user may change.
 */
public class DMReviewGeneralInfo implements IReviewGeneralInfo, Serializable
{
	private static final long serialVersionUID = 1L;

	private String title;
	private DMReviewTemplate template;
	private DMUser creator;
	private Date creationDate;
	private DMGroup group;
	private ReviewAccess reviewAccess;
	private boolean uploadRestricted;
	private Date deadline;
	private String deadlineText;
	private Date completionDate;
	private String rejectReason;
	private boolean allowedToAccessDetailedReportPage;
	private boolean allowedToArchiveReviewInAnyPhase;
	/**
	 * Each of these reason strings is compared, replaced and announced on its own in merge, each
	 * with its own listener method, so adding one means adding a constructor argument, a getter
	 * and a merge block.
	 */
	private String whyNotAllowedToModifyReview;
	private String whyNotAllowedToModifyGeneralInfo;
	private String whyNotAllowedToModifyParticipants;
	private String whyNotAllowedToModifyChecklist;
	private String whyNotAllowedToModifyChecklistIgnoreCompleted;
	private String whyNotAllowedToAddReviewPoolParticipant;
	private String whyNotAllowedToArchive;
	private String whyNotAllowedToCancel;
	private String whyNotAllowedToUnCancel;
	private String whyNotAllowedToReject;
	private String whyNotAllowedToReopen;
	/**
	 * Keyed by custom field title; reads go through valueOf, so a null map or a missing title
	 * reads as an empty set.
	 */
	private HashMap<String, HashSet<String>> customFieldValues;

	/**
	 * Transient fields are not serialized, which is why listeners() and customFieldListeners()
	 * create their collections on first use instead of in the constructor.
	 */
	private transient IReviewSummary reviewSummary;
	private transient List<IReviewGeneralInfoListener> listeners;
	private transient Map<ICustomField, List<ICustomFieldListener>> customFieldListeners;

	/** For GWT-RPC. */
	protected DMReviewGeneralInfo()
	{
	}

	/**
	 * Every argument is stored as given, so the customFieldValues map and its sets are shared with
	 * the caller, not copied.
	 */
	public DMReviewGeneralInfo(String title, DMReviewTemplate template, DMUser creator, Date creationDate, DMGroup group,
			ReviewAccess reviewAccess, boolean uploadRestricted, Date deadline, String deadlineText,
			Date completionDate, String rejectReason, boolean allowedToAccessDetailedReportPage,
			boolean allowedToArchiveReviewInAnyPhase, String whyNotAllowedToModifyReview,
			String whyNotAllowedToModifyGeneralInfo, String whyNotAllowedToModifyParticipants,
			String whyNotAllowedToModifyChecklist, String whyNotAllowedToModifyChecklistIgnoreCompleted,
			String whyNotAllowedToAddReviewPoolParticipant, String whyNotAllowedToArchive,
			String whyNotAllowedToCancel, String whyNotAllowedToUnCancel, String whyNotAllowedToReject,
			String whyNotAllowedToReopen, HashMap<String, HashSet<String>> customFieldValues)
	{
		this.title = title;
		this.template = template;
		this.creator = creator;
		this.creationDate = creationDate;
		this.group = group;
		this.reviewAccess = reviewAccess;
		this.uploadRestricted = uploadRestricted;
		this.deadline = deadline;
		this.deadlineText = deadlineText;
		this.completionDate = completionDate;
		this.rejectReason = rejectReason;
		this.allowedToAccessDetailedReportPage = allowedToAccessDetailedReportPage;
		this.allowedToArchiveReviewInAnyPhase = allowedToArchiveReviewInAnyPhase;
		this.whyNotAllowedToModifyReview = whyNotAllowedToModifyReview;
		this.whyNotAllowedToModifyGeneralInfo = whyNotAllowedToModifyGeneralInfo;
		this.whyNotAllowedToModifyParticipants = whyNotAllowedToModifyParticipants;
		this.whyNotAllowedToModifyChecklist = whyNotAllowedToModifyChecklist;
		this.whyNotAllowedToModifyChecklistIgnoreCompleted = whyNotAllowedToModifyChecklistIgnoreCompleted;
		this.whyNotAllowedToAddReviewPoolParticipant = whyNotAllowedToAddReviewPoolParticipant;
		this.whyNotAllowedToArchive = whyNotAllowedToArchive;
		this.whyNotAllowedToCancel = whyNotAllowedToCancel;
		this.whyNotAllowedToUnCancel = whyNotAllowedToUnCancel;
		this.whyNotAllowedToReject = whyNotAllowedToReject;
		this.whyNotAllowedToReopen = whyNotAllowedToReopen;
		this.customFieldValues = customFieldValues;
	}

	/** Links this object to the one that holds it. */
	public void setReviewSummary(IReviewSummary reviewSummary)
	{
		// merge never assigns this link, so it survives any number of merges.
		this.reviewSummary = reviewSummary;
	}

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMReviewGeneralInfo newer, List<IUpdate> updates)
	{
		// While the list is built, only the four fields at the end change. Each differing value
		// becomes an IUpdate whose run() assigns it, so the caller must run the queued updates to
		// finish the merge. The closures read newer's fields when they run, not now, so newer must
		// stay unchanged until then.
		if (!Updates.same(title, newer.title))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					// The field is set before listeners are called, so a listener reading
					// getTitle() already sees the new value; the same order holds in every update
					// below.
					title = newer.title;
					// listeners() returns a copy, so a listener may remove itself or add others
					// during this loop without disturbing it.
					for (IReviewGeneralInfoListener listener : listeners())
						listener.titleChanged(DMReviewGeneralInfo.this, title);
				}
			});
		if (!Updates.same(reviewAccess, newer.reviewAccess))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					reviewAccess = newer.reviewAccess;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.reviewAccessChanged(DMReviewGeneralInfo.this, reviewAccess);
				}
			});
		// Primitive flags are compared with != instead of Updates.same.
		if (uploadRestricted != newer.uploadRestricted)
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					uploadRestricted = newer.uploadRestricted;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.restrictUploadChanged(DMReviewGeneralInfo.this, uploadRestricted);
				}
			});
		if (!Updates.same(deadline, newer.deadline))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					deadline = newer.deadline;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.deadlineChanged(DMReviewGeneralInfo.this, deadline);
				}
			});
		if (!Updates.same(deadlineText, newer.deadlineText))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					deadlineText = newer.deadlineText;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.deadlineTextChanged(DMReviewGeneralInfo.this, deadlineText);
				}
			});
		if (!Updates.same(completionDate, newer.completionDate))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					completionDate = newer.completionDate;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.completionDateChanged(DMReviewGeneralInfo.this, completionDate);
				}
			});
		if (!Updates.same(rejectReason, newer.rejectReason))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					rejectReason = newer.rejectReason;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.rejectReasonTextChanged(DMReviewGeneralInfo.this, rejectReason);
				}
			});
		if (allowedToAccessDetailedReportPage != newer.allowedToAccessDetailedReportPage)
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					allowedToAccessDetailedReportPage = newer.allowedToAccessDetailedReportPage;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.isAllowedToAccessDetailedReportPage(DMReviewGeneralInfo.this, allowedToAccessDetailedReportPage);
				}
			});
		if (allowedToArchiveReviewInAnyPhase != newer.allowedToArchiveReviewInAnyPhase)
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					allowedToArchiveReviewInAnyPhase = newer.allowedToArchiveReviewInAnyPhase;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.isAllowedToArchiveReviewInAnyPhase(DMReviewGeneralInfo.this, allowedToArchiveReviewInAnyPhase);
				}
			});
		if (!Updates.same(whyNotAllowedToModifyReview, newer.whyNotAllowedToModifyReview))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToModifyReview = newer.whyNotAllowedToModifyReview;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.whyNotAllowedToModifyReviewChanged(DMReviewGeneralInfo.this, whyNotAllowedToModifyReview);
				}
			});
		if (!Updates.same(whyNotAllowedToModifyGeneralInfo, newer.whyNotAllowedToModifyGeneralInfo))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToModifyGeneralInfo = newer.whyNotAllowedToModifyGeneralInfo;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.whyNotAllowedToModifyGeneralInfoChanged(DMReviewGeneralInfo.this, whyNotAllowedToModifyGeneralInfo);
				}
			});
		if (!Updates.same(whyNotAllowedToModifyParticipants, newer.whyNotAllowedToModifyParticipants))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToModifyParticipants = newer.whyNotAllowedToModifyParticipants;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.whyNotAllowedToModifyParticipantsChanged(DMReviewGeneralInfo.this, whyNotAllowedToModifyParticipants);
				}
			});
		if (!Updates.same(whyNotAllowedToModifyChecklist, newer.whyNotAllowedToModifyChecklist))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToModifyChecklist = newer.whyNotAllowedToModifyChecklist;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.whyNotAllowedToModifyChecklistChanged(DMReviewGeneralInfo.this, whyNotAllowedToModifyChecklist);
				}
			});
		if (!Updates.same(whyNotAllowedToModifyChecklistIgnoreCompleted, newer.whyNotAllowedToModifyChecklistIgnoreCompleted))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToModifyChecklistIgnoreCompleted = newer.whyNotAllowedToModifyChecklistIgnoreCompleted;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.whyNotAllowedToModifyChecklistIgnoreCompletedChanged(DMReviewGeneralInfo.this, whyNotAllowedToModifyChecklistIgnoreCompleted);
				}
			});
		if (!Updates.same(whyNotAllowedToAddReviewPoolParticipant, newer.whyNotAllowedToAddReviewPoolParticipant))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToAddReviewPoolParticipant = newer.whyNotAllowedToAddReviewPoolParticipant;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.whyNotAllowedToAddReviewPoolParticipantChanged(DMReviewGeneralInfo.this, whyNotAllowedToAddReviewPoolParticipant);
				}
			});
		if (!Updates.same(whyNotAllowedToArchive, newer.whyNotAllowedToArchive))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToArchive = newer.whyNotAllowedToArchive;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.whyNotAllowedToArchiveChanged(DMReviewGeneralInfo.this, whyNotAllowedToArchive);
				}
			});
		if (!Updates.same(whyNotAllowedToCancel, newer.whyNotAllowedToCancel))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToCancel = newer.whyNotAllowedToCancel;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.whyNotAllowedToCancelChanged(DMReviewGeneralInfo.this, whyNotAllowedToCancel);
				}
			});
		if (!Updates.same(whyNotAllowedToUnCancel, newer.whyNotAllowedToUnCancel))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToUnCancel = newer.whyNotAllowedToUnCancel;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.whyNotAllowedToUnCancelChanged(DMReviewGeneralInfo.this, whyNotAllowedToUnCancel);
				}
			});
		if (!Updates.same(whyNotAllowedToReject, newer.whyNotAllowedToReject))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToReject = newer.whyNotAllowedToReject;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.whyNotAllowedToRejectChanged(DMReviewGeneralInfo.this, whyNotAllowedToReject);
				}
			});
		if (!Updates.same(whyNotAllowedToReopen, newer.whyNotAllowedToReopen))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToReopen = newer.whyNotAllowedToReopen;
					for (IReviewGeneralInfoListener listener : listeners())
						listener.whyNotAllowedToReopenChanged(DMReviewGeneralInfo.this, whyNotAllowedToReopen);
				}
			});
		// The whole map is swapped by one update, but listeners are told field by field inside it.
		if (!Updates.same(customFieldValues, newer.customFieldValues))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					// The previous map is kept so that each listened field can be compared old
					// against new after the swap.
					HashMap<String, HashSet<String>> old = customFieldValues;
					customFieldValues = newer.customFieldValues;
					// Only fields that have registered listeners are checked; a change to a field
					// nobody listens to is applied silently. Example: old {Area: {UI}}, new {}
					// with listeners only on Area: Area compares {UI} with an empty set, and its
					// listeners get an empty set.
					for (Map.Entry<ICustomField, List<ICustomFieldListener>> entry : customFieldListeners().entrySet())
					{
						// This local title shadows the review title field within this block.
						String title = entry.getKey().getTitle();
						// valueOf turns a null map or a missing title into an empty set, so
						// neither side of the comparison is ever null.
						if (!Updates.same(valueOf(old, title), valueOf(customFieldValues, title)))
							for (ICustomFieldListener listener : new ArrayList<ICustomFieldListener>(entry.getValue()))
								listener.customFieldChanged(DMReviewGeneralInfo.this, entry.getKey(), getCustomFieldValue(entry.getKey()));
					}
				}
			});
		// These four are copied at once, with no update and no notification, so they hold the
		// newer values even if the queued updates are never run.
		template = newer.template;
		creator = newer.creator;
		creationDate = newer.creationDate;
		group = newer.group;
	}

	@Override
	public DMReviewTemplate getReviewTemplate()
	{
		// Returns the same field as getTemplate.
		return template;
	}

	/**
	 * The list is created on first use because the transient field is null after construction by
	 * the no-argument constructor or after deserialization. The copy returned keeps notification
	 * loops apart from additions and removals.
	 */
	private List<IReviewGeneralInfoListener> listeners()
	{
		if (listeners == null)
			listeners = new ArrayList<IReviewGeneralInfoListener>();
		return new ArrayList<IReviewGeneralInfoListener>(listeners);
	}

	@Override
	public void addReviewGeneralInfoListener(IReviewGeneralInfoListener listener)
	{
		// Called only to make sure the list exists; the add must go to the field, since the
		// returned copy would be discarded.
		listeners();
		// Duplicates are kept: a listener added twice is told twice, and one remove drops only its
		// first occurrence.
		listeners.add(listener);
	}

	@Override
	public void removeReviewGeneralInfoListener(IReviewGeneralInfoListener listener)
	{
		// Before any listener was added the list may still be null, in which case removing does
		// nothing.
		if (listeners != null)
			listeners.remove(listener);
	}

	/**
	 * Returns the stored set itself when present, so callers that hand it out must copy it;
	 * otherwise a new empty set.
	 */
	private static HashSet<String> valueOf(HashMap<String, HashSet<String>> values, String title)
	{
		HashSet<String> value = values == null ? null : values.get(title);
		return value == null ? new HashSet<String>() : value;
	}

	private Map<ICustomField, List<ICustomFieldListener>> customFieldListeners()
	{
		if (customFieldListeners == null)
			customFieldListeners = new HashMap<ICustomField, List<ICustomFieldListener>>();
		return customFieldListeners;
	}

	@Override
	public void addCustomFieldListener(ICustomField customField, ICustomFieldListener listener)
	{
		// Lists are keyed by the ICustomField object, while notification matches values by its
		// getTitle(); the first listener for a field creates that field's list.
		List<ICustomFieldListener> fieldListeners = customFieldListeners().get(customField);
		if (fieldListeners == null)
		{
			fieldListeners = new ArrayList<ICustomFieldListener>();
			// The field is non-null here because customFieldListeners() was called just above.
			customFieldListeners.put(customField, fieldListeners);
		}
		fieldListeners.add(listener);
	}

	@Override
	public void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener)
	{
		List<ICustomFieldListener> fieldListeners = customFieldListeners().get(customField);
		// A list emptied by removals stays in the map and is still visited, without effect, by the
		// custom field update in merge.
		if (fieldListeners != null)
			fieldListeners.remove(listener);
	}

	/** The value of the field (empty when there is none). */
	@Override
	public HashSet<String> getCustomFieldValue(ICustomField customField)
	{
		// Copies the set so a caller changing the returned value cannot change the stored one.
		return new HashSet<String>(valueOf(customFieldValues, customField.getTitle()));
	}

	/** The values of the custom fields, by field title. */
	public HashMap<String, HashSet<String>> getCustomFieldValues()
	{
		// Returns the map itself, so changes made through it bypass merge and notify no listener.
		return customFieldValues;
	}

	@Override
	public IReviewSummary getReviewSummary()
	{
		// Null until setReviewSummary is called, and again after deserialization.
		return reviewSummary;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public DMReviewTemplate getTemplate()
	{
		return template;
	}

	@Override
	public DMUser getCreator()
	{
		return creator;
	}

	@Override
	public Date getCreationDate()
	{
		return creationDate;
	}

	@Override
	public DMGroup getGroup()
	{
		return group;
	}

	@Override
	public ReviewAccess getReviewAccess()
	{
		return reviewAccess;
	}

	@Override
	public boolean isUploadRestricted()
	{
		return uploadRestricted;
	}

	@Override
	public Date getDeadline()
	{
		return deadline;
	}

	@Override
	public String getDeadlineText()
	{
		return deadlineText;
	}

	@Override
	public Date getCompletionDate()
	{
		return completionDate;
	}

	@Override
	public String getRejectReason()
	{
		return rejectReason;
	}

	@Override
	public boolean isAllowedToAccessDetailedReportPage()
	{
		return allowedToAccessDetailedReportPage;
	}

	@Override
	public boolean getIsAllowedArchiveReviewInAnyPhase()
	{
		return allowedToArchiveReviewInAnyPhase;
	}

	@Override
	public String getWhyNotAllowedToModifyReview()
	{
		return whyNotAllowedToModifyReview;
	}

	@Override
	public String getWhyNotAllowedToModifyGeneralInfo()
	{
		return whyNotAllowedToModifyGeneralInfo;
	}

	@Override
	public String getWhyNotAllowedToModifyParticipants()
	{
		return whyNotAllowedToModifyParticipants;
	}

	@Override
	public String getWhyNotAllowedToModifyChecklist()
	{
		return whyNotAllowedToModifyChecklist;
	}

	@Override
	public String getWhyNotAllowedToModifyChecklistIgnoreCompleted()
	{
		return whyNotAllowedToModifyChecklistIgnoreCompleted;
	}

	@Override
	public String getWhyNotAllowedToAddReviewPoolParticipant()
	{
		return whyNotAllowedToAddReviewPoolParticipant;
	}

	@Override
	public String getWhyNotAllowedToArchive()
	{
		return whyNotAllowedToArchive;
	}

	@Override
	public String getWhyNotAllowedToCancel()
	{
		return whyNotAllowedToCancel;
	}

	@Override
	public String getWhyNotAllowedToUnCancel()
	{
		return whyNotAllowedToUnCancel;
	}

	@Override
	public String getWhyNotAllowedToReject()
	{
		return whyNotAllowedToReject;
	}

	@Override
	public String getWhyNotAllowedToReopen()
	{
		return whyNotAllowedToReopen;
	}
}
