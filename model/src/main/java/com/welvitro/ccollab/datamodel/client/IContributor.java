/*
 * Describes a review participant as the client shows them, by id, name and initials.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;

/**
 * Someone who takes part in reviews, as the client shows them. Contributors are equal when their
 * ids are equal.
 */
public interface IContributor extends Serializable
{
	int getId();

	String getDisplayName();

	/** The person's initials, shown where there is no room for the name. */
	String getInitials();
}
