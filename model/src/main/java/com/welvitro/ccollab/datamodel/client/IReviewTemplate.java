package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;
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

	List<? extends ICustomField> getReviewCustomFields();

	List<? extends ICustomField> getParticipantCustomFields();
}
