/*
 * Holds one file of a review on the web client and keeps it in step with the server. updateFrom
 * compares a whole newer copy with the current state: the token, interval and several plain parts
 * are overwritten at once, while parts that listeners care about become IUpdate objects that set
 * the field and fire events only when the caller runs them. Versions and conversations are matched
 * by id through Updates.mergeList, and every version or conversation held here points back to this
 * file, linked on deserialization and again whenever a merge adds one. Three listener lists,
 * transient and created on first use, receive file, unversioned and conversation events.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.impl.DMAutomaticLink;
import com.welvitro.ccollab.datamodel.client.impl.DMConversation;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomField;
import com.welvitro.ccollab.datamodel.client.impl.DMDiffViewerOptions;
import com.welvitro.ccollab.datamodel.client.impl.DMFileChangeInformation;
import com.welvitro.ccollab.datamodel.client.impl.DMVersion;
import com.welvitro.ccollab.datamodel.client.impl.IUpdate;
import com.welvitro.ccollab.datamodel.client.impl.InitAfterDeserialize;
import com.welvitro.ccollab.datamodel.client.impl.Updates;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewFileListener;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewFileListener;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;

/**
 * A file of a review as the web client holds it: its versions, the conversations on it, and what
 * the diff viewer needs. Like the review summary, it merges each newer copy from the server
 * ({@link #updateFrom}) into updates that tell the listeners; a part that the newer copy leaves out
 * (a null object or list) stays as it is.
 */
