/*
 * Holds one participant of a review, either a user or a review pool, with its role, assignment and
 * signing state, what the current user may do to it, and custom field values by field title. merge
 * compares a newer copy and queues one IUpdate per changed value. Running an update assigns the
 * new value and then tells the participant listeners with the previous value, so the new one is
 * read through the getters. Contact details, the pool group and the ticket link are copied at once
 * without notice. getKey builds a string from user or pool plus role.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.datamodel.client.listener.ICustomFieldListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewParticipantListener;

/**
 * A participant of a review: a user, or a review pool until someone takes the assignment, in a
 * role. Participants are told apart by user and role (or pool and role). The listeners get the old
 * values.
 */
public class DMReviewParticipant implements IReviewParticipant, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * When null, the participant is the pool in poolGroup; getKey then reads the pool's GUID
	 * instead.
	 */
	private DMUser user;
	private DMGroup poolGroup;
	private String displayName;
	private String email;
	private String phoneNumber;
	private DMRole role;
	private AssignmentState state;
	private SignatureStatus signatureStatus;
	private String jiraTicketLink;
	private String whyNotAllowedToAccess;
	private String whyNotAllowedToChangeRole;
	private String whyNotAllowedToPoke;
	private String whyNotAllowedToRemove;
	private String whyNotAllowedToTake;
	private String whyNotAllowedToCreateJiraTicket;
	/**
	 * Keyed by custom field title and read through valueOf, so a null map or a missing title reads
	 * as an empty set.
	 */
	private HashMap<String, HashSet<String>> customFieldValues;

	/**
	 * Transient fields are null after deserialization, so listeners and the review summary link
	 * must be set again.
	 */
	private transient IReviewSummary reviewSummary;
	private transient List<IReviewParticipantListener> listeners;
	private transient Map<ICustomField, List<ICustomFieldListener>> customFieldListeners;

	/** For GWT-RPC. */
	protected DMReviewParticipant()
	{
	}

	/**
	 * Every argument is stored as given; the custom field map and its sets are shared with the
	 * caller, not copied.
	 */
	public DMReviewParticipant(DMUser user, DMGroup poolGroup, String displayName, String email, String phoneNumber, DMRole role,
			AssignmentState state, SignatureStatus signatureStatus, String jiraTicketLink,
			String whyNotAllowedToAccess, String whyNotAllowedToChangeRole, String whyNotAllowedToPoke,
			String whyNotAllowedToRemove, String whyNotAllowedToTake, String whyNotAllowedToCreateJiraTicket,
			HashMap<String, HashSet<String>> customFieldValues)
	{
		this.user = user;
		this.poolGroup = poolGroup;
		this.displayName = displayName;
		this.email = email;
		this.phoneNumber = phoneNumber;
		this.role = role;
		this.state = state;
		this.signatureStatus = signatureStatus;
		this.jiraTicketLink = jiraTicketLink;
		this.whyNotAllowedToAccess = whyNotAllowedToAccess;
		this.whyNotAllowedToChangeRole = whyNotAllowedToChangeRole;
		this.whyNotAllowedToPoke = whyNotAllowedToPoke;
		this.whyNotAllowedToRemove = whyNotAllowedToRemove;
		this.whyNotAllowedToTake = whyNotAllowedToTake;
		this.whyNotAllowedToCreateJiraTicket = whyNotAllowedToCreateJiraTicket;
		this.customFieldValues = customFieldValues;
	}

	/** Links this object to the one that holds it. */
	public void setReviewSummary(IReviewSummary reviewSummary)
	{
		// merge never assigns this link, so it survives merges.
		this.reviewSummary = reviewSummary;
	}

	/** Adds the updates that turn this object into the newer copy; only the listed values tell listeners. */
	public void merge(final DMReviewParticipant newer, List<IUpdate> updates)
	{
		// Each differing value becomes an IUpdate that the caller must run; the closures read
		// newer's fields at run time, so newer must stay unchanged until the updates have run.
		if (!Updates.same(user, newer.user))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					// The old value is kept before the assignment because these listeners are
					// passed the previous value. Example: the user changes from U1 to U2, the
					// listener gets U1, and getUser() already returns U2.
					DMUser old = user;
					user = newer.user;
					for (IReviewParticipantListener listener : listeners())
						listener.userChanged(DMReviewParticipant.this, old);
				}
			});
		// A changed user or role also changes getKey once its update has run, so a key taken
		// earlier no longer matches this participant.
		if (!Updates.same(role, newer.role))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					DMRole old = role;
					role = newer.role;
					for (IReviewParticipantListener listener : listeners())
						listener.roleChanged(DMReviewParticipant.this, old);
				}
			});
		if (!Updates.same(state, newer.state))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					AssignmentState old = state;
					state = newer.state;
					for (IReviewParticipantListener listener : listeners())
						listener.stateChanged(DMReviewParticipant.this, old);
				}
			});
		if (!Updates.same(signatureStatus, newer.signatureStatus))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					SignatureStatus old = signatureStatus;
					signatureStatus = newer.signatureStatus;
					for (IReviewParticipantListener listener : listeners())
						listener.signatureStatusChanged(DMReviewParticipant.this, old);
				}
			});
		if (!Updates.same(whyNotAllowedToAccess, newer.whyNotAllowedToAccess))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					String old = whyNotAllowedToAccess;
					whyNotAllowedToAccess = newer.whyNotAllowedToAccess;
					for (IReviewParticipantListener listener : listeners())
						listener.whyNotAllowedToAccessReviewChanged(DMReviewParticipant.this, old);
				}
			});
		if (!Updates.same(whyNotAllowedToChangeRole, newer.whyNotAllowedToChangeRole))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					String old = whyNotAllowedToChangeRole;
					whyNotAllowedToChangeRole = newer.whyNotAllowedToChangeRole;
					for (IReviewParticipantListener listener : listeners())
						listener.whyNotAllowedToChangeRoleChanged(DMReviewParticipant.this, old);
				}
			});
		if (!Updates.same(whyNotAllowedToPoke, newer.whyNotAllowedToPoke))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					String old = whyNotAllowedToPoke;
					whyNotAllowedToPoke = newer.whyNotAllowedToPoke;
					for (IReviewParticipantListener listener : listeners())
						listener.whyNotAllowedToPokeChanged(DMReviewParticipant.this, old);
				}
			});
		if (!Updates.same(whyNotAllowedToRemove, newer.whyNotAllowedToRemove))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					String old = whyNotAllowedToRemove;
					whyNotAllowedToRemove = newer.whyNotAllowedToRemove;
					for (IReviewParticipantListener listener : listeners())
						listener.whyNotAllowedToRemoveChanged(DMReviewParticipant.this, old);
				}
			});
		if (!Updates.same(whyNotAllowedToTake, newer.whyNotAllowedToTake))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					String old = whyNotAllowedToTake;
					whyNotAllowedToTake = newer.whyNotAllowedToTake;
					for (IReviewParticipantListener listener : listeners())
						listener.whyNotAllowedToTakeChanged(DMReviewParticipant.this, old);
				}
			});
		if (!Updates.same(whyNotAllowedToCreateJiraTicket, newer.whyNotAllowedToCreateJiraTicket))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					String old = whyNotAllowedToCreateJiraTicket;
					whyNotAllowedToCreateJiraTicket = newer.whyNotAllowedToCreateJiraTicket;
					for (IReviewParticipantListener listener : listeners())
						listener.whyNotAllowedToCreateJiraTicketChanged(DMReviewParticipant.this, old);
				}
			});
		// The map is swapped by one update, but only fields with registered listeners whose old
		// and new values differ are announced. Unlike the other updates here, these listeners get
		// the new value, as a fresh copy.
		if (!Updates.same(customFieldValues, newer.customFieldValues))
			updates.add(new IUpdate()
			{
				@Override
				public void run()
				{
					HashMap<String, HashSet<String>> old = customFieldValues;
					customFieldValues = newer.customFieldValues;
					for (Map.Entry<ICustomField, List<ICustomFieldListener>> entry : customFieldListeners().entrySet())
					{
						// This local title only names the custom field being checked.
						String title = entry.getKey().getTitle();
						if (!Updates.same(valueOf(old, title), valueOf(customFieldValues, title)))
							for (ICustomFieldListener listener : new ArrayList<ICustomFieldListener>(entry.getValue()))
								listener.customFieldChanged(DMReviewParticipant.this, entry.getKey(), getCustomFieldValue(entry.getKey()));
					}
				}
			});
		// Copied at once, with no update and no notification, so these hold newer's values even if
		// the queued updates never run.
		poolGroup = newer.poolGroup;
		displayName = newer.displayName;
		email = newer.email;
		phoneNumber = newer.phoneNumber;
		jiraTicketLink = newer.jiraTicketLink;
	}

	/** Records the link to the ticket that was just created for the participant. */
	@Override
	public void setJiraTicketLink(String jiraTicketLink)
	{
		// No listener is told, and the next merge replaces this value with the newer copy's ticket
		// link.
		this.jiraTicketLink = jiraTicketLink;
	}

	/** What tells participants apart: the user's id (or the pool's GUID) and the role's system name. */
	public String getKey()
	{
		// Example: user id 42 and role system name R give "user:42/R"; with no user and pool GUID
		// G, "pool:G/R". role must be non-null, and so must poolGroup when user is null, or this
		// throws a NullPointerException.
		return (user != null ? "user:" + user.getId() : "pool:" + poolGroup.getGuid()) + "/" + role.getSystemName();
	}

	private List<IReviewParticipantListener> listeners()
	{
		// The list is created on first use because the transient field starts out null, and a copy
		// is returned so notification loops are unaffected by additions and removals.
		if (listeners == null)
			listeners = new ArrayList<IReviewParticipantListener>();
		return new ArrayList<IReviewParticipantListener>(listeners);
	}

	@Override
	public void addParticipantListener(IReviewParticipantListener listener)
	{
		// Called only to create the list; the add must go to the field, not to the discarded copy.
		listeners();
		listeners.add(listener);
	}

	@Override
	public void removeParticipantListener(IReviewParticipantListener listener)
	{
		// Removing before any add does nothing; one remove drops only the first occurrence of a
		// listener added twice.
		if (listeners != null)
			listeners.remove(listener);
	}

	private static HashSet<String> valueOf(HashMap<String, HashSet<String>> values, String title)
	{
		// Returns the stored set itself when present, which is why getCustomFieldValue copies it;
		// otherwise a new empty set.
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
		// Lists are keyed by the ICustomField object, while values are matched by its getTitle();
		// the first listener for a field creates that field's list.
		List<ICustomFieldListener> fieldListeners = customFieldListeners().get(customField);
		if (fieldListeners == null)
		{
			fieldListeners = new ArrayList<ICustomFieldListener>();
			customFieldListeners.put(customField, fieldListeners);
		}
		fieldListeners.add(listener);
	}

	@Override
	public void removeCustomFieldListener(ICustomField customField, ICustomFieldListener listener)
	{
		List<ICustomFieldListener> fieldListeners = customFieldListeners().get(customField);
		// A list emptied by removals stays in the map and is still visited, without effect, during
		// merge.
		if (fieldListeners != null)
			fieldListeners.remove(listener);
	}

	/** The value of the field (empty when there is none). */
	@Override
	public HashSet<String> getCustomFieldValue(ICustomField customField)
	{
		// Copies the set so a caller changing the result cannot change the stored value.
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
	public DMUser getUser()
	{
		return user;
	}

	@Override
	public DMGroup getPoolGroup()
	{
		return poolGroup;
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public String getEmail()
	{
		return email;
	}

	@Override
	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	@Override
	public DMRole getRole()
	{
		return role;
	}

	@Override
	public AssignmentState getState()
	{
		return state;
	}

	@Override
	public SignatureStatus getSignatureStatus()
	{
		return signatureStatus;
	}

	@Override
	public String getJiraTicketLink()
	{
		return jiraTicketLink;
	}

	@Override
	public String getWhyNotAllowedToAccess()
	{
		return whyNotAllowedToAccess;
	}

	@Override
	public String getWhyNotAllowedToChangeRole()
	{
		return whyNotAllowedToChangeRole;
	}

	@Override
	public String getWhyNotAllowedToPoke()
	{
		return whyNotAllowedToPoke;
	}

	@Override
	public String getWhyNotAllowedToRemove()
	{
		return whyNotAllowedToRemove;
	}

	@Override
	public String getWhyNotAllowedToTake()
	{
		return whyNotAllowedToTake;
	}

	@Override
	public String getWhyNotAllowedToCreateJiraTicket()
	{
		return whyNotAllowedToCreateJiraTicket;
	}
}
