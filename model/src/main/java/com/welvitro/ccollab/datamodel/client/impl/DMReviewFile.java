/*
 * Holds everything a client needs to show one review file and discuss it: version lists and
 * defaults, change information, automatic links, diff options, conversations, defect fields,
 * permission texts and contributors. The constructor sets every value once, and afterwards they
 * are only read. Two transient listener lists, one for file events and one for conversation
 * provider events, are created lazily and handed out as copies. After a copy is received,
 * initAfterDeserialize sets this file as the provider of its overall conversation and of each
 * listed conversation.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewFileListener;

/**
 * A file of a review as the versioned JSON API sends it to desktop clients and plug-ins: its
 * versions, the versions shown by default, its conversations and automatic links, the version
 * control system it comes from, and what the user may not do in it. Received copies must be linked
 * with {@link #initAfterDeserialize()}.
 */
public class DMReviewFile implements IReviewFile, InitAfterDeserialize, Serializable
{
	private static final long serialVersionUID = 1L;

	private int reviewId;
	private String name;
	private int refreshInterval;
	private ChangeType changeType;
	private DMScm scm;
	private ArrayList<DMVersion> versions;
	private ArrayList<DMVersion> upstreamVersions;
	private HashMap<String, Integer> reviewPathVersionIds;
	private DMVersion defaultPrevVersion;
	private DMVersion defaultVersion;
	private DMFileChangeInformation fileChangeInformation;
	private ArrayList<DMAutomaticLink> automaticLinks;
	private DMDiffViewerOptions diffViewerOptions;
	private ILocator initialLocator;
	private DMConversation overallConversation;
	private ArrayList<DMConversation> conversations;
	private ArrayList<DMCustomField> defectCustomFields;
	private String reviewOverview;
	private boolean newConversationsAllowed;
	private String whyNotAllowedToCreateComment;
	private String whyNotAllowedToCreateDefect;
	private String whyNotAllowedToMarkRead;
	private String whyNotAllowedToUploadContent;
	private ArrayList<DMContributor> contributors;

	/**
	 * These are null after the object is rebuilt from the wire and until the first add. The
	 * private accessors below create them on demand.
	 */
	private transient List<IReviewFileListener> fileListeners;
	private transient List<IConversationProviderListener> providerListeners;

	/** For GWT-RPC. */
	protected DMReviewFile()
	{
	}

	/**
	 * Stores every argument as given, lists and maps included, with no copying and no checks, so
	 * the caller keeps those references and can still change them.
	 */
	public DMReviewFile(int reviewId, String name, int refreshInterval, ChangeType changeType, DMScm scm,
			ArrayList<DMVersion> versions, ArrayList<DMVersion> upstreamVersions,
			HashMap<String, Integer> reviewPathVersionIds, DMVersion defaultPrevVersion, DMVersion defaultVersion,
			DMFileChangeInformation fileChangeInformation, ArrayList<DMAutomaticLink> automaticLinks,
			DMDiffViewerOptions diffViewerOptions, ILocator initialLocator, DMConversation overallConversation,
			ArrayList<DMConversation> conversations, ArrayList<DMCustomField> defectCustomFields,
			String reviewOverview, boolean newConversationsAllowed, String whyNotAllowedToCreateComment,
			String whyNotAllowedToCreateDefect, String whyNotAllowedToMarkRead, String whyNotAllowedToUploadContent,
			ArrayList<DMContributor> contributors)
	{
		this.reviewId = reviewId;
		this.name = name;
		this.refreshInterval = refreshInterval;
		this.changeType = changeType;
		this.scm = scm;
		this.versions = versions;
		this.upstreamVersions = upstreamVersions;
		this.reviewPathVersionIds = reviewPathVersionIds;
		this.defaultPrevVersion = defaultPrevVersion;
		this.defaultVersion = defaultVersion;
		this.fileChangeInformation = fileChangeInformation;
		this.automaticLinks = automaticLinks;
		this.diffViewerOptions = diffViewerOptions;
		this.initialLocator = initialLocator;
		this.overallConversation = overallConversation;
		this.conversations = conversations;
		this.defectCustomFields = defectCustomFields;
		this.reviewOverview = reviewOverview;
		this.newConversationsAllowed = newConversationsAllowed;
		this.whyNotAllowedToCreateComment = whyNotAllowedToCreateComment;
		this.whyNotAllowedToCreateDefect = whyNotAllowedToCreateDefect;
		this.whyNotAllowedToMarkRead = whyNotAllowedToMarkRead;
		this.whyNotAllowedToUploadContent = whyNotAllowedToUploadContent;
		this.contributors = contributors;
	}