public class DMUnversionedReviewFile implements IUnversionedReviewFile, InitAfterDeserialize, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * updateFrom never reads or changes it, so a newer copy is merged the same way whatever review
	 * id it carries.
	 */
	private int reviewId;
	/**
	 * Overwritten from every newer copy, even with null, with no update and no listener.
	 */
	private String updateToken;
	private int refreshInterval;
	private Phase phase;
	private ReviewAccess reviewAccess;
	private ChangeType changeType;
	private ArrayList<DMVersion> versions;
	private ArrayList<DMVersion> upstreamVersions;
	/**
	 * Maps a path to a version id; a merge replaces the whole map and tells listeners which pairs
	 * came and went.
	 */
	private HashMap<String, Integer> reviewPathVersionIds;
	private DMFileChangeInformation fileChangeInformation;
	private ArrayList<DMAutomaticLink> automaticLinks;
	private DMDiffViewerOptions diffViewerOptions;
	/**
	 * Set only by the constructor; updateFrom never changes it.
	 */
	private ILocator initialLocator;
	/**
	 * Held apart from conversations; allConversations puts it first when searching.
	 */
	private DMConversation overallConversation;
	private ArrayList<DMConversation> conversations;
	private ArrayList<DMCustomField> defectCustomFields;
	private String reviewOverview;
	private String whyNotAllowedToCreateComment;
	private String whyNotAllowedToCreateDefect;
	private String whyNotAllowedToMarkRead;
	private ArrayList<DMUnversionedContributor> contributors;
	private ArrayList<IUser> participants;

	/**
	 * Transient, so a deserialized copy starts with these null; the accessors below create them on
	 * first use.
	 */
	private transient List<IReviewFileListener> fileListeners;
	private transient List<IUnversionedReviewFileListener> unversionedListeners;
	private transient List<IConversationProviderListener> providerListeners;

	/** For GWT-RPC. */
	protected DMUnversionedReviewFile()
	{
	}

	/**
	 * @param changeType the change of the file over all its versions
	 * @param reviewPathVersionIds the id of the latest version of each path of the review
	 * @param initialLocator where the viewer starts when no place was asked for
	 */
	public DMUnversionedReviewFile(int reviewId, String updateToken, int refreshInterval, Phase phase,
			ReviewAccess reviewAccess, ChangeType changeType, ArrayList<DMVersion> versions,
			ArrayList<DMVersion> upstreamVersions, HashMap<String, Integer> reviewPathVersionIds,
			DMFileChangeInformation fileChangeInformation, ArrayList<DMAutomaticLink> automaticLinks,
			DMDiffViewerOptions diffViewerOptions, ILocator initialLocator, DMConversation overallConversation,
			ArrayList<DMConversation> conversations, ArrayList<DMCustomField> defectCustomFields, String reviewOverview,
			String whyNotAllowedToCreateComment, String whyNotAllowedToCreateDefect, String whyNotAllowedToMarkRead,
			ArrayList<DMUnversionedContributor> contributors, ArrayList<IUser> participants)
	{
		// The lists and map are kept as passed, not copied, so changes the caller makes to them
		// later show up here.
		this.reviewId = reviewId;
		this.updateToken = updateToken;
		this.refreshInterval = refreshInterval;
		this.phase = phase;
		this.reviewAccess = reviewAccess;
		this.changeType = changeType;
		this.versions = versions;
		this.upstreamVersions = upstreamVersions;
		this.reviewPathVersionIds = reviewPathVersionIds;
		this.fileChangeInformation = fileChangeInformation;
		this.automaticLinks = automaticLinks;
		this.diffViewerOptions = diffViewerOptions;
		this.initialLocator = initialLocator;
		this.overallConversation = overallConversation;
		this.conversations = conversations;
		this.defectCustomFields = defectCustomFields;
		this.reviewOverview = reviewOverview;
		this.whyNotAllowedToCreateComment = whyNotAllowedToCreateComment;
		this.whyNotAllowedToCreateDefect = whyNotAllowedToCreateDefect;
		this.whyNotAllowedToMarkRead = whyNotAllowedToMarkRead;
		this.contributors = contributors;
		this.participants = participants;
	}

	/** Links the versions and conversations to this file; serialization does not carry these links. */
	@Override
	public void initAfterDeserialize()
	{
		// Each part is checked for null first, so a copy that lacks some of them still gets
		// through this step.
		if (versions != null)
			for (DMVersion version : versions)
				version.setReviewFile(this);
		if (upstreamVersions != null)
			for (DMVersion version : upstreamVersions)
				version.setReviewFile(this);
		if (overallConversation != null)
			overallConversation.setConversationProvider(this);
		if (conversations != null)
			for (DMConversation conversation : conversations)
				conversation.setConversationProvider(this);
	}

	/** The updates that turn this file into the newer copy from the server. */
	public List<IUpdate> updateFrom(final DMUnversionedReviewFile newer)
	{
		List<IUpdate> updates = new ArrayList<IUpdate>();
		// The token and interval take effect at once, before any returned update runs, and no
		// listener hears of them.
		updateToken = newer.updateToken;
		refreshInterval = newer.refreshInterval;
		if (newer.phase != null)
			phase = newer.phase;
		if (newer.reviewAccess != null)
			reviewAccess = newer.reviewAccess;
		if (newer.changeType != null)
			changeType = newer.changeType;
		// Versions are merged item by item rather than replaced, so listeners get added and
		// removed lists; upstream versions below are swapped whole with no event.
		if (newer.versions != null)
			mergeVersions(newer.versions, updates);
		if (newer.upstreamVersions != null)
			upstreamVersions = newer.upstreamVersions;
		if (newer.reviewPathVersionIds != null)
			mergeReviewPathVersionIds(newer.reviewPathVersionIds, updates);
		// Compared with equals now, but the field changes only when the update runs, so until then
		// getFileChangeInformation still returns the old value.
		if (newer.fileChangeInformation != null && !newer.fileChangeInformation.equals(fileChangeInformation))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					fileChangeInformation = newer.fileChangeInformation;
					for (IReviewFileListener listener : fileListeners())
						listener.fileChangeInformationChanged(DMUnversionedReviewFile.this, fileChangeInformation);
				}
			});
		// Automatic links, diff viewer options, custom fields, overview and contributors are
		// swapped whole, with no update and no listener.
		if (newer.automaticLinks != null)
			automaticLinks = newer.automaticLinks;
		if (newer.diffViewerOptions != null)
			diffViewerOptions = newer.diffViewerOptions;
		// A listed overall conversation is merged with the list.
		if (newer.overallConversation != null && !conversations.contains(overallConversation))
			overallConversation.merge(newer.overallConversation, updates);
		if (newer.conversations != null)
			mergeConversations(newer.conversations, updates);
		if (newer.defectCustomFields != null)
			defectCustomFields = newer.defectCustomFields;
		if (newer.reviewOverview != null)
			reviewOverview = newer.reviewOverview;
		// Called whatever the newer copy holds: a null reason there is passed on to the comparison
		// rather than skipped.
		mergePermissions(newer, updates);
		if (newer.contributors != null)
			contributors = newer.contributors;
		// Compared with List.equals, so the same users in another order still count as a change.
		if (newer.participants != null && !newer.participants.equals(participants))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					participants = newer.participants;
					for (IUnversionedReviewFileListener listener : unversionedListeners())
						listener.reviewParticipantsChanged(DMUnversionedReviewFile.this, participants);
				}
			});
		// Only the fields set directly have changed so far; every other difference waits in these
		// updates until the caller runs them.
		return updates;
	}

	private void mergeVersions(ArrayList<DMVersion> newer, List<IUpdate> updates)
	{
		// Items are matched by version id; for a version found in both lists, current.merge takes
		// the newer one's values and may add updates of its own.
		Updates.mergeList(versions, newer, new Updates.Items<DMVersion>()
		{
			@Override
			public Object idOf(DMVersion version)
			{
				return version.getId();
			}

			@Override
			public void merge(DMVersion current, DMVersion newerVersion, List<IUpdate> versionUpdates)
			{
				current.merge(newerVersion, versionUpdates);
			}
		}, updates, new Updates.ListChange<DMVersion>()
		{
			@Override
			public void run(ArrayList<DMVersion> added, ArrayList<DMVersion> removed)
			{
				// Added versions come from the newer copy, so they are pointed at this file before
				// any listener is told of them.
				for (DMVersion version : added)
					version.setReviewFile(DMUnversionedReviewFile.this);
				for (IReviewFileListener listener : fileListeners())
				{
					// Each listener hears only of non-empty lists, added before removed.
					if (!added.isEmpty())
						listener.versionsAdded(DMUnversionedReviewFile.this, added);
					if (!removed.isEmpty())
						listener.versionsRemoved(DMUnversionedReviewFile.this, removed);
				}
			}
		});
	}

	private void mergeReviewPathVersionIds(final HashMap<String, Integer> newer, List<IUpdate> updates)
	{
		// Worked example: current {a=3, b=5} and newer {a=4, c=1} give added {a=4, c=1} and
		// removed {a=3, b=5}; a path whose id changed lands in both maps, its new id in added and
		// its old id in removed. A key missing from the other map reads as null there.
		final HashMap<String, Integer> added = new HashMap<String, Integer>();
		final HashMap<String, Integer> removed = new HashMap<String, Integer>();
		for (Map.Entry<String, Integer> entry : newer.entrySet())
			if (!Updates.same(reviewPathVersionIds.get(entry.getKey()), entry.getValue()))
				added.put(entry.getKey(), entry.getValue());
		for (Map.Entry<String, Integer> entry : reviewPathVersionIds.entrySet())
			if (!Updates.same(newer.get(entry.getKey()), entry.getValue()))
				removed.put(entry.getKey(), entry.getValue());
		// Equal maps yield no update at all, so listeners hear nothing.
		if (added.isEmpty() && removed.isEmpty())
			return;
		updates.add(new IUpdate()
		{
			@Override
			public void run()
			{
				// The newer map is taken whole; added and removed were worked out beforehand
				// against the map that was current then.
				reviewPathVersionIds = newer;
				for (IReviewFileListener listener : fileListeners())
				{
					// Removed pairs are reported before added ones, so a path whose id changed is
					// dropped before it comes back with the new id.
					if (!removed.isEmpty())
						listener.reviewPathVersionIdsRemoved(DMUnversionedReviewFile.this, removed);
					if (!added.isEmpty())
						listener.reviewPathVersionIdsAdded(DMUnversionedReviewFile.this, added);
				}
			}
		});
	}

	private void mergeConversations(ArrayList<DMConversation> newer, List<IUpdate> updates)
	{
		// The same id-matched merge as for versions; added conversations get this file as their
		// provider before the conversation listeners are told.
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
					conversation.setConversationProvider(DMUnversionedReviewFile.this);
				for (IConversationProviderListener listener : providerListeners())
				{
					if (!added.isEmpty())
						listener.conversationsAdded(DMUnversionedReviewFile.this, added);
					if (!removed.isEmpty())
						listener.conversationsRemoved(DMUnversionedReviewFile.this, removed);
				}
			}
		});
	}

	private void mergePermissions(final DMUnversionedReviewFile newer, List<IUpdate> updates)
	{
		// Each of the three reasons gets its own update and its own listener call, and only when
		// Updates.same says it differs from the current one.
		if (!Updates.same(whyNotAllowedToCreateComment, newer.whyNotAllowedToCreateComment))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					whyNotAllowedToCreateComment = newer.whyNotAllowedToCreateComment;
					for (IConversationProviderListener listener : providerListeners())
						listener.whyNotAllowedToCreateCommentChanged(DMUnversionedReviewFile.this, whyNotAllowedToCreateComment);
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
						listener.whyNotAllowedToCreateDefectChanged(DMUnversionedReviewFile.this, whyNotAllowedToCreateDefect);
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
						listener.whyNotAllowedToMarkReadChanged(DMUnversionedReviewFile.this, whyNotAllowedToMarkRead);
				}
			});
	}

	/** The conversation that the qualified locator stands for (by its origin, or its place in the origin version), or null. */
	public DMConversation getConversation(QualifiedLocator locator)
	{
		// Searches the overall conversation first, then the others in list order; the first match
		// wins.
		for (DMConversation conversation : allConversations())
			if (locator.isLocated(conversation))
				return conversation;
		return null;
	}

	/** The conversation at the locator in the version, or null. */
	public DMConversation getConversation(IVersion version, ILocator locator)
	{
		// Compares the given locator with where each conversation sits in that version, so the
		// locator must not be null.
		for (DMConversation conversation : allConversations())
			if (locator.equals(conversation.getLocator(version)))
				return conversation;
		return null;
	}

	private List<DMConversation> allConversations()
	{
		// A fresh list, so putting the overall conversation at the front leaves the conversations
		// field untouched.
		List<DMConversation> all = new ArrayList<DMConversation>(conversations);
		all.add(0, overallConversation);
		return all;
	}

	private List<IReviewFileListener> fileListeners()
	{
		// Created here on first use because the transient field is null after deserialization.
		if (fileListeners == null)
			fileListeners = new ArrayList<IReviewFileListener>();
		// Returns a copy, so a listener that adds or removes listeners while being told of a
		// change does not disturb the loop over this list.
		return new ArrayList<IReviewFileListener>(fileListeners);
	}

	private List<IUnversionedReviewFileListener> unversionedListeners()
	{
		if (unversionedListeners == null)
			unversionedListeners = new ArrayList<IUnversionedReviewFileListener>();
		return new ArrayList<IUnversionedReviewFileListener>(unversionedListeners);
	}

	private List<IConversationProviderListener> providerListeners()
	{
		if (providerListeners == null)
			providerListeners = new ArrayList<IConversationProviderListener>();
		return new ArrayList<IConversationProviderListener>(providerListeners);
	}

	@Override
	public void addReviewFileListener(IReviewFileListener listener)
	{
		// Called only to create the list; the copy it returns is thrown away.
		fileListeners();
		fileListeners.add(listener);
	}

	@Override
	public void removeReviewFileListener(IReviewFileListener listener)
	{
		// With no list yet, no listener was ever added, so there is nothing to remove.
		if (fileListeners != null)
			fileListeners.remove(listener);
	}

	@Override
	public void addUnversionedReviewFileListener(IUnversionedReviewFileListener listener)
	{
		unversionedListeners();
		unversionedListeners.add(listener);
	}

	@Override
	public void removeUnversionedReviewSummaryListener(IUnversionedReviewFileListener listener)
	{
		// Removes a listener added through addUnversionedReviewFileListener.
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

	@Override
	public int getRefreshInterval()
	{
		return refreshInterval;
	}

	@Override
	public Phase getPhase()
	{
		return phase;
	}

	@Override
	public ReviewAccess getReviewAccess()
	{
		return reviewAccess;
	}

	@Override
	public ChangeType getChangeType()
	{
		return changeType;
	}

	@Override
	public ArrayList<DMVersion> getVersions()
	{
		return versions;
	}

	/** The versions whose change type says they changed the file. */
	@Override
	public List<IVersion> getChangedVersions()
	{
		// Builds a new list on each call, keeping the order of versions and skipping those whose
		// change type is UNKNOWN.
		List<IVersion> changed = new ArrayList<IVersion>();
		for (DMVersion version : versions)
			if (version.getChangeType() != ChangeType.UNKNOWN)
				changed.add(version);
		return changed;
	}

	@Override
	public ArrayList<DMVersion> getUpstreamVersions()
	{
		return upstreamVersions;
	}

	@Override
	public HashMap<String, Integer> getReviewPathVersionIds()
	{
		return reviewPathVersionIds;
	}

	@Override
	public DMFileChangeInformation getFileChangeInformation()
	{
		return fileChangeInformation;
	}

	@Override
	public ArrayList<DMAutomaticLink> getAutomaticLinks()
	{
		return automaticLinks;
	}

	@Override
	public DMDiffViewerOptions getDiffViewerOptions()
	{
		return diffViewerOptions;
	}

	@Override
	public ILocator getInitialLocator()
	{
		return initialLocator;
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
	public List<? extends ICustomField> getDefectCustomFields()
	{
		return defectCustomFields;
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
	public ArrayList<DMUnversionedContributor> getContributors()
	{
		return contributors;
	}

	@Override
	public ArrayList<IUser> getParticipants()
	{
		return participants;
	}
}
