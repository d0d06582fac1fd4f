/*
 * Keeps the review summary shown by the web client in step with the server. updateFrom walks a
 * newer copy part by part: scalars such as the token and the file-hiding settings are overwritten
 * at once, general info, moving on and the overall conversation merge into themselves, and lists
 * keyed by id go through Updates.mergeList, all feeding one list of IUpdate objects the caller
 * runs. Materials and the conversations on files come through updateFiles, on their own or from a
 * newer copy's files field. Every object held here points back to this summary;
 * initAfterDeserialize sets these links, and each merge sets them for what it adds.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.impl.DMChecklistItem;
import com.welvitro.ccollab.datamodel.client.impl.DMConversation;
import com.welvitro.ccollab.datamodel.client.impl.DMDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.impl.DMRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewChecklist;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewParticipant;
import com.welvitro.ccollab.datamodel.client.impl.DMScmMaterials;
import com.welvitro.ccollab.datamodel.client.impl.DMTemplateChecklist;
import com.welvitro.ccollab.datamodel.client.impl.IUpdate;
import com.welvitro.ccollab.datamodel.client.impl.InitAfterDeserialize;
import com.welvitro.ccollab.datamodel.client.impl.Updates;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummaryListener;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractChangelistPresenter.ColWidths;

/**
 * A review summary as the web client holds it. The server sends it whole when the page opens and
 * again on each refresh; {@link #updateFrom} turns each difference to the newer copy into an
 * {@link IUpdate}, which applies it and tells the listeners. A part that the newer copy leaves out
 * (a null object or list) stays as it is. The materials come apart from the rest
 * ({@link #updateFiles}), or with a refresh that brings them ({@link #setFiles}).
 */
