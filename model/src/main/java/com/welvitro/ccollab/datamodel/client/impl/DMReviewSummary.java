/*
 * Holds one review as a client receives it, and ties its parts back to it. The constructor or
 * deserialization fills the fields. initAfterDeserialize then walks every part and sets this
 * object on it, as the review summary or, for conversations, as the conversation provider. It also
 * has each materials object link its own changelists. Afterwards any part can reach the whole
 * review through those links, and getDefectCustomFields reaches the template through the general
 * info. Both kinds of listener sit in transient lists, so they never travel with the object and
 * start empty on each received copy.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;

/**
 * A review as the versioned JSON API sends it to desktop clients and plug-ins: its general info,
 * participants, moving on, checklists, conversations, defect log, materials and remote system
 * items, and what the user may not do in it. Received copies must be linked with {@link
 * #initAfterDeserialize()}.
 */
public class DMReviewSummary implements IReviewSummary, IConversationProvider, InitAfterDeserialize, Serializable
{
	private static final long serialVersionUID = 1L;

	private int reviewId;
	private String name;
	private int refreshInterval;
	private DMReviewGeneralInfo generalInfo;
	private DMReviewMovingOn movingOn;
	/**
	 * A HashSet, so participants that are equal by their own equals are kept once, and iteration
	 * follows no fixed order.
	 */
	private HashSet<DMReviewParticipant> participants;
	private ArrayList<DMTemplateChecklist> templateChecklists;
	private ArrayList<DMReviewChecklist> reviewChecklists;
	private boolean openDefects;
	private boolean commitTodo;
	private DMConversation overallConversation;
	private ArrayList<DMConversation> conversations;
	private String reviewOverview;
	private boolean newConversationsAllowed;
	private String whyNotAllowedToCreateComment;
	private String whyNotAllowedToCreateDefect;
	private String whyNotAllowedToMarkRead;
	private String whyNotAllowedToUploadContent;
	private ArrayList<DMContributor> contributors;
	private ArrayList<DMDefectLogEntry> defectLog;
	private ArrayList<DMScmMaterials> materials;
	private ArrayList<DMRemoteSystemItem> remoteSystemItems;

	/**
	 * Transient, so it is null after deserialization and before the first add; summaryListeners()
	 * creates it on demand.
	 */
	private transient List<IReviewSummaryListener> summaryListeners;
	private transient List<IConversationProviderListener> providerListeners;

	/** For GWT-RPC. */
	protected DMReviewSummary()
	{
	}

	/**
	 * Stores every argument as given, collections included, so the caller and this summary share
	 * the same lists and set. The parts point back here only after initAfterDeserialize has run.
	 */
	public DMReviewSummary(int reviewId, String name, int refreshInterval, DMReviewGeneralInfo generalInfo,
			DMReviewMovingOn movingOn, HashSet<DMReviewParticipant> participants,
			ArrayList<DMTemplateChecklist> templateChecklists, ArrayList<DMReviewChecklist> reviewChecklists,
			boolean openDefects, boolean commitTodo, DMConversation overallConversation,
			ArrayList<DMConversation> conversations, String reviewOverview, boolean newConversationsAllowed,
			String whyNotAllowedToCreateComment, String whyNotAllowedToCreateDefect, String whyNotAllowedToMarkRead,
			String whyNotAllowedToUploadContent, ArrayList<DMContributor> contributors,
			ArrayList<DMDefectLogEntry> defectLog, ArrayList<DMScmMaterials> materials,
			ArrayList<DMRemoteSystemItem> remoteSystemItems)
	{
		this.reviewId = reviewId;
		this.name = name;
		this.refreshInterval = refreshInterval;
		this.generalInfo = generalInfo;
		this.movingOn = movingOn;
		this.participants = participants;
		this.templateChecklists = templateChecklists;
		this.reviewChecklists = reviewChecklists;
		this.openDefects = openDefects;
		this.commitTodo = commitTodo;
		this.overallConversation = overallConversation;
		this.conversations = conversations;
		this.reviewOverview = reviewOverview;
		this.newConversationsAllowed = newConversationsAllowed;
		this.whyNotAllowedToCreateComment = whyNotAllowedToCreateComment;
		this.whyNotAllowedToCreateDefect = whyNotAllowedToCreateDefect;
		this.whyNotAllowedToMarkRead = whyNotAllowedToMarkRead;
		this.whyNotAllowedToUploadContent = whyNotAllowedToUploadContent;
		this.contributors = contributors;
		this.defectLog = defectLog;
		this.materials = materials;
		this.remoteSystemItems = remoteSystemItems;
	}

