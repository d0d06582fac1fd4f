/*
 * Read-only, serializable review template: name, description and active flag; custom fields for
 * reviews, participants and defects; the allowed roles; the allowed reject reasons; and whether
 * remote-system links are enabled. IReviewGeneralInfo returns it for each review.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A review template: the custom fields, roles and rules that a review follows.
 */
public interface IReviewTemplate extends Serializable
{
	int getId();

	String getName();

	String getDescription();

	boolean isActive();

	ArrayList<? extends ICustomField> getReviewCustomFields();

	ArrayList<? extends ICustomField> getParticipantCustomFields();

	/** The roles that participants of a review with this template can have. */
	List<IRole> getRoles();

	List<? extends ICustomField> getDefectCustomFields();

	/** The reasons a user may give for rejecting a review, or null when any reason is allowed. */
	ArrayList<String> getReviewRejectReasons();

	boolean isRemoteSystemLinksEnabled();
}
