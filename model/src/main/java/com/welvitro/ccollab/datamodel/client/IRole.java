/*
 * Read-only, serializable role definition: display and system names, the minimum and maximum
 * number of participants per review, and flags for author and signing duty.
 * ReviewParticipantHelper reads isRequiredToSign to track a user's duty to sign.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;

/**
 * A role that participants of a review can have, such as author or reviewer.
 */
public interface IRole extends Serializable
{
	/** The name of the role in this installation, shown to users. */
	String getName();

	/** The fixed name by which the server knows the role. */
	String getSystemName();

	int getMinimumRequiredInReview();

	/** The largest number of participants with this role, or a negative number for no limit. */
	int getMaximumAllowedInReview();

	boolean isAuthor();

	boolean isRequiredToSign();
}