public class DMUnversionedReviewSummary implements IUnversionedReviewSummary, InitAfterDeserialize, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Never read or changed by updateFrom.
	 */
	private int reviewId;
	private String updateToken;
	private int refreshInterval;
	/**
	 * Taken from every newer copy at once, with no listener.
	 */
	private boolean reviewIsUnderConstruction;
	private DMReviewGeneralInfo generalInfo;
	private DMReviewMovingOn movingOn;
	/**
	 * Kept as a list here; getParticipants hands out a set built from it.
	 */
	private ArrayList<DMReviewParticipant> participants;
	private ArrayList<DMTemplateChecklist> templateChecklists;
	private ArrayList<DMReviewChecklist> reviewChecklists;
	/**
	 * Both flags change only through an update that tells summary listeners.
	 */
	private boolean openDefects;
	private boolean commitTodo;
	private DMConversation overallConversation;
	private ArrayList<DMConversation> conversations;
	private String reviewOverview;
	private String whyNotAllowedToCreateComment;
	private String whyNotAllowedToCreateDefect;
	private String whyNotAllowedToMarkRead;
	private ArrayList<DMUnversionedContributor> contributors;
	private ArrayList<DMDefectLogEntry> defectLog;
	private ArrayList<DMRemoteSystemItem> remoteSystemItems;
	/**
	 * Starts empty and is filled only through updateFiles, since neither constructor takes
	 * materials.
	 */
	private ArrayList<DMScmMaterials> materials = new ArrayList<DMScmMaterials>();
	/**
	 * Null until an update built by updateFiles sets it.
	 */
	private ColWidths materialsColWidths;
	/**
	 * Set at once by updateFrom and again by updateFiles, so when a refresh brings materials,
	 * their values win.
	 */
	private boolean allowHideFiles;
	private int hidedFilesCount;
	/** The materials a refresh brings, null when it brings none. */
	private DMUnversionedReviewMaterials files;

	/**
	 * Transient, so null after deserialization; the accessors below create them on first use.
	 */
	private transient List<IReviewSummaryListener> summaryListeners;
	private transient List<IUnversionedReviewSummaryListener> unversionedListeners;
	private transient List<IConversationProviderListener> providerListeners;

	/** For GWT-RPC. */
	protected DMUnversionedReviewSummary()
	{
	}

	/**
	 * @param updateToken what the server compares on the next refresh to see what changed
	 * @param refreshInterval seconds between refreshes
	 */
	public DMUnversionedReviewSummary(int reviewId, String updateToken, int refreshInterval,
			boolean reviewIsUnderConstruction, DMReviewGeneralInfo generalInfo, DMReviewMovingOn movingOn,
			ArrayList<DMReviewParticipant> participants, ArrayList<DMTemplateChecklist> templateChecklists,
			ArrayList<DMReviewChecklist> reviewChecklists, boolean openDefects, boolean commitTodo,
			DMConversation overallConversation, ArrayList<DMConversation> conversations, String reviewOverview,
			String whyNotAllowedToCreateComment, String whyNotAllowedToCreateDefect, String whyNotAllowedToMarkRead,
			ArrayList<DMUnversionedContributor> contributors, ArrayList<DMDefectLogEntry> defectLog,
			ArrayList<DMRemoteSystemItem> remoteSystemItems, boolean allowHideFiles, int hidedFilesCount)
	{
		// Lists are kept as passed, not copied, and the materials with their column widths are
		// left for updateFiles.
		this.reviewId = reviewId;
		this.updateToken = updateToken;
		this.refreshInterval = refreshInterval;
		this.reviewIsUnderConstruction = reviewIsUnderConstruction;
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
		this.whyNotAllowedToCreateComment = whyNotAllowedToCreateComment;
		this.whyNotAllowedToCreateDefect = whyNotAllowedToCreateDefect;
		this.whyNotAllowedToMarkRead = whyNotAllowedToMarkRead;
		this.contributors = contributors;
		this.defectLog = defectLog;
		this.remoteSystemItems = remoteSystemItems;
		this.allowHideFiles = allowHideFiles;
		this.hidedFilesCount = hidedFilesCount;
	}

	/** Links the parts to this summary; serialization does not carry these links. */
	@Override
	public void initAfterDeserialize()
	{
		// Every part and list is used here without a null check, so a deserialized copy must carry
		// them all.
		generalInfo.setReviewSummary(this);
		movingOn.setReviewSummary(this);
		for (DMReviewParticipant participant : participants)
			participant.setReviewSummary(this);
		// Each checklist's items, not the checklist itself, get the link.
		for (DMReviewChecklist checklist : reviewChecklists)
			for (DMChecklistItem item : checklist.getChecklistItems())
				item.setReviewSummary(this);
		// The overall conversation and each listed one take this summary as their conversation
		// provider.
		overallConversation.setConversationProvider(this);
		for (DMConversation conversation : conversations)
			conversation.setConversationProvider(this);
		for (DMDefectLogEntry entry : defectLog)
			entry.setReviewSummary(this);
		for (DMRemoteSystemItem item : remoteSystemItems)
			item.setReviewSummary(this);
		for (DMScmMaterials scmMaterials : materials)
		{
			scmMaterials.setReviewSummary(this);
			scmMaterials.initChangelists();
		}
	}

	/** The updates that turn this summary into the newer copy from the server. */
	public List<IUpdate> updateFrom(final DMUnversionedReviewSummary newer)
	{
		List<IUpdate> updates = new ArrayList<IUpdate>();
		// The token, interval and construction flag change at once, before any returned update
		// runs, and no listener hears of them.
		updateToken = newer.updateToken;
		refreshInterval = newer.refreshInterval;
		reviewIsUnderConstruction = newer.reviewIsUnderConstruction;
		// General info and moving on keep their identity and merge the newer values into
		// themselves, adding their own updates; getPhase, getReviewAccess and
		// getDefectCustomFields read through them.
		if (newer.generalInfo != null)
			generalInfo.merge(newer.generalInfo, updates);
		if (newer.movingOn != null)
			movingOn.merge(newer.movingOn, updates);
		if (newer.participants != null)
			mergeParticipants(newer.participants, updates);
		// Template checklists are swapped whole with no update and no listener, as are the
		// overview and contributors further down.
		if (newer.templateChecklists != null)
			templateChecklists = newer.templateChecklists;
		if (newer.reviewChecklists != null)
			mergeChecklists(newer.reviewChecklists, updates);
		// The flag is compared now but set only when the update runs, so hasOpenDefects returns
		// the old value until then.
		if (openDefects != newer.openDefects)
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					// newer is read when the update runs, not when it was built, so that is the
					// value applied.
					openDefects = newer.openDefects;
					for (IReviewSummaryListener listener : summaryListeners())
						listener.hasOpenDefectsChanged(DMUnversionedReviewSummary.this, openDefects);
				}
			});
		if (commitTodo != newer.commitTodo)
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					commitTodo = newer.commitTodo;
					for (IReviewSummaryListener listener : summaryListeners())
						listener.isCommitTodoChanged(DMUnversionedReviewSummary.this, commitTodo);
				}
			});
		// Merged in place rather than replaced; its own merge decides what updates it adds.
		if (newer.overallConversation != null)
			overallConversation.merge(newer.overallConversation, updates);
		// Conversations of the refresh merge here; those on files that the refresh also brings
		// merge later in updateFiles.
		if (newer.conversations != null)
			mergeConversations(newer.conversations, updates);
		if (newer.reviewOverview != null)
			reviewOverview = newer.reviewOverview;
		// Always called; a null reason in the newer copy is passed on to the comparison rather
		// than skipped.
		mergePermissions(newer, updates);
		if (newer.contributors != null)
			contributors = newer.contributors;
		// Defect log entries and remote system items merge item by item, firing added and deleted
		// events on summary listeners.
		if (newer.defectLog != null)
			mergeDefectLog(newer.defectLog, updates);
		if (newer.remoteSystemItems != null)
			mergeRemoteSystemItems(newer.remoteSystemItems, updates);
		// Set at once; if the refresh brings materials, updateFiles below sets both again from
		// them.
		allowHideFiles = newer.allowHideFiles;
		hidedFilesCount = newer.hidedFilesCount;
		// Only a newer copy given materials through setFiles brings any; the loop below removes
		// entries from that copy's own map of file conversations.
		if (newer.files != null)
		{
			// A conversation that the refresh brings in both lists is merged once, above.
			if (newer.conversations != null)
				for (DMConversation conversation : newer.conversations)
					newer.files.getFileConversations().remove(conversation.getId());
			// The materials updates come last in the list, after every other part of the summary.
			updates.addAll(updateFiles(newer.files));
		}
		return updates;
	}

	/** The updates that put the newly loaded materials (and the conversations on files) into this summary. */
	public List<IUpdate> updateFiles(final DMUnversionedReviewMaterials files)
	{
		// One list for all materials-related changes; updateFrom appends it to its own.
		List<IUpdate> updates = new ArrayList<IUpdate>();
		// Widths are compared with Updates.same and applied through an update that tells
		// unversioned listeners.
		if (!Updates.same(materialsColWidths, files.getColWidths()))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					// Read again from files when the update runs, not when it was built.
					materialsColWidths = files.getColWidths();
					for (IUnversionedReviewSummaryListener listener : unversionedListeners())
						listener.materialsColWidthsChanged(DMUnversionedReviewSummary.this, materialsColWidths);
				}
			});
		// The map's values become the list to merge, matched by materials id, so their order is
		// the HashMap's iteration order.
		Updates.mergeList(materials, new ArrayList<DMScmMaterials>(files.getMaterials().values()),
				new Updates.Items<DMScmMaterials>()
				{
					@Override
					public Object idOf(DMScmMaterials scmMaterials)
					{
						return scmMaterials.getId();
					}

					@Override
					public void merge(DMScmMaterials current, DMScmMaterials newer, List<IUpdate> materialsUpdates)
					{
						current.merge(newer, materialsUpdates);
					}
				}, updates, new Updates.ListChange<DMScmMaterials>()
				{
					@Override
					public void run(ArrayList<DMScmMaterials> added, ArrayList<DMScmMaterials> removed)
					{
						// Each added entry is linked to this summary before initChangelists runs,
						// in the same order initAfterDeserialize uses.
						for (DMScmMaterials scmMaterials : added)
						{
							scmMaterials.setReviewSummary(DMUnversionedReviewSummary.this);
							scmMaterials.initChangelists();
						}
						// Summary listeners hear of added materials before deleted ones, and only
						// of non-empty lists.
						for (IReviewSummaryListener listener : summaryListeners())
						{
							if (!added.isEmpty())
								listener.scmMaterialsAdded(DMUnversionedReviewSummary.this, added);
							if (!removed.isEmpty())
								listener.scmMaterialsDeleted(DMUnversionedReviewSummary.this, removed);
						}
					}
				});
		// Worked example: current conversations with ids [4, 7] and file conversations {7, 9} give
		// [4, 7', 9], where 7' is the file copy in the slot of 7 and 9 is appended. Starting from
		// the current list keeps 4 in what is merged, since the files bring only conversations on
		// files.
		ArrayList<DMConversation> allConversations = new ArrayList<DMConversation>(conversations);
		// File conversations are visited in HashMap order, so newly appended ones follow that
		// order.
		for (DMConversation fileConversation : files.getFileConversations().values())
		{
			boolean known = false;
			// No break, so every slot holding that id gets the file copy.
			for (int i = 0; i < conversations.size(); i++)
				if (conversations.get(i).getId() == fileConversation.getId())
				{
					allConversations.set(i, fileConversation);
					known = true;
				}
			if (!known)
				allConversations.add(fileConversation);
		}
		mergeConversations(allConversations, updates);
		// Set directly, not through an update, so no listener hears of these two values.
		allowHideFiles = files.isAllowHideFiles();
		hidedFilesCount = files.getHidedFilesCount();
		return updates;
	}

	private void mergeParticipants(ArrayList<DMReviewParticipant> newer, List<IUpdate> updates)
	{
		// Participants are matched by getKey rather than an id.
		Updates.mergeList(participants, newer, new Updates.Items<DMReviewParticipant>()
		{
			@Override
			public Object idOf(DMReviewParticipant participant)
			{
				return participant.getKey();
			}

			@Override
			public void merge(DMReviewParticipant current, DMReviewParticipant newerParticipant, List<IUpdate> participantUpdates)
			{
				current.merge(newerParticipant, participantUpdates);
			}
		}, updates, new Updates.ListChange<DMReviewParticipant>()
		{
			@Override
			public void run(ArrayList<DMReviewParticipant> added, ArrayList<DMReviewParticipant> removed)
			{
				for (DMReviewParticipant participant : added)
					participant.setReviewSummary(DMUnversionedReviewSummary.this);
				for (IReviewSummaryListener listener : summaryListeners())
				{
					// Removed participants are reported before added ones, the reverse of the
					// other lists here.
					if (!removed.isEmpty())
						listener.participantsRemoved(DMUnversionedReviewSummary.this, removed);
					if (!added.isEmpty())
						listener.participantsAdded(DMUnversionedReviewSummary.this, added);
				}
			}
		});
	}

	private void mergeChecklists(ArrayList<DMReviewChecklist> newer, List<IUpdate> updates)
	{
		// Checklists have no listener events; the only reaction to added checklists is linking
		// their items to this summary.
		Updates.mergeList(reviewChecklists, newer, new Updates.Items<DMReviewChecklist>()
		{
			@Override
			public Object idOf(DMReviewChecklist checklist)
			{
				return checklist.getId();
			}

			@Override
			public void merge(DMReviewChecklist current, DMReviewChecklist newerChecklist, List<IUpdate> checklistUpdates)
			{
				current.merge(newerChecklist, checklistUpdates);
			}
		}, updates, new Updates.ListChange<DMReviewChecklist>()
		{
			@Override
			public void run(ArrayList<DMReviewChecklist> added, ArrayList<DMReviewChecklist> removed)
			{
				for (DMReviewChecklist checklist : added)
					for (DMChecklistItem item : checklist.getChecklistItems())
						item.setReviewSummary(DMUnversionedReviewSummary.this);
			}
		});
	}

	private void mergeConversations(ArrayList<DMConversation> newer, List<IUpdate> updates)
	{
		// Added conversations get this summary as their provider before any listener is told, and
		// each listener hears only of non-empty lists.
		Updates.mergeList(conversations, newer, new Updates.Items<DMConversation>()
		{
			@Override
			public Object idOf(DMConversation conversation)
			{
				return conversation.getId();
			}

			@Override
			public void merge(DMConversation current, DMConversation newerConversation, List<IUpdate> conversationUpdates)
			{
				current.merge(newerConversation, conversationUpdates);
			}
		}, updates, new Updates.ListChange<DMConversation>()
		{
			@Override
			public void run(ArrayList<DMConversation> added, ArrayList<DMConversation> removed)
			{
				for (DMConversation conversation : added)
					conversation.setConversationProvider(DMUnversionedReviewSummary.this);
				for (IConversationProviderListener listener : providerListeners())
				{
					if (!added.isEmpty())
						listener.conversationsAdded(DMUnversionedReviewSummary.this, added);
					if (!removed.isEmpty())
						listener.conversationsRemoved(DMUnversionedReviewSummary.this, removed);
				}
			}
		});
	}

	private void mergeDefectLog(ArrayList<DMDefectLogEntry> newer, List<IUpdate> updates)
	{
		// Entries are matched by the id of their defect, not of the entry itself.
		Updates.mergeList(defectLog, newer, new Updates.Items<DMDefectLogEntry>()
		{
			@Override
			public Object idOf(DMDefectLogEntry entry)
			{
				return entry.getDefect().getId();
			}

			@Override
			public void merge(DMDefectLogEntry current, DMDefectLogEntry newerEntry, List<IUpdate> entryUpdates)
			{
				current.merge(newerEntry, entryUpdates);
			}
		}, updates, new Updates.ListChange<DMDefectLogEntry>()
		{
			@Override
			public void run(ArrayList<DMDefectLogEntry> added, ArrayList<DMDefectLogEntry> removed)
			{
				for (DMDefectLogEntry entry : added)
					entry.setReviewSummary(DMUnversionedReviewSummary.this);
				for (IReviewSummaryListener listener : summaryListeners())
				{
					if (!added.isEmpty())
						listener.defectLogAdded(DMUnversionedReviewSummary.this, added);
					if (!removed.isEmpty())
						listener.defectLogDeleted(DMUnversionedReviewSummary.this, removed);
				}
			}
		});
	}

	private void mergeRemoteSystemItems(ArrayList<DMRemoteSystemItem> newer, List<IUpdate> updates)
	{
		// Matched by item id; added items are linked to this summary before the listeners are
		// told.
		Updates.mergeList(remoteSystemItems, newer, new Updates.Items<DMRemoteSystemItem>()
		{
			@Override
			public Object idOf(DMRemoteSystemItem item)
			{
				return item.getId();
			}

			@Override
			public void merge(DMRemoteSystemItem current, DMRemoteSystemItem newerItem, List<IUpdate> itemUpdates)
			{
				current.merge(newerItem, itemUpdates);
			}
		}, updates, new Updates.ListChange<DMRemoteSystemItem>()
		{
			@Override
			public void run(ArrayList<DMRemoteSystemItem> added, ArrayList<DMRemoteSystemItem> removed)
			{
				for (DMRemoteSystemItem item : added)
					item.setReviewSummary(DMUnversionedReviewSummary.this);
				for (IReviewSummaryListener listener : summaryListeners())
				{
					if (!added.isEmpty())
						listener.remoteSystemItemsAdded(DMUnversionedReviewSummary.this, added);
					if (!removed.isEmpty())
						listener.remoteSystemItemsDeleted(DMUnversionedReviewSummary.this, removed);
				}
			}
		});
	}

	private void mergePermissions(final DMUnversionedReviewSummary newer, List<IUpdate> updates)
	{
		// Each reason that differs gets its own update and listener call; the field keeps the old
		// reason until that update runs.
		if (!Updates.same(whyNotAllowedToCreateComment, newer.whyNotAllowedToCreateComment))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToCreateComment = newer.whyNotAllowedToCreateComment;
					for (IConversationProviderListener listener : providerListeners())
						listener.whyNotAllowedToCreateCommentChanged(DMUnversionedReviewSummary.this, whyNotAllowedToCreateComment);
				}
			});
		if (!Updates.same(whyNotAllowedToCreateDefect, newer.whyNotAllowedToCreateDefect))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToCreateDefect = newer.whyNotAllowedToCreateDefect;
					for (IConversationProviderListener listener : providerListeners())
						listener.whyNotAllowedToCreateDefectChanged(DMUnversionedReviewSummary.this, whyNotAllowedToCreateDefect);
				}
			});
		if (!Updates.same(whyNotAllowedToMarkRead, newer.whyNotAllowedToMarkRead))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToMarkRead = newer.whyNotAllowedToMarkRead;
					for (IConversationProviderListener listener : providerListeners())
						listener.whyNotAllowedToMarkReadChanged(DMUnversionedReviewSummary.this, whyNotAllowedToMarkRead);
				}
			});
	}

	private List<IReviewSummaryListener> summaryListeners()
	{
		// Created on first use because the transient field is null after deserialization; callers
		// get a copy, so listeners may add or remove listeners while being notified without
		// disturbing the loop.
		if (summaryListeners == null)
			summaryListeners = new ArrayList<IReviewSummaryListener>();
		return new ArrayList<IReviewSummaryListener>(summaryListeners);
	}

	private List<IUnversionedReviewSummaryListener> unversionedListeners()
	{
		if (unversionedListeners == null)
			unversionedListeners = new ArrayList<IUnversionedReviewSummaryListener>();
		return new ArrayList<IUnversionedReviewSummaryListener>(unversionedListeners);
	}

	private List<IConversationProviderListener> providerListeners()
	{
		if (providerListeners == null)
			providerListeners = new ArrayList<IConversationProviderListener>();
		return new ArrayList<IConversationProviderListener>(providerListeners);
	}

	@Override
	public void addReviewSummaryListener(IReviewSummaryListener listener)
	{
		// Called only to create the list; its returned copy is dropped.
		summaryListeners();
		summaryListeners.add(listener);
	}

	@Override
	public void removeReviewSummaryListener(IReviewSummaryListener listener)
	{
		// No list means no listener was ever added.
		if (summaryListeners != null)
			summaryListeners.remove(listener);
	}

	@Override
	public void addUnversionedReviewSummaryListener(IUnversionedReviewSummaryListener listener)
	{
		unversionedListeners();
		unversionedListeners.add(listener);
	}

	@Override
	public void removeUnversionedReviewSummaryListener(IUnversionedReviewSummaryListener listener)
	{
		if (unversionedListeners != null)
			unversionedListeners.remove(listener);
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

	/** What the server compares on the next refresh to see what changed. */
	public String getUpdateToken()
	{
		return updateToken;
	}

	/** Seconds between refreshes. */
	public int getRefreshInterval()
	{
		return refreshInterval;
	}

	/** True while the files of a pull request are still being uploaded to the review. */
	public boolean isReviewIsUnderConstruction()
	{
		return reviewIsUnderConstruction;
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

	@Override
	public LinkedHashSet<DMReviewParticipant> getParticipants()
	{
		// A new set on each call, in list order, with duplicates as equals and hashCode judge them
		// dropped; changing it does not change the participants.
		return new LinkedHashSet<DMReviewParticipant>(participants);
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
	public IConversation getOverallConversation()
	{
		return overallConversation;
	}

	@Override
	public ArrayList<DMConversation> getConversations()
	{
		// The field itself, not a copy.
		return conversations;
	}

	@Override
	public List<? extends ICustomField> getDefectCustomFields()
	{
		// Comes from the template in the general info, not from a field of this summary.
		return generalInfo.getTemplate().getDefectCustomFields();
	}

	@Override
	public String getReviewOverview()
	{
		return reviewOverview;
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

	@Override
	public Phase getPhase()
	{
		// Read from movingOn on each call, not stored here.
		return movingOn.getPhase();
	}

	@Override
	public ArrayList<DMUnversionedContributor> getContributors()
	{
		return contributors;
	}

	@Override
	public ReviewAccess getReviewAccess()
	{
		// Read from generalInfo on each call, not stored here.
		return generalInfo.getReviewAccess();
	}

	@Override
	public ArrayList<DMScmMaterials> getMaterials()
	{
		// The list that updateFiles merges into, not a copy.
		return materials;
	}

	@Override
	public ArrayList<DMDefectLogEntry> getDefectLog()
	{
		return defectLog;
	}

	@Override
	public ArrayList<DMRemoteSystemItem> getRemoteSystemItems()
	{
		return remoteSystemItems;
	}

	@Override
	public ColWidths getMaterialsColWidths()
	{
		// Null until an update built by updateFiles has run.
		return materialsColWidths;
	}

	/** Makes a refresh bring the materials too (see updateFrom). */
	public void setFiles(DMUnversionedReviewMaterials files)
	{
		// updateFrom reads this field only on the newer copy it is given, so setting it matters on
		// a copy about to be merged into another summary.
		this.files = files;
	}

	/** Whether the user may hide files in the materials. */
	public boolean isAllowHideFiles()
	{
		// Follows the last updateFrom or updateFiles that ran.
		return allowHideFiles;
	}

	/** How many files the user has hidden. */
	public int getHidedFilesCount()
	{
		// Reported as the server sent it, through updateFrom or updateFiles.
		return hidedFilesCount;
	}
}