	/** Links the parts to this summary; serialization does not carry these links. */
	@Override
	public void initAfterDeserialize()
	{
		// Every part and list must be non-null here. A null one stops the linking with a
		// NullPointerException partway, leaving the earlier parts linked and the later ones not.
		generalInfo.setReviewSummary(this);
		movingOn.setReviewSummary(this);
		for (DMReviewParticipant participant : participants)
			participant.setReviewSummary(this);
		// Only the items of each review checklist get the link; the checklists themselves and the
		// template checklists are left untouched.
		for (DMReviewChecklist checklist : reviewChecklists)
			for (DMChecklistItem item : checklist.getChecklistItems())
				item.setReviewSummary(this);
		// Conversations link to this object in its role as conversation provider, not as review
		// summary.
		overallConversation.setConversationProvider(this);
		for (DMConversation conversation : conversations)
			conversation.setConversationProvider(this);
		for (DMDefectLogEntry entry : defectLog)
			entry.setReviewSummary(this);
		for (DMRemoteSystemItem item : remoteSystemItems)
			item.setReviewSummary(this);
		// Each materials object is linked here and then links its shown changelists to itself, so
		// a changelist reaches this summary through getScmMaterials().getReviewSummary().
		for (DMScmMaterials scmMaterials : materials)
		{
			scmMaterials.setReviewSummary(this);
			scmMaterials.initChangelists();
		}
	}

	/** The custom fields of defects are those of the review's template. */
	@Override
	public List<? extends ICustomField> getDefectCustomFields()
	{
		// Needs both the general info and its template to be set; if either is null, this throws a
		// NullPointerException.
		return generalInfo.getTemplate().getDefectCustomFields();
	}

	/**
	 * Creates the list on first use, then returns a copy. A listener that adds or removes
	 * listeners while the copy is being iterated therefore cannot disturb that iteration.
	 */
	private List<IReviewSummaryListener> summaryListeners()
	{
		if (summaryListeners == null)
			summaryListeners = new ArrayList<IReviewSummaryListener>();
		return new ArrayList<IReviewSummaryListener>(summaryListeners);
	}

	@Override
	public void addReviewSummaryListener(IReviewSummaryListener listener)
	{
		// Called only to create the list; the returned copy is dropped and the listener goes into
		// the field itself. Nothing checks for duplicates, so a listener added twice is kept
		// twice.
		summaryListeners();
		summaryListeners.add(listener);
	}

	@Override
	public void removeReviewSummaryListener(IReviewSummaryListener listener)
	{
		// A null field means no listener was ever added, so there is nothing to remove.
		// List.remove takes out only the first equal entry.
		if (summaryListeners != null)
			summaryListeners.remove(listener);
	}

	/**
	 * The same lazy creation and copy as summaryListeners(), for conversation provider listeners.
	 */
	private List<IConversationProviderListener> providerListeners()
	{
		if (providerListeners == null)
			providerListeners = new ArrayList<IConversationProviderListener>();
		return new ArrayList<IConversationProviderListener>(providerListeners);
	}

	@Override
	public void addConversationProviderListener(IConversationProviderListener listener)
	{
		providerListeners();
		providerListeners.add(listener);
	}

	@Override
	public void removeConversationProviderListener(IConversationProviderListener listener)
	{
		if (providerListeners != null)
			providerListeners.remove(listener);
	}

	@Override
	public int getReviewId()
	{
		return reviewId;
	}

	public String getName()
	{
		return name;
	}

	/** Seconds between two refreshes of the review by the client. */
	public int getRefreshInterval()
	{
		return refreshInterval;
	}

	@Override
	public DMReviewGeneralInfo getGeneralInfo()
	{
		return generalInfo;
	}

	@Override
	public DMReviewMovingOn getMovingOn()
	{
		return movingOn;
	}

	/**
	 * Like the other collection getters, returns the stored set itself, so a change a caller makes
	 * to it changes this summary.
	 */
	@Override
	public HashSet<DMReviewParticipant> getParticipants()
	{
		return participants;
	}

	@Override
	public ArrayList<DMTemplateChecklist> getTemplateChecklists()
	{
		return templateChecklists;
	}

	@Override
	public ArrayList<DMReviewChecklist> getReviewChecklists()
	{
		return reviewChecklists;
	}

	@Override
	public boolean hasOpenDefects()
	{
		return openDefects;
	}

	@Override
	public boolean isCommitTodo()
	{
		return commitTodo;
	}

	@Override
	public DMConversation getOverallConversation()
	{
		return overallConversation;
	}

	@Override
	public ArrayList<DMConversation> getConversations()
	{
		return conversations;
	}

	@Override
	public String getReviewOverview()
	{
		return reviewOverview;
	}

	public boolean allowsNewConversations()
	{
		return newConversationsAllowed;
	}

	@Override
	public String getWhyNotAllowedToCreateComment()
	{
		return whyNotAllowedToCreateComment;
	}

	@Override
	public String getWhyNotAllowedToCreateDefect()
	{
		return whyNotAllowedToCreateDefect;
	}

	@Override
	public String getWhyNotAllowedToMarkRead()
	{
		return whyNotAllowedToMarkRead;
	}

	public String getWhyNotAllowedToUploadContent()
	{
		return whyNotAllowedToUploadContent;
	}

	public ArrayList<DMContributor> getDMContributors()
	{
		return contributors;
	}

	public ArrayList<DMDefectLogEntry> getDefectLog()
	{
		return defectLog;
	}

	public ArrayList<DMScmMaterials> getMaterials()
	{
		return materials;
	}

	public ArrayList<DMRemoteSystemItem> getRemoteSystemItems()
	{
		return remoteSystemItems;
	}
}
