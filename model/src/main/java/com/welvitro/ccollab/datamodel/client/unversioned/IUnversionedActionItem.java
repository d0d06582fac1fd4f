/*
 * One row of the dashboard's action item table: the texts for its columns, the review's phase and
 * dates, and custom field values that the dashboard's custom field columns can look up by title.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.Date;
import java.util.Map;

import com.welvitro.ccollab.datamodel.client.IActionItem;
import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * An action item on the dashboard.
 */
public interface IUnversionedActionItem extends IActionItem
{
	/** True when the current user wrote the review; null when not known. */
	Boolean isAuthorCurrentUser();

	String getRelativeUrl();

	String getReviewText();

	String getNextActionText();

	String getAuthorText();

	String getRoleText();

	String getGroupTitle();

	Phase getPhase();

	Date getCreationDate();

	Date getLastActivityDate();

	Date getDeadline();

	/** The values of the review's custom fields, by column title. */
	Map<String, String> getCustomFieldMap();
}