	/** Links the conversations to this file; serialization does not carry these links. */
	@Override
	public void initAfterDeserialize()
	{
		// Needs overallConversation and conversations to be non-null. Each conversation is told
		// that this file provides it. Calling this again only sets the same provider again.
		overallConversation.setConversationProvider(this);
		for (DMConversation conversation : conversations)
			conversation.setConversationProvider(this);
	}

	/**
	 * Returns the same object as getDMOverallConversation.
	 */
	@Override
	public DMConversation getOverallConversation()
	{
		return overallConversation;
	}

	private List<IReviewFileListener> fileListeners()
	{
		if (fileListeners == null)
			fileListeners = new ArrayList<IReviewFileListener>();
		// Hands out a copy, so iterating it is not disturbed by adds or removes made meanwhile.
		return new ArrayList<IReviewFileListener>(fileListeners);
	}

	@Override
	public void addReviewFileListener(IReviewFileListener listener)
	{
		// Called only to create the list when needed; the returned copy is dropped. Duplicates are
		// not checked, so adding a listener twice registers it twice.
		fileListeners();
		fileListeners.add(listener);
	}

	@Override
	public void removeReviewFileListener(IReviewFileListener listener)
	{
		// Does nothing when no listener was ever added; otherwise ArrayList.remove drops the first
		// equal entry.
		if (fileListeners != null)
			fileListeners.remove(listener);
	}

	private List<IConversationProviderListener> providerListeners()
	{
		if (providerListeners == null)
			providerListeners = new ArrayList<IConversationProviderListener>();
		return new ArrayList<IConversationProviderListener>(providerListeners);
	}

	@Override
	public void addConversationProviderListener(IConversationProviderListener listener)
	{
		// Uses the same lazy creation as the file listeners. The two lists are independent, so a
		// listener of both kinds must be added to each.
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

	@Override
	public int getRefreshInterval()
	{
		return refreshInterval;
	}

	public ChangeType getChangeType()
	{
		return changeType;
	}

	public DMScm getDMScm()
	{
		return scm;
	}

	/**
	 * The getters return the stored lists and maps themselves, so edits made through them change
	 * this file.
	 */
	@Override
	public ArrayList<DMVersion> getVersions()
	{
		return versions;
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

	/** The version shown on the left by default. */
	public DMVersion getDefaultPrevVersion()
	{
		return defaultPrevVersion;
	}

	/** The version shown on the right by default. */
	public DMVersion getDefaultVersion()
	{
		return defaultVersion;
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

	public DMConversation getDMOverallConversation()
	{
		return overallConversation;
	}

	@Override
	public ArrayList<DMConversation> getConversations()
	{
		return conversations;
	}

	@Override
	public ArrayList<DMCustomField> getDefectCustomFields()
	{
		return defectCustomFields;
	}

	@Override
	public String getReviewOverview()
	{
		return reviewOverview;
	}

	/**
	 * Reports the flag passed to the constructor unchanged; nothing here recomputes it.
	 */
	public boolean allowsNewConversations()
	{
		return newConversationsAllowed;
	}

	/**
	 * Each whyNotAllowed text is returned exactly as the constructor stored it; this class does
	 * not interpret it.
	 */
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
}
