/*
 * Pairs a locator in the shown version with the locator and version where it originated. Instances
 * sort by the shown locator alone, while equality and hashing use all three fields. getNext walks
 * a list in that order to find the nearest place in either direction, and isLocated tests whether
 * a conversation belongs at this place.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.LocatorType;

/**
 * A place in a file version together with where it came from: the locator in the shown version,
 * and the locator and version where the conversation (or the place) originated. Qualified
 * locators are ordered by their locator in the shown version.
 */
public class QualifiedLocator implements Comparable<QualifiedLocator>, Serializable
{
	private static final long serialVersionUID = 1L;

	private ILocator locator;
	private ILocator originLocator;
	private int originVersionId;

	/** For GWT-RPC. */
	protected QualifiedLocator()
	{
	}

	public QualifiedLocator(ILocator locator, ILocator originLocator, int originVersionId)
	{
		this.locator = locator;
		this.originLocator = originLocator;
		this.originVersionId = originVersionId;
	}

	/** The place of the conversation in the given version, qualified by where it originated. */
	public QualifiedLocator(IConversation conversation, IVersion version)
	{
		// Reads the conversation's place in this version and its recorded origin; the new object
		// keeps neither the conversation nor the version.
		this(conversation.getLocator(version), conversation.getOriginLocator(), conversation.getOriginVersionId());
	}

	public ILocator getLocator()
	{
		return locator;
	}

	public ILocator getOriginLocator()
	{
		return originLocator;
	}

	public int getOriginVersionId()
	{
		return originVersionId;
	}

	public LocatorType getType()
	{
		return locator.getType();
	}

	/**
	 * True when the conversation originated at this locator's origin, or when its place in the
	 * origin version is this locator's origin; where that is no place (overall), this locator must
	 * be one of the conversation's places.
	 */
	public boolean isLocated(IConversation conversation)
	{
		Integer conversationVersionId = conversation.getOriginVersionId();
		ILocator inOriginVersion = conversation.getLocator(originVersionId);
		// Because && binds before ||, the result is true when the conversation's origin version
		// and origin locator both match this object's. It is also true when the conversation's
		// place in this origin version equals the origin locator and that place is specific, or,
		// when it is overall, this shown locator is specific and among the conversation's
		// locators.
		return conversationVersionId != null && conversationVersionId.intValue() == originVersionId
				&& originLocator.equals(conversation.getOriginLocator())
				|| inOriginVersion != null && inOriginVersion.equals(originLocator) && (originLocator.getType() != LocatorType.OVERALL
						|| locator.getType() != LocatorType.OVERALL && conversation.getLocators().containsValue(locator));
	}

	@Override
	public int compareTo(QualifiedLocator other)
	{
		// Ordering uses only the shown locator, so two instances with different origins can
		// compare as 0 while equals returns false.
		return locator.compareTo(other.locator);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof QualifiedLocator))
			return false;
		QualifiedLocator other = (QualifiedLocator) obj;
		return locator.equals(other.locator) && originLocator.equals(other.originLocator)
				&& originVersionId == other.originVersionId;
	}

	@Override
	public int hashCode()
	{
		return (locator.hashCode() * 31 + originLocator.hashCode()) * 31 + originVersionId;
	}

	@Override
	public String toString()
	{
		return locator + " (from " + originLocator + " in version " + originVersionId + ")";
	}

	/**
	 * The nearest of the locators after {@code relativeTo} (before it, when not going forward),
	 * but before {@code bound} (after it, when not going forward). A null {@code relativeTo} allows
	 * every locator, a null {@code bound} sets no bound. Null when there is none.
	 */
	public static QualifiedLocator getNext(List<QualifiedLocator> locators, QualifiedLocator relativeTo,
			QualifiedLocator bound, boolean forward)
	{
		int direction = forward ? 1 : -1;
		QualifiedLocator next = null;
		for (QualifiedLocator candidate : locators)
		{
			// Skips candidates at or behind relativeTo in the walking direction; multiplying by
			// direction lets one test serve both ways.
			if (relativeTo != null && direction * candidate.compareTo(relativeTo) <= 0)
				continue;
			if (bound != null && direction * candidate.compareTo(bound) >= 0)
				continue;
			// Keeps the candidate nearest the start, and on a tie the earlier one in the list
			// stays. For example, with places 3, 5 and 8, start 3 and no bound going forward, 3 is
			// skipped and 5 beats 8; going backward from 8, the answer is 5.
			if (next == null || direction * candidate.compareTo(next) < 0)
				next = candidate;
		}
		return next;
	}
}
