/*
 * Shared contract of the concrete locators in this package; each reports its LocatorType, and
 * their compareTo methods sort by that type first, so locators of different kinds follow the
 * enum's declaration order.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;

/**
 * A place in a file that a conversation is attached to. Locators of one type are ordered by their
 * position in the file; those of different types by the order of {@link LocatorType}. Two locators
 * are equal when they name the same place. {@link #toString()} describes the place to a user.
 */
public interface ILocator extends Comparable<ILocator>, Serializable
{
	LocatorType getType();
}
